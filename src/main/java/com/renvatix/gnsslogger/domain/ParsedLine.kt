/*
 * Pairs an input line and its optional name with its parse result.
 */
package com.renvatix.gnsslogger.domain

data class ParsedLine(val text: String, val name: String?, val result: ParsedCoordinate)
