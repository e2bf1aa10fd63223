package com.renvatix.gnsslogger.location

import kotlinx.coroutines.flow.MutableStateFlow

/** The recording state shared between the recording service and the screens. */
class Recorder {
    /** The live recording; null when nothing is being recorded. */
    val recording = MutableStateFlow<Recording?>(null)

    /** A message for the main screen to show once; cleared when shown. */
    val message = MutableStateFlow<String?>(null)
}
