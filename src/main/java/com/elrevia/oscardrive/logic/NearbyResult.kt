package com.elrevia.oscardrive.logic

/** One found nearby place; [phone] is optional. */
data class NearbyResult(val name: String, val lat: Double, val lng: Double, val phone: String? = null)
