/*
 * Keeps only digits, maps Arabic-Indic digits to ASCII, drops a 00 prefix and adds the country
 * code to local numbers before checking the length.
 */
package com.elrevia.oscardrive.logic

/**
 * تطبيع أرقام الهواتف المصرية لصيغة wa.me الدولية (pure).
 * يُرجِع null لو عدد الأرقام بعد التطبيع خارج 10..15.
 */
object EgyptPhone {
    fun forWhatsApp(raw: String): String? {
        val arabicDigits = "٠١٢٣٤٥٦٧٨٩"
        var n = raw.filter { it.isDigit() || it in arabicDigits }
            .map { ch -> arabicDigits.indexOf(ch).let { if (it >= 0) ('0' + it) else ch } }
            .joinToString("")
        if (n.startsWith("00")) n = n.drop(2)
        // محلي مصري 11 رقم يبدأ 01 ← 20
        if (n.startsWith("01") && n.length == 11) n = "2$n"
        return n.takeIf { it.length in 10..15 }
    }
}
