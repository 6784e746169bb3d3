/*
 * Three status levels, declared in the order OK, SOON, DUE.
 */
package com.elrevia.oscardrive.logic

enum class MaintStatus { OK, SOON, DUE }
