/*
 * Pulls a WhatsApp request, made of a recipient name and a message, out of a spoken sentence.
 * parse tries its patterns in order on the normalized text and returns the first match, or null if
 * none match. contact then resolves the captured name against a contact list.
 */
package com.elrevia.oscardrive.logic

object WaVoice {
    fun parse(text: String): WaAction? {
        val n = VoiceEngine.normalize(text)
        val patterns = listOf(
            // "ابعت/ارسل/بعت رساله لـ <name> على الواتساب [و]قوله <text>" : name = up to 2 words
            Regex("^(?:ابعت|ارسل|بعت)\\s+(?:رساله\\s+)?(?:ل|لـ)\\s*(\\S+(?:\\s\\S+)?)\\s+(?:علي\\s+)?(?:الواتس|واتساب|الواتساب|واتس)\\s+(?:ان |وقوله |قوله |بيقول )?(.+)$"),
            // "ابعت واتساب لـ<name> <text>" / "ابعت رساله لـ <name> <text>"
            Regex("^(?:ابعت|ارسل|بعت)\\s+(?:الواتس|واتساب|الواتساب|واتس|رساله)\\s+(?:ل|لـ)\\s*(\\S+)\\s+(?:ان |وقوله |قوله )?(.+)$"),
            // English fallbacks
            Regex("^send (?:a )?(?:whatsapp|message) to (.+?) (?:saying|that) (.+)$"),
            Regex("^send (?:a )?(?:whatsapp|message) to (\\S+) (.+)$"),
        )
        for (re in patterns) {
            val m = re.find(n) ?: continue
            // The name is taken from the normalized text. The message is built by FreeText.tail
            // from the raw text and the captured group.
            return WaAction(m.groupValues[1].trim(), FreeText.tail(text, m.groupValues[2]))
        }
        return null
    }

    /** Best fuzzy match of a spoken name against contact names (normalized compare). */
    fun contact(name: String, list: List<OscarContact>): OscarContact? {
        val q = VoiceEngine.normalize(name)
        return list.map { c ->
            val cn = VoiceEngine.normalize(c.name)
            // The score is the best of three values: whole-name similarity, a fixed 0.9 when one
            // name is a prefix of the other, and the best per-word similarity. Only scores of at
            // least 0.75 count.
            val best = maxOf(EgyptWords.similarity(cn, q),
                if (cn.startsWith(q) || q.startsWith(cn)) 0.9 else 0.0,
                cn.split(' ').let { parts -> parts.map { EgyptWords.similarity(it, q) }.fold(EgyptWords.similarity(parts.first(), q)) { a, b -> maxOf(a, b) } })
            c to best
        }.filter { it.second >= 0.75 }.maxByOrNull { it.second }?.first
    }
}
