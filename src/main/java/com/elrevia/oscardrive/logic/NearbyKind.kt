package com.elrevia.oscardrive.logic

/** One searchable POI kind. */
data class NearbyKind(
    val id: String,
    val ar: String,            // Arabic label
    val words: List<String>,
    val mapsQuery: String,
    val placesType: String
)
