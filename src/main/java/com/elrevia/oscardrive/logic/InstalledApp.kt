/*
 * Pairs a display label with a package name string.
 */
package com.elrevia.oscardrive.logic

data class InstalledApp(val label: String, val pkg: String)
