/*
 * What a spoken sentence is for, which decides how Etiquette treats it during a call.
 */
package com.elrevia.oscardrive.logic

enum class SpeechKind {
    SAFETY,   // warnings (speed, hazards): spoken even during a call, never flushed by a later sentence
    ANSWER,   // a direct reply to the driver: spoken even during a call
    INFO,     // reminders and notices: wait until the call ends
    CHATTER,  // greetings and status lines: dropped during a call
}
