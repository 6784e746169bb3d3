/*
 * Etiquette's verdict on one sentence.
 */
package com.elrevia.oscardrive.logic

enum class SpeechDecision { SPEAK, WAIT, DROP }
