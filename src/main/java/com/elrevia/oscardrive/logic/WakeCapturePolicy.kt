/*
 * Classifies recognizer transcripts by whether a wake word was found and whether any text follows
 * it, and holds the millisecond limits used while capturing a command.
 */
package com.elrevia.oscardrive.logic

object WakeCapturePolicy {
    const val COMMAND_SILENCE_MS = 1500L
    const val POSSIBLE_COMMAND_SILENCE_MS = 1000L
    const val COMMAND_MAX_WAIT_MS = 10000L

    fun action(transcripts: List<String>, engine: VoiceEngine): WakeRecognitionAction {
        // A null from afterWake drops that transcript, so only transcripts containing a wake word
        // count, and any one with leftover text wins.
        val stripped = transcripts.mapNotNull(engine::afterWake)
        return when {
            stripped.any { it.isNotBlank() } -> WakeRecognitionAction.INLINE_COMMAND
            stripped.isNotEmpty() -> WakeRecognitionAction.WAKE_ONLY
            else -> WakeRecognitionAction.NO_WAKE
        }
    }
}
