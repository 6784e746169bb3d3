package com.elrevia.oscardrive.logic

import java.security.MessageDigest

/** App-lock PIN policy + hashing (pure logic, no android). */
object Pin {
    /** 4–6 digits. */
    fun valid(p: String) = p.length in 4..6 && p.all { it.isDigit() }

    /** SHA-256 of salt:pin, each byte formatted and joined. */
    fun hash(pin: String, salt: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "".format(it) }
    }
}
