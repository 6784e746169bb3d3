/*
 * Extracts a message recipient and body from a spoken transcript. parse first asks
 * commandAfterWake for the text that follows a wake phrase, then tries the regex patterns in order
 * and applies length limits. commandAfterWake matches normalized words against each wake phrase,
 * but only where the phrase ends before the first command word.
 */
package com.elrevia.oscardrive.logic

object MessengerVoice {
    private val patterns = listOf(
        Regex("^(?:ابعت(?:لي)?|ابعث(?:لي)?|[اأ]رسل(?:ي)?)\\s+(?:(?:لي)\\s+)?(?:رساله|رسالة|مسج|message|text)\\s+(?:إلى|الى|لـ?|to)\\s*(.+?)\\s+(?:that says|بتقول|تقول|قول|نصها|محتواها|بيقول|saying|says)\\s+([\\s\\S]+)$", RegexOption.IGNORE_CASE),
        Regex("^(?:send\\s+)?(?:a\\s+)?(?:message|text|رساله|رسالة|مسج)\\s+(?:to|إلى|الى|لـ?)\\s*(.+?)\\s+(?:that says|saying|says|بتقول|تقول|قول)\\s+([\\s\\S]+)$", RegexOption.IGNORE_CASE),
        Regex("^(?:رساله|رسالة|مسج)\\s+(?:إلى|الى|لـ?)\\s*(.+?)\\s+(?:that says|بتقول|تقول|قول|نصها|محتواها|saying|says)\\s+([\\s\\S]+)$", RegexOption.IGNORE_CASE)
    )

    private val commandStarters = setOf(
        "ابعت", "ابعتلي", "ابعث", "ابعثلي", "ارسل", "ارسلي", "ارسللي",
        "send", "message", "text", "رساله", "مسج"
    )

    fun parse(
        transcript: String,
        wakeNames: List<String> = VoiceCatalog.DEFAULT_WAKE,
        wakeAlreadyConfirmed: Boolean = false
    ): MessengerMessageRequest? {
        val commandText = commandAfterWake(transcript, wakeNames, wakeAlreadyConfirmed) ?: return null
        // The first pattern that matches the whole trimmed command wins; group 1 is the recipient
        // and group 2 is the body.
        val match = patterns.firstNotNullOfOrNull { it.matchEntire(commandText.trim()) } ?: return null
        val recipient = match.groupValues[1].trim()
            .replace(Regex("[،,:;.!؟?]+$"), "")
            .trim()
        val body = match.groupValues[2].trim()
        // A recipient must be 2 to 80 characters after trailing punctuation is stripped, and a
        // body at most 2,000 characters; anything else gives null.
        if (recipient.length !in 2..80 || body.isBlank() || body.length > 2_000) return null
        return MessengerMessageRequest(recipient, body)
    }

    private fun commandAfterWake(
        transcript: String,
        wakeNames: List<String>,
        wakeAlreadyConfirmed: Boolean
    ): String? {
        val source = transcript.trim()
        if (source.isEmpty()) return null

        // The default wake names are always included. Longer phrases are tried first, so a
        // multi-word name beats a shorter one that shares its start.
        val wakeSequences = (wakeNames + VoiceCatalog.DEFAULT_WAKE)
            .map { VoiceEngine.normalize(it).split(' ').filter { word -> word.isNotBlank() } }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedByDescending { it.size }

        val words = Regex("\\S+").findAll(source).toList()
        val normalizedWords = words.map { VoiceEngine.normalize(it.value) }
        // يجب أن تنتهي كلمة التنبيه قبل أول كلمة قيادة في الجملة؛
        // وإن لم تُوجد يُقبل النص كاملًا فقط إذا كان التنبيه مؤكدًا مسبقًا.
        val firstCommand = normalizedWords.indexOfFirst { it in commandStarters }

        for (start in words.indices) {
            for (sequence in wakeSequences) {
                val end = start + sequence.size
                // Skips a candidate that would cover the first command word: with firstCommand =
                // 1, a two-word phrase starting at 0 gives end = 2, and 1 is in 0 until 2.
                if (firstCommand in 0 until end || end > words.size) continue
                if (normalizedWords.subList(start, end) != sequence) continue

                // Slicing the original text right after the wake word's span keeps the command's
                // original spelling rather than its normalized form.
                val commandStart = words[end - 1].range.last + 1
                return source.substring(commandStart)
                    .trimStart()
                    .trimStart { it in "،,:;.!؟?-" }
                    .trim()
            }
        }

        return source.takeIf { wakeAlreadyConfirmed }
    }
}
