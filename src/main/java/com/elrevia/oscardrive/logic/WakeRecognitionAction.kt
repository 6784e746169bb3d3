/*
 * The result of WakeCapturePolicy.action for one set of transcripts.
 */
package com.elrevia.oscardrive.logic

enum class WakeRecognitionAction {
    WAKE_ONLY,
    INLINE_COMMAND,
    NO_WAKE,
}
