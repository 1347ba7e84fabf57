/*
 * Repo loads live channels and categories, movies and series from the Xtream API and keeps each
 * raw JSON list as a file in the app's files directory for up to 12 hours. It parses those files
 * into in-memory lists and reports the outcome on the main thread. init must run before ensure,
 * clear or any download, because dir is lateinit. List loads run on one background executor and
 * per-series episode lookups on another. The volatile list fields are written in the background
 * and read from any thread, while epCache is written only inside main.post.
 */
package com.midavex.kjmtvfacil

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

const val UA =
    "Mozilla/5.0 (Linux; Android 9; AFT) AppleWebKit/537.36 (KHTML, like Gecko) KJMTVFacil/1.0"

object Repo {

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val MAX_AGE = 12 * 60 * 60 * 1000L   // lista em cache por 12h
    /**
     * A single thread runs loads one at a time, so a second ensure for the same kind finds a fresh
     * file and parses it again without downloading it again.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var dir: File
    /**
     * Only the first Context's filesDir is kept, and later calls do nothing.
     */
    fun init(c: Context) { if (!::dir.isInitialized) dir = c.applicationContext.filesDir }

    @Volatile var liveCats: List<Cat>? = null
    @Volatile var live: List<Item>? = null
    @Volatile var movies: List<Item>? = null
    @Volatile var series: List<Item>? = null

    private val epCache = HashMap<String, List<Episode>>()
    /**
     * A separate executor keeps episode requests from waiting behind large list downloads.
     */
    private val ioEp = Executors.newSingleThreadExecutor()

    fun clear() {
        liveCats = null; live = null; movies = null; series = null; epCache.clear()
        // Removing the .json files forces the next ensure to download again rather than reuse
        // stale files.
        dir.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { it.delete() }
    }

    /**
     * Each collation key is built once per item instead of once per comparison; the indices are
     * sorted and then mapped back to items.
     */
    private fun sortAz(l: List<Item>): List<Item> {
        val keys = l.map { collator.getCollationKey(it.name) }
        return l.indices.sortedWith { a, b -> keys[a].compareTo(keys[b]) }.map { l[it] }
    }

    private fun cached(name: String, action: String): File {
        val f = File(dir, name)
        // A download happens when the file is missing or older than MAX_AGE.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > MAX_AGE) {
            try {
                Xtream.download(Xtream.api(action), f)
            } catch (e: Exception) {
                // A failed refresh keeps an existing stale file, so a 20-hour-old list with no
                // network is still returned.
                if (!f.exists()) throw e           // sem cache e sem rede: propaga
            }
        }
        return f
    }

    /** Garante os dados do tipo em background; chama cb(erro) na thread principal. */
    fun ensure(kind: Kind, cb: (String?) -> Unit) {
        val ready = when (kind) {
            Kind.LIVE -> live != null && liveCats != null
            Kind.MOVIE -> movies != null
            Kind.SERIES -> series != null
        }
        // On this path cb runs synchronously on the caller's thread rather than being posted.
        if (ready) { cb(null); return }
        io.execute {
            var err: String? = null
            try {
                when (kind) {
                    Kind.LIVE -> {
                        val cats = parseCats(cached("live_cats.json", "get_live_categories"))
                        val items = parseItems(cached("live.json", "get_live_streams"), Kind.LIVE)
                        // Readiness needs both fields, so the lists are assigned only after both
                        // parses succeed.
                        live = items; liveCats = cats
                    }
                    // Movies and series are sorted A–Z, while live channels keep the server's
                    // order.
                    Kind.MOVIE -> movies = sortAz(parseItems(cached("vod.json", "get_vod_streams"), Kind.MOVIE))
                    Kind.SERIES -> series = sortAz(parseItems(cached("series.json", "get_series"), Kind.SERIES))
                }
            } catch (e: Exception) {
                err = "Não foi possível carregar a lista.\n${e.message ?: ""}"
            }
            main.post { cb(err) }
        }
    }

    /**
     * Returns an empty list until LIVE has been loaded.
     */
    fun liveByCat(catId: String): List<Item> = live?.filter { it.cat == catId } ?: emptyList()

    /** Episódios de uma série, buscados sob demanda e cacheados em memória. */
    fun episodes(sid: String, cb: (List<Episode>?, String?) -> Unit) {
        // A cache hit calls cb synchronously on the caller's thread.
        epCache[sid]?.let { cb(it, null); return }
        ioEp.execute {
            try {
                val json = Xtream.text(Xtream.api("get_series_info", "&series_id=" + Uri.encode(sid)))
                val eps = parseEpisodes(json)
                // Both the cache write and the callback run on the main thread.
                main.post { epCache[sid] = eps; cb(eps, null) }
            } catch (e: Exception) {
                main.post { cb(null, "Não foi possível abrir a série.\n${e.message ?: ""}") }
            }
        }
    }

    // --- parsing manual com JsonReader (lê os dados incrementalmente) ---------

    private fun reader(f: File) = JsonReader(InputStreamReader(BufferedInputStream(FileInputStream(f), 64 * 1024), "UTF-8"))

    /**
     * Scalars become strings, so an id sent as 42 or as "42" reads the same; objects and arrays
     * are skipped and give null.
     */
    private fun str(r: JsonReader): String? = when (r.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        JsonToken.NULL -> { r.nextNull(); null }
        else -> { r.skipValue(); null }
    }

    private fun parseCats(f: File): List<Cat> {
        val out = ArrayList<Cat>()
        reader(f).use { r ->
            r.isLenient = true
            // A top-level value that is not an array, such as an error object, yields an empty
            // list without throwing.
            if (r.peek() != JsonToken.BEGIN_ARRAY) return out
            r.beginArray()
            while (r.hasNext()) {
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                r.beginObject(); var id = ""; var name = ""
                while (r.hasNext()) when (r.nextName()) {
                    "category_id" -> id = str(r) ?: ""
                    "category_name" -> name = str(r) ?: ""
                    else -> r.skipValue()
                }
                r.endObject()
                // Entries without an id are dropped.
                if (id.isNotEmpty()) out.add(Cat(id, name.trim()))
            }
            r.endArray()
        }
        return out
    }

    private fun parseItems(f: File, kind: Kind): List<Item> {
        val out = ArrayList<Item>()
        reader(f).use { r ->
            r.isLenient = true
            if (r.peek() != JsonToken.BEGIN_ARRAY) return out
            r.beginArray()
            while (r.hasNext()) {
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                r.beginObject(); var id = ""; var name = ""; var img: String? = null; var ext: String? = null; var cat: String? = null
                while (r.hasNext()) when (r.nextName()) {
                    "stream_id", "series_id" -> id = str(r) ?: ""
                    "name" -> name = str(r) ?: ""
                    "stream_icon", "cover" -> img = str(r)
                    "category_id" -> cat = str(r)
                    "container_extension" -> ext = str(r)
                    else -> r.skipValue()
                }
                r.endObject()
                if (id.isNotEmpty()) {
                    out.add(Item(
                        id, name.trim(),
                        img?.takeIf { it.startsWith("http") },
                        ext?.takeIf { it.isNotBlank() }, cat, kind
                    ))
                }
            }
            r.endArray()
        }
        return out
    }

    /** get_series_info -> episodes: temporada -> [ {season?, id, title, container_extension, episode_num} ] */
    private fun parseEpisodes(json: String): List<Episode> {
        val root = JSONObject(json)
        val out = ArrayList<Episode>()
        // "episodes" may be an object keyed by season number or an array indexed by season.
        val eps = root.opt("episodes")
        if (eps is JSONObject) {                 // mapa {"1":[...], "2":[...]}
            val keys = eps.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val arr = eps.optJSONArray(key) ?: continue
                // A non-numeric key falls back to season 0.
                addEpisodes(out, arr, key.toIntOrNull() ?: 0)
            }
        } else if (eps is JSONArray) {           // lista indexada por temporada
            for (s in 0 until eps.length()) {
                val arr = eps.optJSONArray(s) ?: continue
                // Array index 0 becomes season 1.
                addEpisodes(out, arr, s + 1)
            }
        }
        return out.sortedWith(compareBy({ it.season }, { it.num }))
    }

    private fun addEpisodes(out: ArrayList<Episode>, arr: JSONArray, defaultSeason: Int) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); if (id.isBlank()) continue
            // An explicit "season" field overrides the default, and a missing episode_num becomes
            // the 1-based position, so the third entry is number 3.
            val season = o.optString("season").toIntOrNull() ?: defaultSeason
            val num = o.optString("episode_num").toIntOrNull() ?: (i + 1)
            val ext = o.optString("container_extension").ifBlank { "mp4" }
            val title = o.optString("title").trim()
            out.add(Episode(id, ext, title, season, num))
        }
    }

    /**
     * PRIMARY strength ignores case and accents, so "Ágil" and "agil" compare as equal.
     */
    private val collator: Collator = Collator.getInstance(Locale("pt", "BR")).apply { strength = Collator.PRIMARY }

    fun letter(s: String): Char {
        val t = s.trimStart()
        val c = t.firstOrNull() ?: return '#'
        // NFD splits "É" into "E" plus a combining accent; the first char, uppercased, gives 'E',
        // and "  ção" gives 'C'. Digits, symbols and empty strings give '#'.
        val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD).firstOrNull()?.uppercaseChar() ?: '#'
        return if (base in 'A'..'Z') base else '#'
    }
}
