/*
 * Scores installed apps against a spoken name. The spoken text is normalized and stripped of a
 * leading app-word prefix, then paired with any alias from ALIASES. Each app gets the best score
 * over those needles, using exact, prefix, contains or package matches before falling back to
 * fuzzy similarity. Callers take the sorted list from match and pass it to clearWinner to pick one
 * app or decline.
 */
package com.elrevia.oscardrive.logic

/** مطابقة نطق المستخدم باسم تطبيق مثبّت — بلا ذكاء اصطناعي. */
object AppNames {
    /** أسماء شائعة منطوقة للتطبيقات. */
    val ALIASES: Map<String, String> = mapOf(
        "يوتيوب" to "youtube", "اليوتيوب" to "youtube", "يوتوب" to "youtube",
        "سبوتيفاي" to "spotify", "سبوتفاي" to "spotify", "سبوتي فاي" to "spotify",
        "انغامي" to "anghami", "أنغامي" to "anghami",
        "شات جي بي تي" to "chatgpt", "تشات جي بي تي" to "chatgpt",
        "شات جبت" to "chatgpt", "chat gpt" to "chatgpt",
        "شات جي بي تي فويس" to "chatgpt", "chatgpt voice" to "chatgpt",
        "كلود فويس" to "claude", "كلود" to "claude",
        "جيميناي" to "gemini", "جيمناي" to "gemini",
        "واتساب" to "whatsapp", "واتس" to "whatsapp", "الواتس" to "whatsapp",
        "واتس اب" to "whatsapp",
        "فيسبوك" to "facebook", "الفيس" to "facebook",
        "ماسنجر" to "messenger",
        "انستجرام" to "instagram", "انستا" to "instagram",
        "تيك توك" to "tiktok", "تيكتوك" to "tiktok",
        "تليجرام" to "telegram", "نتفليكس" to "netflix", "شاهد" to "shahid",
        "خرايط جوجل" to "maps", "خرائط جوجل" to "maps", "الخرايط" to "maps",
        "جوجل مابس" to "maps", "ويز" to "waze", "كروم" to "chrome",
        "المتصفح" to "chrome", "الراديو" to "radio", "الموسيقي" to "music",
        "البلوتوث" to "bluetooth", "الكاميرا" to "camera", "الاعدادات" to "settings",
        "ساوند كلاود" to "soundcloud", "اوبر" to "uber", "كريم" to "careem"
    )

    private fun clean(s: String): String =
        VoiceEngine.normalize(s).replace(" ", "")

    /** كل التطابقات (ثقة ≥ 0.7) مرتبة تنازليًا برقم ثقة 0..1. */
    fun match(spoken: String, apps: List<InstalledApp>): List<Pair<InstalledApp, Double>> {
        // Each prefix is removed at most once, in this fixed order.
        val q0 = VoiceEngine.normalize(spoken)
            .removePrefix("تطبيق ").removePrefix("برنامج ").removePrefix("app ")
            .trim()
        if (q0.isBlank()) return emptyList()
        // The direct lookup is tried first; otherwise each alias key is normalized the same way as
        // the query and compared.
        val alias = ALIASES[q0] ?: ALIASES.entries
            .firstOrNull { VoiceEngine.normalize(it.key) == q0 }?.value
        // Spaces are removed from both needles and labels, so a label split by spaces still
        // matches exactly.
        val needles = listOfNotNull(q0, alias).map { clean(it) }.distinct()
        return apps.map { app ->
            val lbl = clean(app.label)
            val pkg = app.pkg.lowercase()
            // The app keeps its best score across needles, so an alias hit outranks a weak match
            // on the raw speech.
            val score = needles.maxOf { n ->
                when {
                    lbl == n -> 1.0
                    // The reverse prefix needs a label of at least 3 characters, so very short
                    // labels do not match long speech.
                    lbl.startsWith(n) || (n.startsWith(lbl) && lbl.length >= 3) -> 0.92
                    lbl.contains(n) && n.length >= 4 -> 0.85
                    pkg.contains(n) && n.length >= 4 -> 0.80
                    else -> EgyptWords.similarity(lbl, n)
                }
            }
            // Apps scoring below 0.70 are dropped before sorting, so an empty list means nothing
            // matched.
            app to score
        }.filter { it.second >= 0.70 }.sortedByDescending { it.second }
    }

    /** الفائز الواضح أو null عند التقارب (فارق أقل من 0.07). */
    fun clearWinner(m: List<Pair<InstalledApp, Double>>): InstalledApp? = when {
        m.isEmpty() -> null
        m.size == 1 -> m[0].first
        // For example, 1.0 against 0.92 differs by 0.08 and wins, but 0.85 against 0.80 differs by
        // 0.05 and returns null.
        m[0].second - m[1].second >= 0.07 -> m[0].first
        else -> null
    }
}
