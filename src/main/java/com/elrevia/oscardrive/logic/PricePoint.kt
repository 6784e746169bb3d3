package com.elrevia.oscardrive.logic

/**
 * A single fuel-price observation, as pure data.
 */
data class PricePoint(val grade: Grade, val fromMs: Long, val perLiter: Double)
