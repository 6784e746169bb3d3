/*
 * Walks through the contacts screens, then voice commands, and checks the links and speech they
 * produce. Each contact is saved twice: once to Oscar's list and once to the directory. Text is
 * then spoken with the wake word to send WhatsApp messages, to get the reply for another phrasing,
 * and to make a confirmed emergency call.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsJobTest {
    @Test fun theDirectorySearchNarrowsWhatsAppGoesToTheSavedNumberAndEmergencyAsksThenSends() {
        val (host, out) = host()
        host.command("tap الأسماء")
        for ((name, phone) in listOf("أحمد" to "01001234567", "منى" to "01209876543")) {
            // The same name and number are typed again before each add, so the second form starts
            // from fresh input.
            host.command("type الاسم = $name"); host.command("type الرقم = $phone"); host.command("tap ➕ لأوسكار")
            host.command("type الاسم = $name"); host.command("type الرقم = $phone"); host.command("tap ➕ للدليل")
        }
        host.command("type دوّر فى الدليل = منى")
        out.clear(); host.command("screen")
        // Searching for منى leaves a single directory row, and أحمد is filtered out.
        assertEquals(out.toString(), listOf("screen: 📇 منى · 01209876543"), out.filter { it.startsWith("screen: 📇") })
        host.command("tap السواقة")
        host.command("wait 5")
        host.command("hear أوسكار ابعت واتساب لاحمد قوله انا جاي")
        // The saved number 01001234567 loses its leading 0 and gains 20, giving 201001234567 in
        // the link.
        assertTrue(out.toString(), out.any { it.startsWith("open: https://wa.me/201001234567?text=") })
        host.command("tap الأسماء")
        host.command("type الاسم = لمى"); host.command("type الرقم = 01551112223"); host.command("tap ➕ لأوسكار")
        host.command("tap السواقة")
        host.command("hear أوسكار ابعت واتساب للمى قوله انا جاي")   // a name that begins with the preposition's letter
        assertTrue(out.toString(), out.any { it.startsWith("open: https://wa.me/201551112223?text=") })
        // The formal phrasing is expected to get a spoken reply naming منى and ماسنجر.
        host.command("hear أوسكار أرسل رسالة إلى منى تقول أنا جاي")
        assertTrue(out.toString(), "say: ابعت لـ منى على ماسنجر" in out)
        host.command("tap الإعدادات")
        host.command("type رقم الطوارئ = 01112223334")
        host.command("tap سجّل الطوارئ")
        host.command("tap السواقة")
        out.clear(); host.command("hear أوسكار طوارئ")
        // The first emergency request only asks for a yes or no, so nothing else is output yet.
        assertEquals(listOf("say: طوارئ؟ قول أيوه أو لأ"), out)
        host.command("hear ايوه")
        // After ايوه, both a phone call and a WhatsApp link go to the emergency number, which is
        // rewritten the same 20-prefixed way.
        assertTrue(out.toString(), "open: tel:01112223334" in out && out.any { it.startsWith("open: https://wa.me/201112223334") })
        host.close()
    }
}
