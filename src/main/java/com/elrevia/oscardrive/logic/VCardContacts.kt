/*
 * Turns vCard text into contacts that have a name and deduplicated phone numbers, and merges
 * imported contacts into an existing list within count limits. parse rejoins folded lines and
 * walks the BEGIN/END blocks, holding the name and phones of the current card in local state until
 * finishCard flushes it. Each property value is decoded from quoted-printable where needed, then
 * unescaped. mergeImported indexes active contacts by a normalized name key, then either adds each
 * import's phones to the matching contact or appends it as a new record.
 */
package com.elrevia.oscardrive.logic

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale

object VCardContacts {
    /**
     * parse stops once it holds more than this many contacts: with 20,001 cards it keeps 20,000
     * and reports truncated.
     */
    const val MAX_PARSED_CONTACTS = 20_000
    const val MAX_PHONES_PER_CONTACT = 8
    /**
     * Caps contacts that are not deleted, while the record cap also counts deleted entries,
     * because merged.size includes them.
     */
    const val MAX_IMPORTED_CONTACTS = 500
    const val MAX_IMPORTED_RECORDS = 1_000

    /**
     * parse fills only name and tels; mergeImported stamps updatedMs on every contact it adds or
     * extends.
     */
    data class Contact(
        val name: String,
        val tels: List<String>,
        val id: String? = null,
        val updatedMs: Long = 0L,
        val deleted: Boolean = false
    )

    data class ParseResult(
        val contacts: List<Contact>,
        val truncated: Boolean
    )

    data class MergeResult(
        val contacts: List<Contact>,
        val added: Int,
        val merged: Int,
        val skipped: Int,
        val limitReached: Boolean
    )

    fun parse(source: String): ParseResult {
        val normalized = source
            .removePrefix("")
            .replace(Regex(""), "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
        val lines = unfold(normalized)
        val contacts = ArrayList<Contact>()

        var inCard = false
        var fullName = ""
        var structuredName = ""
        var phones = ArrayList<String>()

        /**
         * Does nothing outside a card, so BEGIN and end of input can call it unconditionally; an
         * unclosed card is still flushed. A card without a name or a phone is dropped.
         */
        fun finishCard() {
            if (!inCard) return
            val name = (fullName.ifBlank { structuredName }).replace(Regex(""), " ").trim()
            val tels = phones.distinct()
            if (name.isNotBlank() && tels.isNotEmpty()) contacts += Contact(name, tels)
            inCard = false
            fullName = ""
            structuredName = ""
            phones.clear()
        }

        for (line in lines) {
            if (line.matches(Regex("""(?i)^BEGIN:VCARD(?:;.*)?$"""))) {
                finishCard()
                inCard = true
                continue
            }
            if (line.matches(Regex("""(?i)^END:VCARD(?:;.*)?$"""))) {
                finishCard()
                // Checked after each flush, so the loop ends as soon as the cap is exceeded by one
                // contact.
                if (contacts.size > MAX_PARSED_CONTACTS) break
                continue
            }
            if (!inCard) continue

            val firstColon = line.indexOf(':')
            // Skips lines with no colon or with an empty property name.
            if (firstColon <= 0) continue
            val name = line.substring(0, firstColon)
            // Drops parameters and any group prefix, so "item1.TEL;TYPE=CELL" yields "TEL".
            val property = name.substringBefore(';').substringAfterLast('.').uppercase(Locale.ROOT)
            // Gets the full property name so its ENCODING parameter can be checked.
            val value = unescapeValue(line.substring(firstColon + 1), name)

            when (property) {
                "" -> if (fullName.isBlank()) fullName = value.trim()
                "" -> if (structuredName.isBlank()) {
                    val parts = value.split(*charArrayOf()).map { it.trim() }
                    // Joins positions 3, 1, 2, 0, 4 in that order and skips blanks; parts [Doe,
                    // John, , Dr, ] give "Dr John Doe".
                    structuredName = listOfNotNull(parts.getOrNull(3), parts.getOrNull(1), parts.getOrNull(2), parts.getOrNull(0), parts.getOrNull(4))
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                }
                "" -> {
                    // Map Arabic-Indic digits to ASCII digits, then keep only digits and '+'.
                    val digits = removePrefixIgnoreCase(value, "")
                        .substringBefore(';')
                        .map { char -> val digit = "٠١٢٣٤٥٦٧٨٩".indexOf(char); if (digit >= 0) ('0' + digit) else char }
                        .filter { it.isDigit() || it == '+' }
                        .joinToString("")
                    // Needs at least five digits, and '+' does not count: "+1234" is dropped.
                    if (digits.count { it.isDigit() } >= 5) phones += digits
                }
            }
        }
        finishCard()
        return ParseResult(contacts.take(MAX_PARSED_CONTACTS), contacts.size > MAX_PARSED_CONTACTS)
    }

    fun mergeImported(
        existing: List<Contact>,
        imported: List<Contact>,
        nowMs: Long = System.currentTimeMillis(),
        maxContacts: Int = MAX_IMPORTED_CONTACTS,
        maxRecords: Int = MAX_IMPORTED_RECORDS
    ): MergeResult {
        // Replacements go into this new list, so the caller's existing list is left unchanged.
        val merged = existing.map { it.copy(tels = it.tels.toList()) }.toMutableList()
        val seen = LinkedHashMap<String, Int>()
        var activeCount = 0
        merged.forEachIndexed { index, contact ->
            if (!contact.deleted) {
                activeCount += 1
                val key = nameKey(contact.name)
                // The first active contact wins a key; deleted contacts are not indexed, so an
                // import that matches only a deleted name becomes a new record.
                if (key.isNotEmpty() && key !in seen) seen[key] = index
            }
        }

        var added = 0
        var duplicateMerged = 0
        var skipped = 0
        var limitReached = false

        for (importedContact in imported) {
            // Trimming and length caps come before the blank check and the key, so a name of
            // spaces is skipped.
            val name = importedContact.name.trim().take(60)
            val tels = importedContact.tels
                .map { it.trim().take(30) }
                .filter { it.isNotBlank() }
                .distinct()
                .take(MAX_PHONES_PER_CONTACT)
            if (name.isBlank() || tels.isEmpty()) {
                skipped += 1
                continue
            }

            val key = nameKey(name)
            val existingIndex = seen[key]
            // Matching happens before the limit check, so duplicates still merge when the list is
            // full. A target with 7 phones that gains 3 new ones is capped at 8 and counted as
            // merged. One that already has 8 changes nothing.
            if (existingIndex != null) {
                val target = merged[existingIndex]
                val combined = (target.tels + tels).distinct().take(MAX_PHONES_PER_CONTACT)
                if (combined.size > target.tels.size) {
                    merged[existingIndex] = target.copy(tels = combined, updatedMs = nowMs)
                    duplicateMerged += 1
                }
                continue
            }
            if (activeCount >= maxContacts || merged.size >= maxRecords) {
                skipped += 1
                limitReached = true
                continue
            }
            merged += Contact(name = name, tels = tels, updatedMs = nowMs)
            // Later imports with the same key merge into this new record.
            seen[key] = merged.lastIndex
            activeCount += 1
            added += 1
        }
        return MergeResult(merged, added, duplicateMerged, skipped, limitReached)
    }

    // Lines starting with a space or tab continue the previous line.
    private fun unfold(source: String): List<String> {
        val rows = source.split(*charArrayOf())
        val unfolded = ArrayList<String>()
        for (line in rows) {
            if ((line.startsWith(' ') || line.startsWith('\t')) && unfolded.isNotEmpty()) {
                // Removes exactly one leading space or tab: "TEL:123" followed by " 45" becomes
                // "TEL:12345".
                unfolded[unfolded.lastIndex] += line.drop(1)
            } else {
                unfolded += line
            }
        }
        return unfolded
    }

    private fun nameKey(value: String): String {
        // NFKC and lowercasing let full-width and case variants of a name share one key.
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
            .trim()
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
    }

    private fun unescapeValue(value: String, property: String): String {
        val source = if (Regex("""(?i)ENCODING=(?:QUOTED-PRINTABLE|QP)(?:;|$)""").containsMatchIn(property)) {
            decodeQuotedPrintable(value)
        } else {
            value
        }
        val result = StringBuilder(source.length)
        var index = 0
        while (index < source.length) {
            val current = source[index]
            if (current == '\\' && index + 1 < source.length) {
                val escaped = source[index + 1]
                // An escaped n becomes a space and any other escaped character is kept literally,
                // so "\," gives ",". A trailing lone backslash stays.
                result.append(when (escaped) { 'n', 'N' -> ' '; else -> escaped })
                index += 2
            } else {
                result.append(current)
                index += 1
            }
        }
        return result.toString()
    }

    private fun decodeQuotedPrintable(value: String): String {
        val bytes = ByteArrayOutputStream(value.length)
        var index = 0
        while (index < value.length) {
            val current = value[index]
            // An "=" without two hex digits after it is copied unchanged. Other characters are
            // written as UTF-8 so that they sit alongside the decoded bytes: "=C3=A9" gives "é".
            if (current == '=' && index + 2 < value.length) {
                val hex = value.substring(index + 1, index + 3)
                if (hex.all { character -> character.digitToIntOrNull(16) != null }) {
                    bytes.write(hex.toInt(16))
                    index += 3
                    continue
                }
            }
            // Reading by code point keeps surrogate pairs together.
            val codePoint = value.codePointAt(index)
            bytes.write(String(Character.toChars(codePoint)).toByteArray(StandardCharsets.UTF_8))
            index += Character.charCount(codePoint)
        }
        return String(bytes.toByteArray(), StandardCharsets.UTF_8)
    }

    private fun removePrefixIgnoreCase(value: String, prefix: String): String {
        // Removes the prefix's length only when the prefix matches without regard to case;
        // otherwise the value is returned unchanged.
        return if (value.startsWith(prefix, ignoreCase = true)) {
            value.drop(prefix.length)
        } else {
            value
        }
    }
}
