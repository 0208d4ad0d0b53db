/*
 * Stores sync changes, per-device acknowledgements and last-seen times in one SQLite file, reached
 * through one helper per application context from get. Changes enter through insertChange.
 * changesMissingFor offers the rows flagged offer = 1 that a peer has not listed as known, in
 * insertion order. markAcked and ackedIdsFor record which change ids each device has confirmed.
 * presence keeps one row per user, replaced on every update.
 */
package com.example.chessapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import org.json.JSONObject

/**
 * Журнал изменений, подтверждения пиров и присутствие.
 * Пирам предлагаются только строки с `offer = 1`: записанные на этом устройстве и ретранслируемые копии.
 */
class AppDatabase(ctx: Context, name: String = "chess.db") : SQLiteOpenHelper(ctx, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE changes(id TEXT PRIMARY KEY, json TEXT NOT NULL, hops INTEGER NOT NULL, offer INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE acks(device_id TEXT, change_id TEXT, PRIMARY KEY(device_id, change_id))")
        db.execSQL("CREATE TABLE presence(user_id TEXT PRIMARY KEY, seen_at INTEGER NOT NULL, source TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * True только для нового changeId. Уже известное изменение с большим числом прыжков — это
     * `change.relayed()`: копия обновляется и ставится на пересылку.
     */
    fun insertChange(change: Change, isMine: Boolean = false): Boolean {
        val row = ContentValues().apply {
            put("id", change.changeId); put("json", change.toJson().toString()); put("hops", change.hops); put("offer", if (isMine) 1 else 0)
        }
        // insertWithOnConflict returns -1 when the id already exists; a new id is inserted and
        // reports true.
        if (writableDatabase.insertWithOnConflict("changes", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1L) return true
        // For a known id, only a stored copy with fewer hops is overwritten. For example, stored
        // hops 1 and incoming hops 2 replaces the JSON and sets offer = 1, while incoming hops 1
        // or 0 changes nothing.
        row.put("offer", 1)
        writableDatabase.update("changes", row, "id = ? AND hops < ?", arrayOf(change.changeId, change.hops.toString()))
        return false
    }

    fun allChangeIds(): Set<String> = query("SELECT id FROM changes") { it.getString(0) }.toSet()

    fun changesMissingFor(known: Set<String>): List<Change> =
        query("SELECT id, json FROM changes WHERE offer = 1 ORDER BY rowid") {
            // Rows whose id the peer already knows map to null, and query drops them.
            if (it.getString(0) in known) null else Change.fromJson(JSONObject(it.getString(1)))
        }

    fun ackedIdsFor(deviceId: String): Set<String> =
        query("SELECT change_id FROM acks WHERE device_id = ?", deviceId) { it.getString(0) }.toSet()

    /**
     * One transaction covers the whole batch, and ids already acknowledged for this device are
     * ignored.
     */
    fun markAcked(deviceId: String, ids: Collection<String>) = writableDatabase.run {
        beginTransaction()
        try {
            for (id in ids) insertWithOnConflict("acks", null, ContentValues().apply {
                put("device_id", deviceId); put("change_id", id)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    fun updatePresence(userId: String, seenAt: Long, source: String) {
        writableDatabase.insertWithOnConflict("presence", null, ContentValues().apply {
            put("user_id", userId); put("seen_at", seenAt); put("source", source)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun lastSeen(userId: String): Long? =
        query("SELECT seen_at FROM presence WHERE user_id = ?", userId) { it.getLong(0) }.firstOrNull()

    /**
     * use closes the cursor even if row throws, and null results from row are skipped.
     */
    private fun <T : Any> query(sql: String, vararg args: String, row: (Cursor) -> T?): List<T> =
        readableDatabase.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) row(c)?.let(::add) } }

    companion object {
        private var instance: Pair<Context, AppDatabase>? = null

        /** Одна база на процесс (на контекст приложения: тесты Robolectric меняют его от теста к тесту). */
        @Synchronized
        fun get(ctx: Context): AppDatabase {
            val app = ctx.applicationContext
            // The cached helper is reused only while the application context is the same object. A
            // different context creates a new helper and replaces the cached pair.
            instance?.let { if (it.first === app) return it.second }
            return AppDatabase(app).also { instance = app to it }
        }
    }
}
