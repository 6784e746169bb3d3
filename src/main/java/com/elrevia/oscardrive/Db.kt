/*
 * Keeps the app's local SQLite store behind one process-wide helper obtained through Db.get. It
 * holds trips, hazard reports, saved places, parking spots, the maintenance list and its log, fuel
 * fills, speeding events, track points, security events, clips, notes and two contact tables.
 * onCreate builds the base tables and then runs every upgradeN step, so new installs and upgraded
 * ones end with the same schema. onUpgrade runs only the steps newer than the stored version.
 * Reads go through the private query helper, which maps each cursor row through a lambda into a
 * list. Sync tables carry uuid and synced/sent/deleted flags, so callers fetch pending rows,
 * upload them, then mark or drop them by id.
 */
package com.elrevia.oscardrive

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.elrevia.oscardrive.logic.CarCare
import com.elrevia.oscardrive.logic.Fill
import com.elrevia.oscardrive.logic.Grade
import com.elrevia.oscardrive.logic.Hazard
import com.elrevia.oscardrive.logic.HazardType
import com.elrevia.oscardrive.logic.MaintItem
import com.elrevia.oscardrive.logic.OscarContact
import com.elrevia.oscardrive.logic.ParkSpot
import com.elrevia.oscardrive.logic.Reminder
import com.elrevia.oscardrive.logic.TripBehavior
import com.elrevia.oscardrive.logic.TripLogic
import com.elrevia.oscardrive.logic.VCardContacts

import java.util.UUID

import org.json.JSONArray

/** قاعدة محلية: الرحلات والمخالفات وسجلّ الأماكن ومواقف العربية. */
class Db private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "oscardrive.db", null, 9) {

    /**
     * Runs only when no database file exists yet. It creates the base tables first and then
     * applies steps 3 to 9 in ascending order, because later steps change tables that earlier ones
     * create: upgrade5 alters trips, upgrade8 alters the contacts table from upgrade4, and
     * upgrade9 copies from it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Base trip columns only; the behavior columns (brakes, accels, speeding counts, score)
        // are added by upgrade5, which onCreate also runs.
        db.execSQL(
            "CREATE TABLE trips(id INTEGER PRIMARY KEY AUTOINCREMENT, start_ms INTEGER, end_ms INTEGER, " +
                "distance_m REAL, moving_s INTEGER, max_kmh REAL, start_lat REAL, start_lng REAL, end_lat REAL, end_lng REAL)"
        )
        // Base hazard columns; upgrade6 and upgrade7 add uuid, accuracy, altitude, synced, deleted
        // and oneway.
        db.execSQL(
            "CREATE TABLE hazards(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, lat REAL, lng REAL, bearing REAL, note TEXT, created_ms INTEGER)"
        )
        // أماكن محفوظة (بيت/شغل/...).
        db.execSQL("CREATE TABLE places(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lat REAL, lng REAL)")
        // مواقف ركن العربية.
        db.execSQL("CREATE TABLE parking(id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, time_ms INTEGER)")
        // سجلّ الصيانة وأسعار الوقود.
        db.execSQL("CREATE TABLE maint(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, every_km INTEGER, every_days INTEGER, last_km INTEGER, last_ms INTEGER)")
        // full is stored as 0 or 1; grade and ppl are added later by upgrade3.
        db.execSQL("CREATE TABLE fills(id INTEGER PRIMARY KEY AUTOINCREMENT, odo_km INTEGER, liters REAL, price REAL, full INTEGER, time_ms INTEGER)")
        // Each row is one speeding episode, with its start and end time, peak speed, the limit in
        // force and one position.
        db.execSQL("CREATE TABLE speeding(id INTEGER PRIMARY KEY AUTOINCREMENT, start_ms INTEGER, end_ms INTEGER, max_kmh REAL, limit_kmh INTEGER, duration_s INTEGER, lat REAL, lng REAL)")
        // The security tables are created here as well, matching what onUpgrade does for stores
        // older than version 2.
        createSecurity(db)
        // قاعدة جديدة: تُطبَّق كل الترقيات مباشرة.
        upgrade3(db, true)
        upgrade4(db)
        upgrade5(db)
        upgrade6(db)
        upgrade7(db)
        upgrade8(db)
        // upgrade9 must follow upgrade8 because it selects sync_uuid, phones_json, updated_ms and
        // deleted from contacts, and upgrade8 is what adds those columns.
        upgrade9(db)
        // All seeded items share one timestamp, so their day intervals start together. last_km 0
        // marks each one as not yet started, and maintStartAt later replaces that with the first
        // odometer reading.
        val now = System.currentTimeMillis()
        for ((name, km, days) in CarCare.DEFAULTS) db.insert("maint", null,
            android.content.ContentValues().apply {
                put("name", name); put("every_km", km); put("every_days", days); put("last_km", 0); put("last_ms", now)
            })
    }

    /**
     * Each step is gated only by oldVersion, so a store several versions behind runs every missing
     * step in order. Steps tolerate being repeated: ADD COLUMN errors are caught, and tables and
     * indexes use IF NOT EXISTS.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createSecurity(db)
        // false lets upgrade3 split the legacy maintenance item that an existing store may hold.
        if (oldVersion < 3) upgrade3(db, false)
        if (oldVersion < 4) upgrade4(db)
        if (oldVersion < 5) upgrade5(db)
        if (oldVersion < 6) upgrade6(db)
        if (oldVersion < 7) upgrade7(db)
        if (oldVersion < 8) upgrade8(db)
        if (oldVersion < 9) upgrade9(db)
    }

    /** سجل جهات مستقل بمعرّف مزامنة، يُنسخ إليه ما في جدول contacts. */
    private fun upgrade9(db: SQLiteDatabase) {
        // sync_uuid is the primary key, so each synced identity has exactly one row. phones_json
        // holds the full number list, while phone mirrors the first number for readers that need
        // only one.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS drive_contacts(
                sync_uuid TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                phone TEXT NOT NULL,
                phones_json TEXT NOT NULL DEFAULT '[]',
                updated_ms INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0
            )""".trimIndent())
        // Copies every contacts row that has a sync_uuid, name and phone. INSERT OR IGNORE skips a
        // uuid already present, so a rerun adds nothing. An updated_ms of 0 or less is replaced by
        // the migration time: 0 becomes now, while 5000 stays 5000. A null phones_json becomes an
        // empty JSON array.
        db.execSQL(
            """
            INSERT OR IGNORE INTO drive_contacts(sync_uuid,name,phone,phones_json,updated_ms,deleted)
            SELECT sync_uuid,name,phone,COALESCE(phones_json,'[]'),
                   CASE WHEN updated_ms > 0 THEN updated_ms ELSE ? END,deleted
            FROM contacts
            WHERE sync_uuid IS NOT NULL AND name IS NOT NULL AND phone IS NOT NULL
            """.trimIndent(), arrayOf(System.currentTimeMillis())
        )
    }

    private fun upgrade7(db: SQLiteDatabase) {
        // Existing reports get oneway 0 through the column default. The caught exception means a
        // column that already exists does not abort the upgrade.
        try { db.execSQL("ALTER TABLE hazards ADD COLUMN oneway INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
    }

    /** مزامنة الجهات: معرّف ثابت وأرقام متعددة لكل جهة. */
    private fun upgrade8(db: SQLiteDatabase) {
        // Each ADD COLUMN has its own try, so one column that already exists does not stop the
        // others from being added.
        for (column in listOf(
            "sync_uuid TEXT",
            "phones_json TEXT",
            "updated_ms INTEGER NOT NULL DEFAULT 0",
            "deleted INTEGER NOT NULL DEFAULT 0",
        )) try { db.execSQL("ALTER TABLE contacts ADD COLUMN $column") } catch (_: Exception) {}
        // Rows are first collected into memory and closed with the cursor, so the UPDATE loop
        // below never modifies the table while a cursor over it is still open.
        val rows = mutableListOf<Triple<Long, String?, Pair<String?, String?>>>()
        db.rawQuery("SELECT id,phone,sync_uuid,phones_json FROM contacts", null).use { cursor ->
            while (cursor.moveToNext()) rows.add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2) to cursor.getString(3)))
        }
        // Each row keeps its stored sync_uuid or gets a fresh random one. A missing phones_json
        // becomes a one-element array of the legacy phone, or of an empty string when phone is
        // null. COALESCE leaves any stored phones_json untouched.
        for ((id, phone, synced) in rows) {
            val syncUuid = synced.first ?: UUID.randomUUID().toString()
            val phones = synced.second ?: org.json.JSONArray().put(phone ?: "").toString()
            // updated_ms is stamped with the current time only where it is still the column
            // default 0, so existing timestamps survive.
            db.execSQL(
                "UPDATE contacts SET sync_uuid=?, phones_json=COALESCE(phones_json,?), updated_ms=CASE WHEN updated_ms=0 THEN ? ELSE updated_ms END WHERE id=?",
                arrayOf(syncUuid, phones, System.currentTimeMillis(), id)
            )
        }
        // The index is partial, ignoring null sync_uuid values. It is created only after every row
        // holds a distinct uuid, so existing rows cannot violate it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS contacts_sync_uuid ON contacts(sync_uuid) WHERE sync_uuid IS NOT NULL")
    }

    /** هوية خارجية للتبليغات مع دقّة/ارتفاع ومحو منطقي. */
    private fun upgrade6(db: SQLiteDatabase) {
        // The synced and deleted defaults of 0 mark every pre-existing report as live and still
        // waiting for upload.
        for (column in listOf(
            "uuid TEXT", "accuracy REAL", "altitude REAL",
            "synced INTEGER NOT NULL DEFAULT 0", "deleted INTEGER NOT NULL DEFAULT 0",
        )) try { db.execSQL("ALTER TABLE hazards ADD COLUMN $column") } catch (_: Exception) {}
        // بلاغات قديمة تحمل معرّفاً محلياً تصبح قابلة للرفع بمعرّف عالمي مستقر.
        db.rawQuery("SELECT id FROM hazards WHERE uuid IS NULL", null).use { cursor ->
            while (cursor.moveToNext()) db.execSQL(
                "UPDATE hazards SET uuid = ? WHERE id = ?",
                arrayOf(UUID.randomUUID().toString(), cursor.getLong(0))
            )
        }
        // Created after the uuid backfill, so every existing row already has its own value. From
        // here on, addHazard's CONFLICT_IGNORE depends on this index to drop a second report
        // carrying the same uuid.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS hazards_uuid ON hazards(uuid)")
    }

    /** البصمة السلوكية للرحلة. null = لا دلالة. */
    private fun upgrade5(db: SQLiteDatabase) {
        // No defaults are given, so trips stored before this step keep NULL in these columns, and
        // trips() then returns a null score for them.
        for (col in listOf(
            "brakes INTEGER", "accels INTEGER",
            "speeding_n INTEGER", "speeding_s INTEGER", "score INTEGER",
        )) try { db.execSQL("ALTER TABLE trips ADD COLUMN $col") } catch (_: Exception) {}
    }

    /** التذكيرات وجهات الاتصال. */
    private fun upgrade4(db: SQLiteDatabase) {
        // done defaults to 0. kind is what notes() filters on, and due_ms, the position and the
        // place are all optional.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, " +
                "text TEXT, due_ms INTEGER, lat REAL, lng REAL, place TEXT, done INTEGER DEFAULT 0, created_ms INTEGER)"
        )
        // Created in its three-column form; upgrade8 later adds sync_uuid, phones_json, updated_ms
        // and deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT)")
    }

    // ========= الملاحظات والتذكيرات =========

    fun addNote(kind: String, text: String, dueMs: Long? = null, lat: Double? = null, lng: Double? = null, place: String? = null): Long =
        writableDatabase.insert("notes", null, android.content.ContentValues().apply {
            // Text is cut to 300 characters. created_ms and done 0 are set on every insert,
            // regardless of the arguments.
            put("kind", kind); put("text", text.take(300)); put("created_ms", System.currentTimeMillis()); put("done", 0)
            if (dueMs != null) put("due_ms", dueMs) else putNull("due_ms")
            // Coordinates are stored only as a pair: if either lat or lng is missing, both are
            // written as NULL.
            if (lat != null && lng != null) { put("lat", lat); put("lng", lng) } else { putNull("lat"); putNull("lng") }
            if (place != null) put("place", place) else putNull("place")
        })

    /**
     * Row of the notes table. The nullable fields mirror the NULL columns that addNote writes for
     * absent values.
     */
    data class Note(val id: Long, val kind: String, val text: String, val dueMs: Long?, val lat: Double?, val lng: Double?,
                    val place: String?, val done: Boolean, val createdMs: Long) {
        // Converts to Reminder, carrying id, text, due time, position, place and the done flag,
        // and dropping kind and createdMs.
        fun reminder() = Reminder(id, text, dueMs, lat, lng, place, done)
    }

    /**
     * Builds an optional WHERE clause from the kind filter, the done filter or both joined by AND.
     * For example, a non-null kind with includeDone false gives " WHERE kind = ? AND done = 0"
     * with args [kind]. Unfinished notes sort first, then newest by due time, falling back to
     * creation time, and at most 200 rows are returned.
     */
    fun notes(kind: String? = null, includeDone: Boolean = true): List<Note> {
        val where = buildString {
            if (kind != null) append(" WHERE kind = ?")
            if (!includeDone) append(if (kind != null) " AND" else " WHERE").append(" done = 0")
        }
        val args = if (kind != null) arrayOf(kind) else arrayOf<String>()
        return query(
            "SELECT id,kind,text,due_ms,lat,lng,place,done,created_ms FROM notes$where ORDER BY done, COALESCE(due_ms, created_ms) DESC LIMIT 200", args
        ) {
            // Nullable columns are checked with isNull, so a missing due time or position comes
            // back as null.
            Note(it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: "",
                if (it.isNull(3)) null else it.getLong(3),
                if (it.isNull(4)) null else it.getDouble(4), if (it.isNull(5)) null else it.getDouble(5),
                it.getString(6), it.getInt(7) == 1, it.getLong(8))
        }
    }

    /**
     * Passing done = false reopens a finished note.
     */
    fun setNoteDone(id: Long, done: Boolean = true) {
        writableDatabase.update("notes", android.content.ContentValues().apply { put("done", if (done) 1 else 0) }, "id=?", arrayOf(id.toString()))
    }

    fun deleteNote(id: Long) { writableDatabase.delete("notes", "id=?", arrayOf(id.toString())) }

    /**
     * Reads a JSON array of numbers, trims each one and skips blanks. Malformed JSON throws in the
     * JSONArray constructor, is caught, and leaves the list empty. When nothing usable is found, a
     * non-blank legacy phone is used instead. Order is kept, duplicates are dropped and at most 8
     * remain; for example [" 011 ","011",""] gives ["011"].
     */
    private fun parseContactPhones(json: String?, legacyPhone: String): List<String> {
        val phones = mutableListOf<String>()
        try {
            val array = org.json.JSONArray(json ?: "[]")
            for (i in 0 until array.length()) array.optString(i).trim().takeIf(String::isNotEmpty)?.let(phones::add)
        } catch (_: Exception) {}
        if (phones.isEmpty() && legacyPhone.isNotBlank()) phones.add(legacyPhone)
        return phones.distinct().take(8)
    }

    /**
     * Builds the name half of the duplicate key by applying NFKC normalization, trimming,
     * locale-independent lowercasing and collapsing whitespace runs to one space. For example, "
     * Main   Office " and "main office" give the same key.
     */
    private fun contactNameKey(value: String): String =
        java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC).trim().lowercase(java.util.Locale.ROOT)
            .replace(Regex("\\s+"), " ")

    /**
     * Maps each character found in arabicDigits to the ASCII digit of its index, keeps only digits
     * and '+', then rewrites a leading "00" as "+". For example, "00 20-123" becomes "+20123".
     * Callers reject numbers whose key is shorter than three characters.
     */
    private fun contactPhoneKey(value: String): String {
        val arabicDigits = "٠١٢٣٤٥٦٧٨٩"
        val normalized = value.map { ch -> arabicDigits.indexOf(ch).takeIf { it >= 0 }?.let { '0' + it } ?: ch }
            .filter { it.isDigit() || it == '+' }.joinToString("")
        return if (normalized.startsWith("00")) "+" + normalized.drop(2) else normalized
    }

    /**
     * Directory entry in the shape used for sync. id is the sync uuid, tels are the parsed
     * numbers, and deleted marks a soft delete.
     */
    data class SyncContact(val id: String, val name: String, val tels: List<String>, val updatedMs: Long, val deleted: Boolean)

    /**
     * Lists the live rows of the contacts table, sorted case-insensitively by name, and exposes
     * only the first phone.
     */
    fun contacts(): List<OscarContact> = query(
        "SELECT id,name,phone FROM contacts WHERE deleted=0 ORDER BY name COLLATE NOCASE", emptyArray()
    ) { OscarContact(it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: "") }

    /**
     * Live drive_contacts rows, with no ORDER BY. deleted is set to false because the WHERE clause
     * already excludes soft-deleted rows.
     */
    fun contactDirectory(): List<SyncContact> = query(
        "SELECT sync_uuid,name,phone,phones_json,updated_ms,deleted FROM drive_contacts WHERE deleted=0",
        emptyArray()
    ) {
        SyncContact(
            id = it.getString(0) ?: "",
            name = it.getString(1) ?: "",
            tels = parseContactPhones(it.getString(3), it.getString(2) ?: ""),
            updatedMs = it.getLong(4),
            deleted = false,
        )
    }

    /** أرقام جهة محلية واحدة بترتيبها المحفوظ. */
    fun contactTels(localId: Long): List<String> = query(
        "SELECT phone,phones_json FROM contacts WHERE id=?", arrayOf(localId.toString())
    ) { cursor -> parseContactPhones(cursor.getString(1), cursor.getString(0) ?: "") }.firstOrNull().orEmpty()

    /** كل جهات السجل بما فيها المحذوفة منطقياً، للمزامنة. */
    fun contactsForSync(): List<SyncContact> = query(
        "SELECT sync_uuid,name,phone,phones_json,updated_ms,deleted FROM drive_contacts ORDER BY name COLLATE NOCASE",
        emptyArray()
    ) {
        // Here deleted is read from the row. It is the only deletion state that
        // importDirectoryContacts passes on to VCardContacts.mergeImported for existing entries.
        SyncContact(
            id = it.getString(0) ?: "",
            name = it.getString(1) ?: "",
            tels = parseContactPhones(it.getString(3), it.getString(2) ?: ""),
            updatedMs = it.getLong(4),
            deleted = it.getInt(5) == 1,
        )
    }

    /** إضافة جهة جديدة إلى السجل بمعرّف مزامنة جديد. */
    fun addDirectoryContact(name: String, phones: List<String>) {
        // The name is trimmed and capped at 60 characters. Each number is trimmed, capped at 30,
        // dropped if its contactPhoneKey is shorter than three characters, deduplicated by exact
        // text and limited to 8. For example, [" 012345 ", "12", "012345"] keeps only ["012345"].
        val cleanName = name.trim().take(60)
        val cleanPhones = phones.map { it.trim().take(30) }.filter { contactPhoneKey(it).length >= 3 }
            .distinct().take(8)
        // When the name is blank or no number survives, the method returns without writing
        // anything and without telling the caller.
        if (cleanName.isBlank() || cleanPhones.isEmpty()) return
        writableDatabase.insert("drive_contacts", null, android.content.ContentValues().apply {
            // Each insert gets a new random sync uuid, which becomes the row's primary key.
            put("sync_uuid", UUID.randomUUID().toString())
            put("name", cleanName)
            // phone mirrors the first cleaned number, while phones_json keeps the full ordered
            // list.
            put("phone", cleanPhones.first())
            put("phones_json", org.json.JSONArray().apply { cleanPhones.forEach(::put) }.toString())
            put("updated_ms", System.currentTimeMillis())
            put("deleted", 0)
        })
    }

    /** يدمج جهات مستوردة مع السجل داخل معاملة واحدة. */
    fun importDirectoryContacts(imported: List<VCardContacts.Contact>): VCardContacts.MergeResult {
        // The snapshot, the merge and all writes share one transaction. If anything throws,
        // setTransactionSuccessful is skipped, endTransaction rolls every change back, and no
        // MergeResult is returned. The add and update helpers write through writableDatabase on
        // this same thread, so their writes fall inside this transaction.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // The snapshot includes soft-deleted entries, so the merge sees them as well.
            val before = contactsForSync()
            // The existing directory is converted to VCardContacts.Contact with its uuid,
            // timestamp and deleted flag, so imported cards can be matched against it. 500 and
            // 1000 are passed as maxContacts and maxRecords.
            val result = VCardContacts.mergeImported(
                before.map { VCardContacts.Contact(it.name, it.tels, it.id, it.updatedMs, it.deleted) },
                imported,
                maxContacts = 500,
                maxRecords = 1000,
            )
            // Indexes the snapshot by uuid, to tell existing rows from new ones and to skip
            // entries that have not changed.
            val byId = before.associateBy { it.id }
            for (contact in result.contacts) {
                // Entries that the merge reports as deleted are never written by this loop.
                if (contact.deleted) continue
                val uuid = contact.id
                // A result with no uuid, or with a uuid missing from the snapshot, is inserted as
                // a new row under a fresh random uuid.
                if (uuid == null) {
                    addDirectoryContact(contact.name, contact.tels)
                    continue
                }

                val old = byId[uuid]
                if (old == null) {
                    addDirectoryContact(contact.name, contact.tels)
                    continue
                }
                // A row is rewritten only when its name or number list changed, so unchanged
                // contacts keep their updated_ms. The list comparison is order-sensitive.
                if (old.tels != contact.tels || old.name != contact.name) {
                    updateDirectoryContact(uuid, contact.name, contact.tels)
                }
            }
            // Reached only when every write succeeded; the finally block then commits the
            // transaction instead of rolling it back.
            db.setTransactionSuccessful()
            result
        } finally {
            db.endTransaction()
        }
    }

    /** تعديل جهة في السجل، ويعيد إحياءها إن كانت محذوفة. */
    fun updateDirectoryContact(id: String, name: String, phones: List<String>) {
        // Uses the same cleaning rules as addDirectoryContact. An update that cleans down to
        // nothing is dropped, and the row stays as it was.
        val cleanName = name.trim().take(60)
        val cleanPhones = phones.map { it.trim().take(30) }.filter { contactPhoneKey(it).length >= 3 }
            .distinct().take(8)
        if (cleanName.isBlank() || cleanPhones.isEmpty()) return
        writableDatabase.update("drive_contacts", android.content.ContentValues().apply {
            put("name", cleanName)
            put("phone", cleanPhones.first())
            put("phones_json", org.json.JSONArray().apply { cleanPhones.forEach(::put) }.toString())
            put("updated_ms", System.currentTimeMillis())
            // deleted 0 revives a soft-deleted row, and updated_ms is set to now to mark this edit
            // as the latest.
            put("deleted", 0)
        }, "sync_uuid=?", arrayOf(id))
    }

    /**
     * Soft delete: the row stays, with deleted 1 and a fresh updated_ms. contactsForSync still
     * reports it, while contactDirectory no longer lists it.
     */
    fun deleteDirectoryContact(id: String) {
        writableDatabase.update("drive_contacts", android.content.ContentValues().apply {
            put("deleted", 1)
            put("updated_ms", System.currentTimeMillis())
        }, "sync_uuid=?", arrayOf(id))
    }

    /**
     * Single-number form that delegates to the list version.
     */
    fun addContact(name: String, phone: String) = addContact(name, listOf(phone))

    /**
     * Writes to the contacts table with the same name and number cleaning as the directory
     * methods. It also fills the sync columns from upgrade8, and the random uuid keeps the row
     * unique under contacts_sync_uuid.
     */
    fun addContact(name: String, phones: List<String>) {
        val cleanName = name.trim().take(60)
        val normalized = phones.map { it.trim().take(30) }.filter { contactPhoneKey(it).length >= 3 }.distinct().take(8)
        if (cleanName.isBlank() || normalized.isEmpty()) return
        writableDatabase.insert("contacts", null, android.content.ContentValues().apply {
            put("name", cleanName); put("phone", normalized.first())
            put("phones_json", org.json.JSONArray().apply { normalized.forEach(::put) }.toString())
            put("sync_uuid", UUID.randomUUID().toString()); put("updated_ms", System.currentTimeMillis()); put("deleted", 0)
        })
    }

    /**
     * Matches the row by its local integer id, and also clears deleted, which revives a
     * soft-deleted contact.
     */
    fun updateContact(id: Long, name: String, tels: List<String>) {
        val cleanName = name.trim().take(60)
        val cleanTels = tels.map { it.trim().take(30) }.filter { contactPhoneKey(it).length >= 3 }.distinct().take(8)
        if (cleanName.isBlank() || cleanTels.isEmpty()) return
        writableDatabase.update("contacts", android.content.ContentValues().apply {
            put("name", cleanName); put("phone", cleanTels.first())
            put("phones_json", org.json.JSONArray().apply { cleanTels.forEach(::put) }.toString())
            put("updated_ms", System.currentTimeMillis()); put("deleted", 0)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Soft delete: contacts() hides the row afterwards, while contactTels(id) still reads its
     * numbers, because that query has no deleted filter.
     */
    fun deleteContact(id: Long) {
        writableDatabase.update("contacts", android.content.ContentValues().apply {
            put("deleted", 1); put("updated_ms", System.currentTimeMillis())
        }, "id=?", arrayOf(id.toString()))
    }

    /** يطبّق جهات الخادم على السجل المحلي حسب المعرّف الثابت، مع ترحيل المعرّفات
     *  ودمج الجهة المكرّرة بالاسم والرقم الأول. */
    fun mergeContactSync(remote: List<SyncContact>, idMap: Map<String, String>) {
        // Works in one transaction over drive_contacts, in three phases: load local rows into
        // lookup maps, apply the idMap renames, then upsert each remote contact. localBySyncId
        // records which uuids exist locally. idByKey and keyById mirror each other for live rows,
        // so a remote contact with an unknown uuid can still match a local row with the same
        // normalized name and first number.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Maps each local uuid to itself, so the map works as a membership test that also
            // returns the row's current uuid.
            val localBySyncId = linkedMapOf<String, String>()
            // مفتاح "الاسم|الرقم" لكل جهة حيّة، وعكسه لكل معرّف.
            val idByKey = linkedMapOf<String, String>()
            val keyById = linkedMapOf<String, String>()
            // Every row, soft-deleted ones included, enters localBySyncId, but only live rows that
            // have at least one number receive a name|number key.
            readableDatabase.rawQuery(
                "SELECT sync_uuid,name,phone,phones_json,deleted FROM drive_contacts", emptyArray()
            ).use {
                while (it.moveToNext()) {
                    val id = it.getString(0) ?: ""
                    val name = it.getString(1) ?: ""
                    val tels = parseContactPhones(it.getString(3), it.getString(2) ?: "")
                    val deleted = it.getInt(4) == 1
                    if (id.isNotBlank()) localBySyncId[id] = id
                    if (!deleted && tels.isNotEmpty()) {
                        // For example, the name " Main Office" with first number "0020 1234" gives
                        // the key "main office|+201234".
                        val key = contactNameKey(name) + "|" + contactPhoneKey(tels.first())
                        // The first row seen for a key keeps it. A key that is only "|" (empty
                        // name and no kept digits) is never indexed.
                        if (key != "|" && !idByKey.containsKey(key)) {
                            idByKey[key] = id
                            keyById[id] = key
                        }
                    }
                }
            }
            // ترحيل المعرّفات القديمة إلى ما اعتمده الخادم.
            for ((oldId, newId) in idMap) {
                // Identity pairs are skipped, as are pairs whose old uuid is not stored locally.
                if (oldId == newId) continue
                val oldLocal = localBySyncId[oldId] ?: continue
                val targetLocal = localBySyncId[newId]
                // When the old and new uuids are both separate local rows, renaming the old row
                // would collide with the primary key. So the old row is soft-deleted instead, and
                // its key is released so it cannot be chosen as a duplicate later.
                if (targetLocal != null && targetLocal != oldLocal) {
                    // المعرّف الجديد موجود محلياً: تُحذف النسخة القديمة منطقياً.
                    db.update("drive_contacts", ContentValues().apply {
                        put("deleted", 1)
                        put("updated_ms", System.currentTimeMillis())
                    }, "sync_uuid=?", arrayOf(oldLocal))
                    val oldKey = keyById.remove(oldLocal)
                    if (oldKey != null && idByKey[oldKey] == oldLocal) idByKey.remove(oldKey)
                    continue
                }
                // Otherwise the row is renamed in place, and every map entry is moved over to the
                // new uuid.
                db.update("drive_contacts", ContentValues().apply {
                    put("sync_uuid", newId)
                }, "sync_uuid=?", arrayOf(oldLocal))
                localBySyncId.remove(oldId)
                localBySyncId[newId] = newId
                val oldKey = keyById.remove(oldLocal)
                if (oldKey != null) {
                    // idByKey is repointed only if this row held the key; a key first claimed by
                    // another row stays with that row.
                    if (idByKey[oldKey] == oldLocal) idByKey[oldKey] = newId
                    keyById[newId] = oldKey
                }
            }
            // Remote entries are applied in list order, each with its own updatedMs and deleted
            // flag. Later entries see the map changes made by earlier ones.
            for (item in remote) {
                // tels are serialized exactly as received, without the trimming, length filter or
                // 8-number cap used by the local writers. primary is the first number, or an empty
                // string.
                val tels = JSONArray().apply { item.tels.forEach { put(it) } }.toString()
                val primary = item.tels.firstOrNull().orEmpty()
                // For a uuid known locally, the remote fields replace the local ones, including
                // deleted and updated_ms, whatever the local timestamp is.
                val localId = localBySyncId[item.id]
                if (localId != null) {
                    // The row's old key is released first. It is reclaimed below only if the
                    // remote entry is live, has a number, and its new key is still free.
                    val oldKey = keyById.remove(localId)
                    if (oldKey != null && idByKey[oldKey] == localId) idByKey.remove(oldKey)
                    db.update("drive_contacts", ContentValues().apply {
                        put("name", item.name); put("phone", primary); put("phones_json", tels)
                        put("updated_ms", item.updatedMs); put("deleted", if (item.deleted) 1 else 0)
                    }, "sync_uuid=?", arrayOf(localId))
                    if (!item.deleted && primary.isNotBlank()) {
                        val key = contactNameKey(item.name) + "|" + contactPhoneKey(primary)
                        if (key != "|" && !idByKey.containsKey(key)) {
                            idByKey[key] = localId
                            keyById[localId] = key
                        }
                    }
                    continue
                }
                // The uuid is unknown locally, so the code looks for a live local row with the
                // same name|number key. Deleted remote entries never match a row.
                val key = contactNameKey(item.name) + "|" + contactPhoneKey(primary)
                val duplicateId = if (item.deleted) null else idByKey[key]
                // The matching row is taken over: its uuid becomes the remote one and all its
                // fields are replaced. For example, local uuid A with key "main office|+201234"
                // and remote uuid B with the same key end as one row under uuid B.
                if (duplicateId != null) {
                    val oldKey = keyById.remove(duplicateId)
                    if (oldKey != null && idByKey[oldKey] == duplicateId) idByKey.remove(oldKey)
                    db.update("drive_contacts", ContentValues().apply {
                        put("sync_uuid", item.id); put("name", item.name); put("phone", primary)
                        put("phones_json", tels); put("updated_ms", item.updatedMs); put("deleted", 0)
                    }, "sync_uuid=?", arrayOf(duplicateId))
                    localBySyncId.remove(duplicateId)
                    localBySyncId[item.id] = item.id
                    keyById[item.id] = key
                    idByKey[key] = item.id
                    continue
                }
                // A deleted remote entry with no local counterpart is not stored at all.
                if (item.deleted) continue
                // insert returns -1 on failure, and in that case the maps are left unchanged.
                val inserted = db.insert("drive_contacts", null, ContentValues().apply {
                    put("sync_uuid", item.id); put("name", item.name); put("phone", primary)
                    put("phones_json", tels); put("updated_ms", item.updatedMs); put("deleted", 0)
                })
                if (inserted >= 0) {
                    localBySyncId[item.id] = item.id
                    // The new row registers its key, so a later remote entry with the same name
                    // and number merges into it instead of inserting a second row.
                    if (primary.isNotBlank() && key != "|") {
                        idByKey[key] = item.id
                        keyById[item.id] = key
                    }
                }
            }
            // Marks the whole merge as successful; if any step threw earlier, the finally block
            // rolls everything back.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Adds accuracy, odometer and note to parking, and grade and price per liter to fills, then
     * creates maint_log. Each ALTER is wrapped on its own, so a column that already exists is
     * skipped.
     */
    private fun upgrade3(db: SQLiteDatabase, fresh: Boolean) {
        listOf(
            "ALTER TABLE parking ADD COLUMN acc REAL",
            "ALTER TABLE parking ADD COLUMN odo INTEGER",
            "ALTER TABLE parking ADD COLUMN note TEXT",
            "ALTER TABLE fills ADD COLUMN grade TEXT",
            "ALTER TABLE fills ADD COLUMN ppl REAL",
        ).forEach { try { db.execSQL(it) } catch (_: Exception) {} }
        db.execSQL("CREATE TABLE IF NOT EXISTS maint_log(id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, name TEXT, done_ms INTEGER, odo INTEGER)")
        // A fresh store stops here; the rename below applies only to maint rows written before
        // this version.
        if (fresh) return
        // بند الكاوتش القديم يُقسم إلى أمامى وخلفى بنفس الفترات.
        db.rawQuery("SELECT id, every_km, every_days, last_km, last_ms FROM maint WHERE name = 'الكاوتش'", null).use { c ->
            if (c.moveToFirst()) {
                // Only the first row with that exact name is handled. It is renamed, and a new
                // item copies its km and day intervals and its last service point, so both items
                // share the same history.
                db.execSQL("UPDATE maint SET name = 'كاوتش أمامى' WHERE id = ?", arrayOf(c.getLong(0)))
                db.insert("maint", null, android.content.ContentValues().apply {
                    put("name", "كاوتش خلفى"); put("every_km", c.getInt(1)); put("every_days", c.getInt(2))
                    put("last_km", c.getInt(3)); put("last_ms", c.getLong(4))
                })
            }
        }
    }

    /**
     * trk holds raw track points, sec_ev holds security events and clips holds recorded video
     * files. sent and synced default to 0, so new rows start as pending. The UNIQUE uuid makes a
     * repeated insert fail, and insert() then returns -1.
     */
    private fun createSecurity(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS trk(id INTEGER PRIMARY KEY AUTOINCREMENT, t INTEGER, lat REAL, lng REAL, s REAL, h REAL, a REAL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS sec_ev(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, t INTEGER, kind TEXT, lat REAL, lng REAL, detail TEXT, sent INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS clips(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, t INTEGER, path TEXT, sec INTEGER, bytes INTEGER, reason TEXT, synced INTEGER DEFAULT 0)")
    }

    // ========= الرحلات =========

    fun addTrip(s: TripLogic.Summary, b: TripBehavior? = null, score: Int? = null) {
        // Behavior columns are written only when both b and score are given. If either one is
        // missing, all five columns stay NULL.
        writableDatabase.insert("trips", null,
            android.content.ContentValues().apply {
                // null = لا دلالة — لا تُخزَّن كصفر مضلّل.
                if (b != null && score != null) {
                    put("brakes", b.brakes); put("accels", b.accels)
                    put("speeding_n", b.speedingN); put("speeding_s", b.speedingS); put("score", score)
                }
                put("start_ms", s.startMs); put("end_ms", s.endMs); put("distance_m", s.distanceM)
                put("moving_s", s.movingS); put("max_kmh", s.maxKmh.toDouble())
                put("start_lat", s.startLat); put("start_lng", s.startLng)
                put("end_lat", s.endLat); put("end_lng", s.endLng)
            })
    }

    /**
     * Only score is checked for NULL when trips() reads a row; the other behavior fields are read
     * straight into their Int values.
     */
    data class Trip(val id: Long, val startMs: Long, val endMs: Long, val distanceM: Double, val movingS: Long, val maxKmh: Float,
                    val score: Int? = null, val brakes: Int = 0, val accels: Int = 0, val speedingN: Int = 0, val speedingS: Int = 0) {
        /**
         * Divides metres by moving seconds and multiplies by 3.6 to turn m/s into km/h. For
         * example, 9000 m over 600 s is 15 m/s, or 54 km/h. Zero moving time returns 0 instead of
         * dividing.
         */
        val avgKmh get() = if (movingS > 0) (distanceM / movingS * 3.6).toFloat() else 0f
    }

    /**
     * Returns trips newest first from sinceMs onward. limit is written into the SQL text, while
     * sinceMs is bound as a string argument.
     */
    fun trips(sinceMs: Long = 0, limit: Int = 500): List<Trip> = query(
        "SELECT id,start_ms,end_ms,distance_m,moving_s,max_kmh,score,brakes,accels,speeding_n,speeding_s FROM trips " +
            "WHERE start_ms >= ? ORDER BY start_ms DESC LIMIT $limit", arrayOf(sinceMs.toString())
    ) {
        Trip(it.getLong(0), it.getLong(1), it.getLong(2), it.getDouble(3), it.getLong(4),
            it.getFloat(5), if (it.isNull(6)) null else it.getInt(6),
            it.getInt(7), it.getInt(8), it.getInt(9), it.getInt(10))
    }

    /** نقاط نهاية الرحلات — بدون إحداثيات فارغة أو صفرية. */
    fun tripEnds(sinceMs: Long): List<com.elrevia.oscardrive.logic.Visit> = query(
        "SELECT end_lat,end_lng,end_ms FROM trips WHERE end_ms >= ? AND end_lat IS NOT NULL " +
            "AND NOT (end_lat = 0 AND end_lng = 0)", arrayOf(sinceMs.toString())
    ) { com.elrevia.oscardrive.logic.Visit(it.getDouble(0), it.getDouble(1), it.getLong(2)) }

    // ========= التحذيرات =========

    fun addHazard(
        type: HazardType,
        lat: Double,
        lng: Double,
        bearing: Float?,
        accuracy: Float? = null,
        altitude: Double? = null,
        uuid: String = UUID.randomUUID().toString(),
        createdMs: Long = System.currentTimeMillis(),
        note: String = "",
        synced: Boolean = false,
        oneway: Boolean = false,
    ) = writableDatabase.insertWithOnConflict(
        "hazards", null,
        android.content.ContentValues().apply {
            // type is stored by its key string, which hazards() turns back into a HazardType
            // through HazardType.of.
            put("type", type.key); put("lat", lat); put("lng", lng)
            // Missing measurements are stored as NULL rather than 0, so setHazardBearing and
            // setHazardAltitude, which only fill NULL values, can supply them later.
            if (bearing != null) put("bearing", bearing.toDouble()) else putNull("bearing")
            if (accuracy != null) put("accuracy", accuracy.toDouble()) else putNull("accuracy")
            if (altitude != null) put("altitude", altitude) else putNull("altitude")
            put("note", note); put("created_ms", createdMs); put("uuid", uuid)
            // deleted always starts at 0. synced defaults to false, so unsyncedHazards picks up
            // the report; passing true stores it as already uploaded.
            put("synced", if (synced) 1 else 0); put("deleted", 0); put("oneway", if (oneway) 1 else 0)
        },
        // بلاغ بمعرّف موجود يُتجاهل بدل كسر العملية.
        android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE,
    )

    /**
     * Live reports only, newest first. Soft-deleted rows stay in the table for sync but are hidden
     * here.
     */
    fun hazards(): List<Hazard> = query(
        "SELECT id,type,lat,lng,bearing,note,created_ms,altitude,accuracy,oneway FROM hazards WHERE deleted = 0 ORDER BY created_ms DESC", emptyArray()
    ) {
        Hazard(
            it.getLong(0), HazardType.of(it.getString(1)), it.getDouble(2), it.getDouble(3),
            if (it.isNull(4)) null else it.getFloat(4), it.getString(5) ?: "", it.getLong(6),
            if (it.isNull(7)) null else it.getDouble(7), if (it.isNull(8)) null else it.getFloat(8),
            it.getInt(9) == 1,
        )
    }

    /** الاتجاه الواحد يحتاج محوراً معروفاً: بدونه لا يتغير البلاغ. */
    fun setHazardOneway(id: Long, oneway: Boolean): Boolean =
        writableDatabase.compileStatement(
            "UPDATE hazards SET oneway = ?, synced = 0 WHERE id = ? AND (? = 0 OR bearing IS NOT NULL)"
        ).run { use {
            // The third parameter repeats the flag. When clearing, (0 = 0) makes the bearing
            // irrelevant; when setting, the row must have a bearing. The method returns false for
            // an unknown id, or when oneway is requested without a bearing. synced resets to 0 so
            // the change is uploaded.
            bindLong(1, if (oneway) 1 else 0)
            bindLong(2, id)
            bindLong(3, if (oneway) 1 else 0)
            executeUpdateDelete() > 0
        } }

    /** يطبّق قيمة الخادم على البلاغات المتزامنة فقط؛ true عند حدوث تغيير. */
    fun setHazardOnewayFromServer(uuid: String, oneway: Boolean): Boolean =
        writableDatabase.compileStatement(
            "UPDATE hazards SET oneway = ? WHERE uuid = ? AND synced = 1 AND oneway <> ?"
        ).run { use {
            // Changes only rows that were already uploaded, and only when the value differs. A
            // pending local edit is therefore never overwritten, and an unchanged row returns
            // false.
            bindLong(1, if (oneway) 1 else 0)
            bindString(2, uuid)
            bindLong(3, if (oneway) 1 else 0)
            executeUpdateDelete() > 0
        } }

    /** محو منطقي لا فيزيائي: الحذف يجب أن ينتقل إلى الأجهزة أيضاً. */
    fun deleteHazard(id: Long) {
        writableDatabase.update("hazards", android.content.ContentValues().apply {
            put("deleted", 1)
            // يُعاد رفع البلاغ ليصل الحذف إلى الخادم.
            put("synced", 0)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Writes the bearing only when none is stored, and resets synced so the new value is uploaded.
     * A second call with a different bearing has no effect.
     */
    fun setHazardBearing(id: Long, bearing: Float) {
        // لا نستبدل قيمة قائمة.
        writableDatabase.execSQL("UPDATE hazards SET bearing = ?, synced = 0 WHERE id = ? AND bearing IS NULL", arrayOf(bearing.toDouble(), id))
    }

    /**
     * A row that already has an altitude is left completely untouched, so its accuracy is not
     * filled either.
     */
    fun setHazardAltitude(id: Long, altitude: Double, accuracy: Float) {
        // الارتفاع يُكتب مرة واحدة، والدقة تُملأ فقط إن كانت فارغة.
        writableDatabase.execSQL(
            "UPDATE hazards SET altitude = ?, accuracy = COALESCE(accuracy, ?), synced = 0 WHERE id = ? AND altitude IS NULL",
            arrayOf(altitude, accuracy.toDouble(), id)
        )
    }

    /**
     * Full upload record, including uuid and the deleted flag, so soft deletions travel in the
     * same batch as new and edited reports.
     */
    data class HazardRow(val id: Long, val uuid: String, val type: String, val lat: Double, val lng: Double,
        val bearing: Float?, val accuracy: Float?, val altitude: Double?, val note: String,
        val createdMs: Long, val deleted: Boolean, val oneway: Boolean = false)

    /** دفعة من البلاغات التي لم تُرفع بعد. */
    fun unsyncedHazards(limit: Int): List<HazardRow> = query(
        "SELECT id,uuid,type,lat,lng,bearing,accuracy,altitude,note,created_ms,deleted,oneway FROM hazards " +
            "WHERE synced = 0 AND uuid IS NOT NULL ORDER BY id LIMIT $limit", emptyArray()
    ) {
        /**
         * A NULL type falls back to "danger". The query excludes rows without a uuid, and ordering
         * by id sends the oldest reports first.
         */
        HazardRow(it.getLong(0), it.getString(1), it.getString(2) ?: "danger", it.getDouble(3),
            it.getDouble(4), if (it.isNull(5)) null else it.getFloat(5), if (it.isNull(6)) null else it.getFloat(6),
            if (it.isNull(7)) null else it.getDouble(7), it.getString(8) ?: "", it.getLong(9),
            it.getInt(10) == 1, it.getInt(11) == 1)
    }

    /**
     * An empty list returns without touching the database. Otherwise the ids are joined directly
     * into the IN list.
     */
    fun markHazardsSynced(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.execSQL("UPDATE hazards SET synced = 1 WHERE id IN (${ids.joinToString(",")})")
    }

    /** ينفّذ حذف الخادم للبلاغات المتزامنة، ويكفّ عن رفعها بعده. */
    fun markDeletedFromServer(uuids: List<String>): Int {
        // Uuids are handled 200 at a time to keep the number of bound parameters per statement
        // bounded, since SQLite caps host parameters. Only live, already-uploaded rows change, and
        // the per-batch counts are summed. For example, 450 uuids run as batches of 200, 200 and
        // 50.
        var deleted = 0
        uuids.chunked(200).forEach { batch ->
            val holes = batch.joinToString(",") { "?" }
            deleted += writableDatabase.compileStatement(
                "UPDATE hazards SET deleted = 1, synced = 1 WHERE deleted = 0 AND synced = 1 AND uuid IN ($holes)"
            ).run { use {
                // Statement parameters are numbered from 1, which is why the index is offset by
                // one.
                batch.forEachIndexed { index, uuid -> bindString(index + 1, uuid) }
                executeUpdateDelete()
            } }
        }
        return deleted
    }

    /**
     * Includes soft-deleted reports, so the set covers every uuid known locally.
     */
    fun hazardUuids(): Set<String> = query(
        "SELECT uuid FROM hazards WHERE uuid IS NOT NULL", emptyArray()
    ) { it.getString(0) }.toSet()

    /**
     * Counts rows waiting for upload, soft deletions included. Unlike unsyncedHazards, it does not
     * require a uuid.
     */
    fun pendingHazards(): Int = query("SELECT COUNT(*) FROM hazards WHERE synced = 0", emptyArray()) { it.getInt(0) }.firstOrNull() ?: 0

    // ========= الأماكن (بيت/شغل/...) =========

    fun addPlace(name: String, lat: Double, lng: Double) {
        // Any place with the same name is deleted first, so names stay unique. Saving a name again
        // replaces its position and gives it a new id.
        writableDatabase.delete("places", "name=?", arrayOf(name))
        writableDatabase.insert("places", null, android.content.ContentValues().apply {
            put("name", name); put("lat", lat); put("lng", lng)
        })
    }

    data class Place(val id: Long, val name: String, val lat: Double, val lng: Double)

    fun places(): List<Place> = query("SELECT id,name,lat,lng FROM places ORDER BY name", emptyArray()) {
        Place(it.getLong(0), it.getString(1), it.getDouble(2), it.getDouble(3))
    }

    /**
     * Loads every place and then filters in memory by exact name.
     */
    fun place(name: String): Place? = places().firstOrNull { it.name == name }

    fun deletePlace(id: Long) { writableDatabase.delete("places", "id=?", arrayOf(id.toString())) }

    // ========= مواقف ركن العربية =========

    fun park(
        lat: Double,
        lng: Double,
        accuracyM: Float? = null,
        odoKm: Int? = null,
        timeMs: Long = System.currentTimeMillis(),
        note: String = "",
    ) {
        // odo is stored only when positive; zero or negative readings become NULL, and so does an
        // unknown accuracy.
        writableDatabase.insert("parking", null, android.content.ContentValues().apply {
            put("lat", lat); put("lng", lng); put("time_ms", timeMs); put("note", note)
            if (accuracyM != null) put("acc", accuracyM.toDouble()) else putNull("acc")
            if (odoKm != null && odoKm > 0) put("odo", odoKm) else putNull("odo")
        })
        // يُحتفظ بآخر ٣٠ موقفاً فقط حتى لا يكبر السجل بلا حدود.
        writableDatabase.execSQL("DELETE FROM parking WHERE id NOT IN (SELECT id FROM parking ORDER BY time_ms DESC LIMIT 30)")
    }

    data class Parking(
        val id: Long,
        val lat: Double,
        val lng: Double,
        val timeMs: Long,
        val accuracyM: Float? = null,
        val odoKm: Int? = null,
        val note: String = "",
    ) {
        /**
         * Converts to ParkSpot, keeping everything except the row id.
         */
        fun spot() = ParkSpot(lat, lng, timeMs, accuracyM, odoKm, note)
    }

    /**
     * Newest first. The pruning in park keeps this list to the 30 most recent spots.
     */
    fun parkings(): List<Parking> = query(
        "SELECT id,lat,lng,time_ms,acc,odo,note FROM parking ORDER BY time_ms DESC",
        emptyArray(),
    ) { Parking(it.getLong(0), it.getDouble(1), it.getDouble(2), it.getLong(3), if (it.isNull(4)) null else it.getFloat(4), if (it.isNull(5)) null else it.getInt(5), it.getString(6) ?: "") }

    fun deleteParking(id: Long) {
        writableDatabase.delete("parking", "id=?", arrayOf(id.toString()))
    }

    /**
     * The note is cut to 200 characters before it is stored.
     */
    fun setParkingNote(id: Long, note: String) {
        writableDatabase.update("parking", ContentValues().apply {
            put("note", note.take(200))
        }, "id=?", arrayOf(id.toString()))
    }

    // ========= الصيانة وأسعار الوقود =========

    fun maint(): List<MaintItem> = query(
        "SELECT id,name,every_km,every_days,last_km,last_ms FROM maint ORDER BY id", emptyArray()
    ) { MaintItem(it.getLong(0), it.getString(1), it.getInt(2), it.getInt(3), it.getInt(4), it.getLong(5)) }

    /** يعلّم البند منفّذاً عند العداد الحالي — يعيد ضبط الفترة اختيارياً. */
    fun maintDone(id: Long, odoKm: Int, everyKm: Int? = null) {
        // One timestamp is used for both the item update and the log row, and everyKm replaces the
        // interval only when it is positive. The name is read back after the update and copied
        // into maint_log, so the log keeps it even if the item is later renamed or deleted. An
        // unknown id logs an empty name.
        val now = System.currentTimeMillis()
        writableDatabase.update("maint", android.content.ContentValues().apply {
            put("last_km", odoKm); put("last_ms", now)
            if (everyKm != null && everyKm > 0) put("every_km", everyKm)
        }, "id=?", arrayOf(id.toString()))
        val name = query("SELECT name FROM maint WHERE id = ?", arrayOf(id.toString())) { it.getString(0) }.firstOrNull() ?: ""
        writableDatabase.insert("maint_log", null, android.content.ContentValues().apply {
            put("item_id", id); put("name", name); put("done_ms", now); put("odo", odoKm)
        })
    }

    /**
     * Loads every item and then matches the exact name in memory.
     */
    fun maintByName(name: String): MaintItem? = maint().firstOrNull { it.name == name }

    /** كتالوج مفتوح: بند مضاف من السائق نفسه. */
    fun maintAdd(name: String, everyKm: Int, everyDays: Int, lastKm: Int) {
        // The name is capped at 40 characters. last_ms is set to now, so the day interval starts
        // from this moment.
        writableDatabase.insert("maint", null, android.content.ContentValues().apply {
            put("name", name.take(40)); put("every_km", everyKm); put("every_days", everyDays)
            put("last_km", lastKm); put("last_ms", System.currentTimeMillis())
        })
    }

    /**
     * Log rows that point to this item stay, because each one keeps its own copy of the name.
     */
    fun maintDelete(id: Long) {
        writableDatabase.delete("maint", "id=?", arrayOf(id.toString()))
    }

    /** سجلّ الصيانة المنجزة — الأحدث أولاً. */
    data class MaintLog(val itemId: Long, val name: String, val doneMs: Long, val odoKm: Int)

    /**
     * Newest first by completion time; a NULL name becomes an empty string.
     */
    fun maintLog(limit: Int = 200): List<MaintLog> = query(
        "SELECT item_id,name,done_ms,odo FROM maint_log ORDER BY done_ms DESC LIMIT $limit",
        emptyArray(),
    ) { MaintLog(it.getLong(0), it.getString(1) ?: "", it.getLong(2), it.getInt(3)) }

    /** تعديل الفترة لبند صيانة. */
    fun maintEdit(id: Long, everyKm: Int, everyDays: Int) {
        // Changes only the intervals. last_km and last_ms stay as they were, so the previous
        // service point is kept.
        writableDatabase.update("maint", android.content.ContentValues().apply {
            put("every_km", everyKm); put("every_days", everyDays)
        }, "id=?", arrayOf(id.toString()))
    }

    /** أول قراءة للعداد: البنود التي لم تبدأ (last_km = 0) تبدأ دورتها من العداد الحالي. */
    fun maintStartAt(odoKm: Int) {
        // Items with last_km 0, such as the seeds from onCreate or anything added with lastKm 0,
        // take this odometer reading. Items that already have a reading are left alone.
        writableDatabase.execSQL("UPDATE maint SET last_km = ? WHERE last_km = 0", arrayOf(odoKm))
    }

    fun addFill(odoKm: Int, liters: Double, price: Double, full: Boolean,
                grade: Grade? = null, perLiter: Double? = null) {
        // grade is stored by its key, and ppl only when positive. time_ms is always the insert
        // time.
        writableDatabase.insert("fills", null, android.content.ContentValues().apply {
            put("odo_km", odoKm); put("liters", liters); put("price", price); put("full", if (full) 1 else 0)
            put("time_ms", System.currentTimeMillis())
            if (grade != null) put("grade", grade.key) else putNull("grade")
            if (perLiter != null && perLiter > 0) put("ppl", perLiter) else putNull("ppl")
        })
    }

    /** كل تزويد بحقوله الاختيارية (الدرجة وسعر اللتر). */
    fun fillRecs(): List<com.elrevia.oscardrive.logic.FillRec> = query(
        "SELECT id,odo_km,liters,price,full,time_ms,grade,ppl FROM fills ORDER BY odo_km DESC", emptyArray()
    ) {
        // Sorted by odometer, highest first, rather than by time. The stored grade key, which may
        // be NULL, is passed to Grade.of.
        com.elrevia.oscardrive.logic.FillRec(
            it.getLong(0), it.getInt(1), it.getDouble(2), it.getDouble(3),
            it.getInt(4) == 1, it.getLong(5), com.elrevia.oscardrive.logic.Grade.of(it.getString(6)),
            if (it.isNull(7)) null else it.getDouble(7))
    }

    /**
     * Returns the same rows without grade and price per liter, in the plain Fill type.
     */
    fun fills(): List<Fill> = query(
        "SELECT id,odo_km,liters,price,full,time_ms FROM fills ORDER BY odo_km DESC", emptyArray()
    ) { Fill(it.getLong(0), it.getInt(1), it.getDouble(2), it.getDouble(3), it.getInt(4) == 1, it.getLong(5)) }

    fun deleteFill(id: Long) {
        writableDatabase.delete("fills", "id=?", arrayOf(id.toString()))
    }

    // ========= المخالفات =========

    fun addSpeeding(startMs: Long, endMs: Long, maxKmh: Float, limitKmh: Int, durationS: Int, lat: Double, lng: Double) {
        writableDatabase.insert("speeding", null, android.content.ContentValues().apply {
            put("start_ms", startMs); put("end_ms", endMs); put("max_kmh", maxKmh.toDouble())
            put("limit_kmh", limitKmh); put("duration_s", durationS); put("lat", lat); put("lng", lng)
        })
    }

    data class Speeding(val id: Long, val startMs: Long, val maxKmh: Float, val limitKmh: Int, val durationS: Int, val lat: Double, val lng: Double)

    /**
     * Newest first, 50 by default. end_ms is stored but not read here.
     */
    fun speeding(limit: Int = 50): List<Speeding> = query(
        "SELECT id,start_ms,max_kmh,limit_kmh,duration_s,lat,lng FROM speeding ORDER BY start_ms DESC LIMIT $limit", emptyArray()
    ) { Speeding(it.getLong(0), it.getLong(1), it.getFloat(2), it.getInt(3), it.getInt(4), it.getDouble(5), it.getDouble(6)) }

    /**
     * Deletes every speeding row at once.
     */
    fun clearSpeeding() { writableDatabase.delete("speeding", null, null) }

    // ========= مسار الرحلة والصندوق الأسود 🌟 =========

    /** نقطة مسار تُحذف بعد رفعها (dropTrackUpTo). */
    fun addTrack(t: Long, lat: Double, lng: Double, s: Float?, h: Float?, a: Float?) {
        // Unknown speed, heading and accuracy are stored as NULL. After the insert, a prune runs
        // only when System.nanoTime() is divisible by 200, so it fires occasionally rather than on
        // every point. It deletes rows more than 150000 ids below the newest; for example, with
        // MAX(id) at 200000, rows up to 50000 go.
        writableDatabase.insert("trk", null, android.content.ContentValues().apply {
            put("t", t); put("lat", lat); put("lng", lng)
            if (s != null) put("s", s.toDouble()) else putNull("s")
            if (h != null) put("h", h.toDouble()) else putNull("h")
            if (a != null) put("a", a.toDouble()) else putNull("a")
        })
        // صمّام: لو الرفع تعطّل طويلاً لا نستهلك التخزين كلّه.
        if (System.nanoTime() % 200 == 0L) writableDatabase.execSQL(
            "DELETE FROM trk WHERE id <= (SELECT MAX(id) FROM trk) - 150000")
    }

    data class TrkRow(val id: Long, val t: Long, val lat: Double, val lng: Double, val s: Float?, val h: Float?, val a: Float?)

    /**
     * Oldest first by id, so a caller can upload the batch and then pass its last id to
     * dropTrackUpTo.
     */
    fun pendingTrack(limit: Int): List<TrkRow> = query(
        "SELECT id,t,lat,lng,s,h,a FROM trk ORDER BY id LIMIT $limit", emptyArray()
    ) {
        TrkRow(it.getLong(0), it.getLong(1), it.getDouble(2), it.getDouble(3),
            if (it.isNull(4)) null else it.getFloat(4), if (it.isNull(5)) null else it.getFloat(5), if (it.isNull(6)) null else it.getFloat(6))
    }

    /**
     * COUNT(*) always returns one row; the moveToFirst check falls back to 0 otherwise.
     */
    fun trackCount(): Long =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM trk", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Deletes every point with an id at or below the given one, which covers the whole uploaded
     * batch.
     */
    fun dropTrackUpTo(id: Long) { writableDatabase.delete("trk", "id <= ?", arrayOf(id.toString())) }

    /**
     * detail defaults to an empty JSON object. A repeated uuid breaks the UNIQUE constraint, so
     * the event is not added a second time.
     */
    fun addSecEvent(uuid: String, t: Long, kind: String, lat: Double?, lng: Double?, detail: String = "{}") {
        writableDatabase.insert("sec_ev", null, android.content.ContentValues().apply {
            put("uuid", uuid); put("t", t); put("kind", kind); put("detail", detail)
            if (lat != null) put("lat", lat) else putNull("lat")
            if (lng != null) put("lng", lng) else putNull("lng")
        })
    }

    data class SecEv(val id: Long, val uuid: String, val t: Long, val kind: String, val lat: Double?, val lng: Double?, val detail: String)

    /**
     * Returns up to 200 unsent events, oldest first. NULL text columns become empty strings, or
     * "{}" for detail.
     */
    fun unsentSecEvents(): List<SecEv> = query(
        "SELECT id,uuid,t,kind,lat,lng,detail FROM sec_ev WHERE sent=0 ORDER BY id LIMIT 200", emptyArray()
    ) { SecEv(it.getLong(0), it.getString(1) ?: "", it.getLong(2), it.getString(3) ?: "", if (it.isNull(4)) null else it.getDouble(4), if (it.isNull(5)) null else it.getDouble(5), it.getString(6) ?: "{}") }

    /** الأحداث الأخيرة بغضّ النظر عن حالة الإرسال. */
    fun recentSecEvents(limit: Int = 30): List<SecEv> = query(
        "SELECT id,uuid,t,kind,lat,lng,detail FROM sec_ev ORDER BY t DESC LIMIT $limit", emptyArray()
    ) { SecEv(it.getLong(0), it.getString(1), it.getLong(2), it.getString(3), if (it.isNull(4)) null else it.getDouble(4), if (it.isNull(5)) null else it.getDouble(5), it.getString(6) ?: "{}") }

    /**
     * An empty list writes nothing; otherwise the ids are joined directly into the IN list.
     */
    fun markSecSent(ids: List<Long>) { if (ids.isNotEmpty()) writableDatabase.execSQL("UPDATE sec_ev SET sent=1 WHERE id IN (${ids.joinToString(",")})") }

    // ========= مقاطع الفيديو الجنائي =========

    fun addClip(uuid: String, t: Long, path: String, sec: Int, bytes: Long, reason: String) {
        // synced is left at its column default of 0, so a new clip appears in unsyncedClips.
        writableDatabase.insert("clips", null, android.content.ContentValues().apply {
            put("uuid", uuid); put("t", t); put("path", path); put("sec", sec); put("bytes", bytes); put("reason", reason)
        })
    }

    data class Clip(val id: Long, val uuid: String, val t: Long, val path: String, val sec: Int, val bytes: Long, val reason: String, val synced: Boolean)

    /**
     * Every clip, newest first by its own timestamp t.
     */
    fun clips(): List<Clip> = query(
        "SELECT id,uuid,t,path,sec,bytes,reason,synced FROM clips ORDER BY t DESC", emptyArray()
    ) { Clip(it.getLong(0), it.getString(1) ?: "", it.getLong(2), it.getString(3) ?: "", it.getInt(4), it.getLong(5), it.getString(6) ?: "", it.getInt(7) == 1) }

    /**
     * Loads every clip and then filters in memory, without a separate query.
     */
    fun unsyncedClips(): List<Clip> = clips().filter { !it.synced }

    /**
     * An empty list is ignored; the ids are joined directly into the IN list.
     */
    fun markClipsSynced(ids: List<Long>) { if (ids.isNotEmpty()) writableDatabase.execSQL("UPDATE clips SET synced=1 WHERE id IN (${ids.joinToString(",")})") }

    /**
     * Removes the row only; nothing here touches the file at path.
     */
    fun deleteClip(id: Long) { writableDatabase.delete("clips", "id=?", arrayOf(id.toString())) }

    /**
     * Runs the read through readableDatabase, passes each row to the lambda and collects the
     * results in order. use closes the cursor even if the lambda throws. Every list reader in this
     * class goes through it.
     */
    private fun <T> query(sql: String, args: Array<String> = emptyArray(), row: (android.database.Cursor) -> T): List<T> {
        val out = mutableListOf<T>()
        readableDatabase.rawQuery(sql, args).use { c -> while (c.moveToNext()) out.add(row(c)) }
        return out
    }

    companion object {
        @Volatile private var inst: Db? = null
        /**
         * Double-checked locking builds only one Db per process. applicationContext is stored, so
         * the singleton never holds on to a shorter-lived context such as an Activity.
         */
        fun get(ctx: Context): Db = inst ?: synchronized(this) { inst ?: Db(ctx.applicationContext).also { inst = it } }
    }
}
