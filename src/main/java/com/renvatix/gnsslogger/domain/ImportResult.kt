package com.renvatix.gnsslogger.domain

/** Outcome of reading an exchange file. */
sealed interface ImportResult {
    data class Ok(val file: ImportedFile) : ImportResult
    data class Failed(val problem: ImportProblem) : ImportResult
}
