/*
 * Three directions of a slope: rising, flat or falling.
 */
package com.renvatix.gnsslogger.domain

enum class Slope { UP, LEVEL, DOWN }
