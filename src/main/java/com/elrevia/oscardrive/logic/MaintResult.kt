/*
 * Carries a status with remaining kilometres and days, either of which may be null.
 */
package com.elrevia.oscardrive.logic

data class MaintResult(val status: MaintStatus, val kmLeft: Int?, val daysLeft: Int?)
