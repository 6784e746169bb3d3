/*
 * True on a button press or before either exclusive deadline.
 */
package com.elrevia.oscardrive.logic

fun calledNow(button: Boolean, now: Long, awaitingUntil: Long, partialWakeUntil: Long): Boolean =
    button || now < awaitingUntil || now < partialWakeUntil
