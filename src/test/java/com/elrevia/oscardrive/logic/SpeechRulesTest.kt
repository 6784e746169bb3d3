/*
 * Pins down the voice rules through public calls: speak, wait or drop during a call, text
 * normalizing, wake-word detection and capture, spoken minutes, and command matching. Each test
 * builds its own engines, so no state passes between tests.
 */
package com.elrevia.oscardrive.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpeechRulesTest {
    @Test fun etiquetteDuringACall() {
        // Chatter speaks outside a call but is dropped in one, while info waits and safety and
        // answers still speak.
        assertEquals(SpeechDecision.SPEAK, Etiquette.decide(SpeechKind.CHATTER, inCall = false))
        assertEquals(SpeechDecision.SPEAK, Etiquette.decide(SpeechKind.SAFETY, inCall = true))
        assertEquals(SpeechDecision.SPEAK, Etiquette.decide(SpeechKind.ANSWER, inCall = true))
        assertEquals(SpeechDecision.WAIT, Etiquette.decide(SpeechKind.INFO, inCall = true))
        assertEquals(SpeechDecision.DROP, Etiquette.decide(SpeechKind.CHATTER, inCall = true))
    }

    @Test fun normalizeUnifiesSpellingCaseDigitsAndPunctuation() {
        // أ becomes ا and ة becomes ه, and the vowel mark, commas, ! and a final full stop go.
        // Arabic-Indic digits become ASCII, and a decimal point, a time's colon and * stay.
        assertEquals("اوسكار افتح الخريطه", VoiceEngine.normalize("  أوسكارُ،  افتح الخريطة! "))
        assertEquals("انغامي", VoiceEngine.normalize("أنغامي"))
        assertEquals("hey oscar open youtube", VoiceEngine.normalize("Hey Oscar, open YouTube"))
        assertEquals("حطيت 25.5 لتر الساعه 3:30", VoiceEngine.normalize("حطيت ٢٥.٥ لتر الساعة 3:30."))
        assertEquals("", VoiceEngine.normalize(" ، - ؟ "))
        assertEquals("وديني *", VoiceEngine.normalize("وديني *"))
    }

    @Test fun afterWakeFindsTheWakeWordAndWhatFollows() {
        val engine = VoiceEngine()
        // The wake word alone gives an empty command, while text with no wake word gives null.
        assertEquals("", engine.afterWake("يا أوسكار"))
        assertEquals("افتح الخريطه", engine.afterWake("يا أوسكار افتح الخريطة"))
        assertEquals("open maps", engine.afterWake("hey Oscar open maps"))
        assertEquals("سجل مطب", engine.afterWake("اوس سجل مطب"))
        assertNull(engine.afterWake("افتح الخريطة"))
        // look-alikes: a different whole word, and a short fragment in mid-sentence
        assertNull(engine.afterWake("رايح اسكندرية بكرة"))
        assertNull(engine.afterWake("عايز سكر"))
        assertNull(engine.afterWake("قلت اوس كده"))
        // An alternative holding only the wake word gives WAKE_ONLY, and a wake word with words
        // after it gives INLINE_COMMAND.
        assertEquals(WakeRecognitionAction.WAKE_ONLY, WakeCapturePolicy.action(listOf("افتح", "أوسكار"), engine))
        assertEquals(WakeRecognitionAction.INLINE_COMMAND, WakeCapturePolicy.action(listOf("اوسكار وديني البيت"), engine))
        assertEquals(WakeRecognitionAction.NO_WAKE, WakeCapturePolicy.action(listOf("وديني البيت"), engine))
    }

    @Test fun afterWakeUsesTheGivenWakeNames() {
        // يا كابتن, given in the first list, is heard, and اوسكار, given in the second, no longer
        // is.
        val engine = VoiceEngine(WakeNameSettings.effective(VoiceCatalog.DEFAULT_WAKE, listOf("يا كابتن"), listOf("اوسكار")))
        assertEquals("شغل اغاني", engine.afterWake("يا كابتن شغل اغاني"))
        assertNull(engine.afterWake("اوسكار شغل اغاني"))
    }

    @Test fun spokenDurationsInMinutes() {
        // Texts are normalized first, so ساعه الا ربع is 60 − 15 = 45 and ساعه ونص is 60 + 30 =
        // 90.
        mapOf(
            "10 دقايق" to 10, "عشر دقايق" to 10, "خمسه وعشرين دقيقه" to 25, "دقيقتين" to 2,
            "ربع ساعه" to 15, "نص ساعه" to 30, "ساعه" to 60, "ساعه ونص" to 90, "ساعه الا ربع" to 45,
            "ساعتين" to 120, "3 ساعات" to 180, "5 minutes" to 5, "an hour" to 60,
            "half an hour" to 30, "an hour and a half" to 90, "7" to 7,
        ).forEach { (text, min) -> assertEquals(text, min, SpokenNumbers.minutes(VoiceEngine.normalize(text))) }
        assertNull(SpokenNumbers.minutes("بكره"))
        assertEquals(20, TimerVoice.minutes("موقت 20 دقيقه"))
        assertNull(TimerVoice.minutes("11 ساعه"))
        // Ten minutes after time 0 is 600 000 ms, and the reminder text is what follows the
        // duration.
        assertEquals(NoteAction(NoteKind.REMIND, "اشتري فلتر", 600_000L),
            NoteVoice.parse("فكرني بعد 10 دقايق اشتري فلتر", 0L))
    }

    @Test fun understandMatchesPhrasesSlotsLearnedWordsNearMissesAndDisabledCommands() {
        val engine = VoiceEngine()
        engine.understand("افتح الخريطه")!!.let { assertEquals("nav.open", it.match.command.id); assertEquals(true, it.sure) }
        // The slot is taken from the heard text, which is the second argument, so it keeps ة.
        engine.understand("وديني مدينه نصر", "وديني مدينة نصر")!!.match.let {
            assertEquals("nav.goto", it.command.id); assertEquals("مدينة نصر", it.slot)
        }
        assertEquals("car.find", engine.understand("وديني للعربيه")!!.match.command.id)   // the whole phrase beats the slot
        // A near miss of صور matches, but not surely, and learn maps the heard word to it. Passed
        // back as learned, the same text gives a sure match.
        engine.understand("صوره الطريق")!!.let {
            assertEquals("road.shot", it.match.command.id); assertEquals(false, it.sure)
            assertEquals(mapOf("صوره" to "صور"), it.learn)
        }
        assertEquals(true, VoiceEngine(learned = mapOf("صوره" to "صور")).understand("صوره الطريق")!!.sure)
        assertNull(engine.understand("بلابلا كلام مش مفهوم"))
        // This holds whether understand gives null or another command, so long as that command is
        // not sec.arm.
        assertEquals(false, VoiceEngine(disabled = setOf("sec.arm")).understand("شغل الحمايه")?.match?.command?.id == "sec.arm")
        assertEquals("road.bump", VoiceEngine(custom = mapOf("road.bump" to listOf("مطب يا عم"))).understand("مطب يا عم")!!.match.command.id)
        assertEquals("info.trip", VoiceEngine(custom = mapOf("info.trip" to listOf("وصلنا لفين"))).understand("وصلنا لفين")!!.match.command.id)   // a rewritten word
        // The pair is the word after مش, then the word after قلت, and قصدي after مش is skipped.
        assertEquals("الخريطه" to "الطريق", EgyptWords.correction("قلت الطريق مش الخريطه")!!.let { it.first to it.second })
        assertEquals("الخريطه" to "الطريق", EgyptWords.correction("قلت الطريق مش قصدي الخريطه")!!.let { it.first to it.second })
    }
}
