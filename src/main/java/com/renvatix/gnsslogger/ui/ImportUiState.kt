package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.ImportResult

/** A file that was opened for import and waits for the user's confirmation. */
data class ImportUiState(val fileName: String, val result: ImportResult)
