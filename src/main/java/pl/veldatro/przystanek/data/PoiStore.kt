/*
 * Keeps points of interest in a local SQLite database, grouped by tile key, along with the
 * installed tiles, the downloaded regions that list their tiles, and field submissions.
 * replaceTile swaps all of one tile's rows in a single transaction. Regions refer to tiles through
 * a space-separated key list, and deleteRegion drops only the tiles that no other region lists.
 * applyOverlay first undoes the previous overlay (bit 1 of flags plus tile 'dr') and then lays new
 * entries over the installed data. Reads go through queryBox, queryRadius and byId, which share
 * the `cols` list and the position-based mapping in toPoi.
 */
package pl.veldatro.przystanek.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Geo
import pl.veldatro.przystanek.core.Poi
import pl.veldatro.przystanek.core.PoiFlags

/** SQLite z indeksem na (lat) + tabela regionów pobrania + stan kafelków. */
class PoiStore(context: Context) : SQLiteOpenHelper(context, "poi.db", null, 2) {

    /**
     * Column positions here are the indexes toPoi reads (0 = id … 13 = imgcredit), so reordering
     * this list means changing toPoi too; the tile column is deliberately absent.
     */
    private val cols = "id,lat,lon,cat,score,flags,name,week,hours,wikidata,descr,wiki,img,imgcredit"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE poi(
                id TEXT PRIMARY KEY, lat REAL NOT NULL, lon REAL NOT NULL, cat TEXT NOT NULL,
                score INTEGER, flags INTEGER, name TEXT, week TEXT, hours TEXT, wikidata TEXT,
                descr TEXT, wiki TEXT, img TEXT, imgcredit TEXT, tile TEXT NOT NULL)"""
        )
        // The lat range in queryBox can use this index.
        db.execSQL("CREATE INDEX poi_lat ON poi(lat)")
        // Serves the deletes by tile in replaceTile, deleteRegion and applyOverlay.
        db.execSQL("CREATE INDEX poi_tile ON poi(tile)")
        db.execSQL("CREATE TABLE tile(key TEXT PRIMARY KEY, generated TEXT, n INTEGER, bytes INTEGER)")
        db.execSQL("CREATE TABLE region(id TEXT PRIMARY KEY, generated TEXT, tiles TEXT)")
        // sent stays NULL until markSent stores a timestamp.
        db.execSQL("CREATE TABLE sub(id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lon REAL, cat TEXT, name TEXT, created INTEGER, sent INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Przy zmianie schematu: usunięcie wszystkich tabel i utworzenie ich od nowa.
        listOf("poi", "tile", "region", "sub").forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        // Any version change also drops sub, so unsent submissions are lost along with the
        // downloaded data.
        onCreate(db)
    }

    // ---------------- zapis (instalacja kafelka) ----------------

    fun replaceTile(key: String, generated: String, bytes: Int, pois: List<Poi>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Deleting first removes points that vanished from the new tile version; INSERT OR
            // REPLACE alone would leave them behind.
            db.delete("poi", "tile = ?", arrayOf(key))
            // Because id is the primary key, a point already stored under another tile moves to
            // this one.
            insertPois(db, pois, key)
            // Replacing on conflict lets a reinstall refresh generated, n and bytes for the same
            // key.
            db.insertWithOnConflict("tile", null, ContentValues().apply {
                put("key", key); put("generated", generated); put("n", pois.size); put("bytes", bytes)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful (an exception above), this rolls back and the
            // previous tile contents remain.
            db.endTransaction()
        }
    }

    private fun insertPois(db: SQLiteDatabase, pois: List<Poi>, tile: String) {
        // One compiled statement is reused for every row, with bindings cleared before each row.
        db.compileStatement(
            "INSERT OR REPLACE INTO poi(id,lat,lon,cat,score,flags,name,week,hours,wikidata,descr,wiki,img,imgcredit,tile) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { stmt -> for (p in pois) {
            stmt.clearBindings()
            stmt.bindString(1, p.id); stmt.bindDouble(2, p.lat); stmt.bindDouble(3, p.lon)
            stmt.bindString(4, p.category.id); stmt.bindLong(5, p.score.toLong()); stmt.bindLong(6, p.flags.toLong())
            stmt.bindString(7, p.name); stmt.bindString(8, p.week); stmt.bindString(9, p.hoursRaw)
            stmt.bindString(10, p.wikidata); stmt.bindString(11, p.desc); stmt.bindString(12, p.wiki)
            stmt.bindString(13, p.img); stmt.bindString(14, p.imgCredit); stmt.bindString(15, tile)
            stmt.executeInsert()
        } }
    }

    // ---------------- regiony ----------------

    /** Mapa zainstalowanych kafelków: key -> generated */
    fun tiles(): MutableMap<String, String> {
        val m = HashMap<String, String>()
        // Builds a fresh map on each call, so callers may modify it without touching the database.
        readableDatabase.rawQuery("SELECT key, generated FROM tile", null).use { c ->
            while (c.moveToNext()) m[c.getString(0)] = c.getString(1)
        }
        return m
    }

    fun setRegion(id: String, generated: String, tileKeys: List<String>) {
        writableDatabase.insertWithOnConflict("region", null, ContentValues().apply {
            // Keys are joined with single spaces, e.g. ["a","b"] → "a b". deleteRegion splits on '
            // ', so keys must not contain spaces.
            put("id", id); put("generated", generated); put("tiles", tileKeys.joinToString(" "))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Mapa zainstalowanych regionów: id -> generated. */
    fun regions(): MutableMap<String, String> {
        val m = HashMap<String, String>()
        readableDatabase.rawQuery("SELECT id, generated FROM region", null).use { c ->
            while (c.moveToNext()) m[c.getString(0)] = c.getString(1)
        }
        return m
    }

    /** Usuwa region i sprząta kafelki, których żaden inny region już nie używa. */
    fun deleteRegion(id: String) {
        val db = writableDatabase
        val all = HashMap<String, Set<String>>()
        db.rawQuery("SELECT id, tiles FROM region", null).use { c ->
            while (c.moveToNext()) all[c.getString(0)] = c.getString(1).split(' ').filter { it.isNotEmpty() }.toSet()
        }
        // An unknown id returns here without changing anything.
        val mine = all[id] ?: return
        val others = all.filterKeys { it != id }.values.flatten().toSet()
        // Example: mine {a,b,c}, others {b,d} → orphan {a,c}; tile b stays because another region
        // still uses it.
        val orphan = mine - others
        db.beginTransaction()
        try {
            orphan.forEach { k -> db.delete("poi", "tile = ?", arrayOf(k)); db.delete("tile", "key = ?", arrayOf(k)) }
            // The region row is removed even when no tiles were orphaned.
            db.delete("region", "id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun stats(): Pair<Int, Long> {
        // Returns (tile count, total bytes); COALESCE yields 0 rather than NULL when the tile
        // table is empty.
        readableDatabase.rawQuery("SELECT COUNT(*), COALESCE(SUM(bytes),0) FROM tile", null).use { c ->
            c.moveToFirst(); return c.getInt(0) to c.getLong(1)
        }
    }

    fun poiCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM poi", null).use { c ->
        c.moveToFirst(); c.getInt(0)
    }

    fun clear() {
        // Not wrapped in a transaction; submissions in sub are kept.
        writableDatabase.execSQL("DELETE FROM poi"); writableDatabase.execSQL("DELETE FROM tile")
        writableDatabase.execSQL("DELETE FROM region")
    }

    /**
     * Nakłada wpisy nakładki na dane OSM.
     *  - najpierw cofa poprzednią nakładkę: usuwa punkty z kafelka 'dr', a punktom z bitem
     *    weryfikacji zdejmuje ten bit, obniża score o 40 i czyści opis
     *  - wpis z dopasowaniem: tylko UZUPEŁNIA opis istniejącemu punktowi + bit weryfikacji (score +40);
     *    KATEGORII I POZYCJI NIE tykamy
     *  - bez dopasowania: osobny punkt w kafelku 'dr' (score 90, bit weryfikacji)
     */
    fun applyOverlay(entries: List<OverlayEntry>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Must run before the UPDATE below, otherwise the old standalone overlay points would
            // also get flagged and lose 40 score.
            db.delete("poi", "tile = 'dr'", null)
            // Reverses the +40 and bit 1 set on matched points, e.g. score 30 → 70 after one
            // overlay → back to 30 here before being re-matched.
            db.execSQL("UPDATE poi SET flags = flags & ~1, score = score - 40, descr = '' WHERE flags & 1 != 0")
            val fresh = ArrayList<Poi>()
            for (e in entries) {
                // Entries with an unrecognised category are skipped entirely, even if they name a
                // match.
                val cat = Category.fromId(e.cat) ?: continue
                var matched = 0
                e.match?.let { osmId ->
                    // Dopasowanie: uzupełniamy opis istniejącego punktu OSM i ustawiamy bit weryfikacji.
                    val cv = ContentValues().apply { put("descr", e.desc) }
                    // update returns the affected row count; it is 0 when the matched id is not
                    // installed, so the entry falls through to a standalone point.
                    matched = db.update("poi", cv, "id = ?", arrayOf(osmId))
                    if (matched > 0) db.execSQL(
                        "UPDATE poi SET flags = flags | 1, score = score + 40 WHERE id = ?", arrayOf(osmId))
                }
                // Standalone points get fixed score 90 and empty week, hours and wikidata.
                if (matched == 0) fresh.add(
                    Poi(e.id, e.lat, e.lon, cat, 90, PoiFlags.DWA_ROWERY, e.name, "", "", "", e.desc))
            }
            // These go under tile key 'dr', which the next applyOverlay deletes wholesale.
            insertPois(db, fresh, "dr")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---------------- odczyt ----------------

    private fun toPoi(c: Cursor): Poi? {
        // A null here makes every reader skip the row.
        val cat = Category.fromId(c.getString(3)) ?: return null
        return Poi(
            id = c.getString(0), lat = c.getDouble(1), lon = c.getDouble(2), category = cat,
            score = c.getInt(4), flags = c.getInt(5),
            name = c.getString(6) ?: "", week = c.getString(7) ?: "", hoursRaw = c.getString(8) ?: "",
            wikidata = c.getString(9) ?: "", desc = c.getString(10) ?: "",
            wiki = c.getString(11) ?: "", img = c.getString(12) ?: "", imgCredit = c.getString(13) ?: "",
        )
    }

    fun queryBox(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double, cats: Set<Category>?): List<Poi> {
        // null means no category filter; an empty set means nothing can match.
        if (cats != null && cats.isEmpty()) return emptyList()
        val args = ArrayList<String>()
        var sql = "SELECT $cols FROM poi WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?"
        // Argument order follows the placeholders (minLat, maxLat, minLon, maxLon), not the
        // parameter order.
        args += minLat.toString(); args += maxLat.toString(); args += minLon.toString(); args += maxLon.toString()
        if (cats != null) {
            // One placeholder per category, e.g. two categories → "IN (?,?)".
            sql += " AND cat IN (" + cats.joinToString(",") { "?" } + ")"
            cats.forEach { args += it.id }
        }
        val out = ArrayList<Poi>()
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) toPoi(c)?.let(out::add)
        }
        return out
    }

    fun queryRadius(lat: Double, lon: Double, radiusM: Double, cats: Set<Category>?): List<Poi> {
        // The box is converted from metres to degrees and used as a coarse prefilter. The exact
        // distance filter then drops the corners of the box that lie outside the circle.
        val dLat = radiusM / Geo.M_PER_DEG
        val dLon = radiusM / Geo.metersPerDegLon(lat)
        return queryBox(lat - dLat, lon - dLon, lat + dLat, lon + dLon, cats)
            .filter { Geo.distance(lat, lon, it.lat, it.lon) <= radiusM }
    }

    fun byId(id: String): Poi? {
        // id is the primary key, so at most one row comes back.
        readableDatabase.rawQuery("SELECT $cols FROM poi WHERE id = ?", arrayOf(id)).use { c ->
            return if (c.moveToFirst()) toPoi(c) else null
        }
    }

    // ---------------- zgłoszenia z terenu ----------------

    fun addSubmission(lat: Double, lon: Double, drCategory: String, name: String): Long =
        writableDatabase.insert("sub", null, ContentValues().apply {
            put("lat", lat); put("lon", lon); put("cat", drCategory); put("name", name)
            put("created", System.currentTimeMillis())
        })

    fun submissions(): List<Submission> {
        val out = ArrayList<Submission>()
        // Only the newest 50 submissions are returned; older rows stay in the table.
        readableDatabase.rawQuery("SELECT id, lat, lon, cat, name, created, sent FROM sub ORDER BY created DESC LIMIT 50", null)
            .use { c ->
                while (c.moveToNext()) out.add(
                    Submission(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getString(3),
                        c.getString(4) ?: "", c.getLong(5), if (c.isNull(6)) null else c.getLong(6))
                )
            }
        return out
    }

    fun markSent(id: Long) {
        // Calling this again overwrites the earlier sent time.
        writableDatabase.execSQL("UPDATE sub SET sent = ? WHERE id = ?", arrayOf(System.currentTimeMillis(), id))
    }

    fun deleteSubmission(id: Long) {
        // An unknown id deletes nothing.
        writableDatabase.delete("sub", "id = ?", arrayOf(id.toString()))
    }
}
