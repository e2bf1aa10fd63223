package com.renvatix.gnsslogger.domain

/**
 * A format the session can be exported as, with its file extension and
 * MIME type.
 */
enum class ExportFormat(val extension: String, val mimeType: String) {
    /**
     * Extensions are given without a leading dot.
     */
    CSV("csv", "text/csv"),
    GPX("gpx", "application/gpx+xml"),
    GEOJSON("geojson", "application/geo+json"),
    KML("kml", "application/vnd.google-earth.kml+xml"),
    ;
}
