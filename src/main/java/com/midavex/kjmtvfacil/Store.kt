/*
 * Keeps the server address, login fields, an arrow preference, favorites and playback progress in
 * one private SharedPreferences file, and init must open it before any other member is read.
 * Favorites are parsed once per kind into an in-memory cache, and each toggle rewrites the whole
 * list. Progress is stored as JSON objects keyed by item id: movies under "mprog" and series under
 * "sprog". Every save re-reads the whole object, edits it and writes it back. The continue lists
 * are rebuilt from these records and sorted newest first by their "t" timestamp.
 */
package com.midavex.kjmtvfacil

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistência local: servidor, sessão, preferências,
 * favoritos e posições — filmes (retomar) e séries (episódios vistos).
 */
object Store {
    private lateinit var sp: SharedPreferences

    /**
     * Repeated calls keep the first instance, and the application context is used so no
     * shorter-lived context is held.
     */
    fun init(c: Context) {
        if (!::sp.isInitialized)
            sp = c.applicationContext.getSharedPreferences("kjmtv", Context.MODE_PRIVATE)
    }

    /**
     * A missing key reads as an empty string, so the properties below never return null.
     */
    private fun s(k: String) = sp.getString(k, "") ?: ""

    var server: String  get() = s("server");  set(v) { sp.edit().putString("server", v).apply() }
    var user: String    get() = s("user");    set(v) { sp.edit().putString("user", v).apply() }
    var pass: String    get() = s("pass");    set(v) { sp.edit().putString("pass", v).apply() }
    /** Inverte as setas ◄/►. */
    var invertArrows: Boolean
        get() = sp.getBoolean("invert", false)
        set(v) { sp.edit().putBoolean("invert", v).apply() }
    val hasConfig: Boolean get() = server.isNotBlank() && user.isNotBlank()

    // ---------- Favoritos ----------
    private val favCache = HashMap<Kind, MutableList<Item>>()

    /**
     * The first access for a kind parses the stored array, and unreadable JSON yields an empty
     * list. After that the cached mutable list is what later reads and saves use.
     */
    private fun favList(k: Kind) = favCache.getOrPut(k) {
        val arr = try { JSONArray(sp.getString("fav_${k.name}", "[]")) } catch (_: Exception) { JSONArray() }
        ArrayList<Item>(arr.length()).apply { for (i in 0 until arr.length()) add(Item.fromJson(arr.getJSONObject(i))) }
    }

    private fun saveFav(k: Kind) {
        val a = JSONArray(); favList(k).forEach { a.put(it.toJson()) }
        sp.edit().putString("fav_${k.name}", a.toString()).apply()
    }

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    fun favorites(k: Kind): List<Item> = favList(k).toList()
    fun isFav(item: Item) = favList(item.kind).any { f -> f.id == item.id }
    fun toggleFav(item: Item): Boolean {
        val l = favList(item.kind)
        // Items match by id only, so toggling an item whose id is already present removes the
        // stored entry. The result is true when the item was added.
        val i = l.indexOfFirst { f -> f.id == item.id }
        if (i >= 0) l.removeAt(i) else l.add(item)
        saveFav(item.kind)
        return i < 0
    }

    // ---------- Posições (filmes e episódios) ----------
    const val MIN_START = 30_000L      // antes disto não guarda
    const val END_MARGIN = 120_000L    // faltando menos que isto = acabou

    /**
     * A missing or corrupt value gives an empty object, so progress starts over instead of
     * throwing.
     */
    private fun obj(key: String): JSONObject = try { JSONObject(sp.getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    private fun put(key: String, o: JSONObject) = sp.edit().putString(key, o.toString()).apply()

    // --- Filmes ---
    fun saveMovie(item: Item, pos: Long, dur: Long) {
        // A zero or negative duration, such as an unknown length, saves nothing.
        if (dur <= 0) return
        val prog = obj("mprog")
        // For a 90-minute film (dur 5,400,000), pos 20,000 is below MIN_START and is dropped. Pos
        // 5,300,000 leaves 100,000 ≤ END_MARGIN, so it counts as finished and is dropped. Pos
        // 1,000,000 is stored as the item's JSON plus p, d and t.
        if (pos < MIN_START || dur - pos <= END_MARGIN) prog.remove(item.id)
        else prog.put(item.id, item.toJson().put("p", pos).put("d", dur).put("t", System.currentTimeMillis()))
        put("mprog", prog)
    }
    /**
     * A movie with no record resumes at 0.
     */
    fun movieResume(id: String): Long = obj("mprog").optJSONObject(id)?.optLong("p") ?: 0

    fun continueMovies(): List<Cont> {
        val prog = obj("mprog")
        val out = ArrayList<Pair<Long, Cont>>()
        val keys = prog.keys()
        while (keys.hasNext()) {
            val j = prog.getJSONObject(keys.next())
            val pos = j.optLong("p"); val dur = j.optLong("d"); val t = j.optLong("t")
            // The timestamp rides in the pair only so the list can be sorted newest first.
            out.add(t to Cont(Item.fromJson(j), pos, dur, "Parou em ${fmt(pos)} de ${fmt(dur)}"))
        }
        return out.sortedByDescending { it.first }.map { it.second }
    }

    // --- Séries ---
    // sprog[serieId] = { ...item, w:[ids vistos], eps:[...lista], l:{id,p,d}?, le:lastEpId, t }
    private fun watchedOf(r: JSONObject) = (r.optJSONArray("w") ?: JSONArray()).let { a -> ArrayList<String>(a.length()).also { l -> for (i in 0 until a.length()) l.add(a.getString(i)) }.toMutableSet() }
    private fun epsOf(r: JSONObject): List<Episode> { val a = r.optJSONArray("eps") ?: return emptyList(); return ArrayList<Episode>(a.length()).also { l -> for (i in 0 until a.length()) l.add(Episode.fromJson(a.getJSONObject(i))) } }
    private fun epsJson(eps: List<Episode>) = JSONArray().also { a -> eps.forEach { a.put(it.toJson()) } }

    /**
     * Each series record keeps the watched ids, the episode list, at most one partial episode "l",
     * the last touched episode "le" and a timestamp.
     */
    fun saveEpisode(s: Item, eps: List<Episode>, ep: Episode, pos: Long, dur: Long) {
        if (dur <= 0) return
        val prog = obj("sprog")
        val r = prog.optJSONObject(s.id) ?: JSONObject()
        // mescla os metadados atuais da série no registro salvo, mantendo os vistos
        s.toJson().let { m -> m.keys().forEach { k -> r.put(k, m.get(k)) } }
        val w = watchedOf(r)
        val l = r.optJSONObject("l")
        when {
            // With dur 2,400,000 and pos 2,300,000, the 100,000 left marks the episode watched and
            // clears "l" if it pointed here. At pos 600,000, "l" is replaced even if another
            // episode was partial. At pos 10,000, only this episode's own partial is cleared.
            dur - pos <= END_MARGIN -> { w.add(ep.id); if (l?.optString("id") == ep.id) r.remove("l") }
            pos >= MIN_START -> r.put("l", JSONObject().put("id", ep.id).put("p", pos).put("d", dur))
            else -> if (l?.optString("id") == ep.id) r.remove("l")   // começou (<30s): não mexe NO RESTO
        }
        // "le" is updated even for a play under 30 seconds, so seriesTarget moves on past this
        // episode.
        r.put("w", JSONArray(w.toList())).put("eps", epsJson(eps)).put("le", ep.id).put("t", System.currentTimeMillis())
        // A series with nothing watched and no partial is removed entirely.
        if (w.isEmpty() && !r.has("l")) prog.remove(s.id) else prog.put(s.id, r)
        put("sprog", prog)
    }

    /** Atualiza só a lista de episódios (sem marcar nada) de uma série já registrada. */
    fun updateSeriesEps(sid: String, eps: List<Episode>) {
        if (eps.isEmpty()) return
        // Series with no record are ignored, so this never creates progress.
        val prog = obj("sprog"); val r = prog.optJSONObject(sid) ?: return
        r.put("eps", epsJson(eps)); prog.put(sid, r); put("sprog", prog)
    }

    fun episodeResume(sid: String, epId: String): Long {
        val r = obj("sprog").optJSONObject(sid) ?: return 0
        val l = r.optJSONObject("l")
        return if (l != null && l.optString("id") == epId) l.optLong("p") else 0
    }

    fun watched(sid: String): Set<String> = obj("sprog").optJSONObject(sid)?.let { watchedOf(it) } ?: emptySet()

    /** (episódioId, pos, dur) parcialmente assistido na série, ou null */
    fun partial(sid: String): Triple<String, Long, Long>? {
        val l = obj("sprog").optJSONObject(sid)?.optJSONObject("l") ?: return null
        return Triple(l.optString("id"), l.optLong("p"), l.optLong("d"))
    }

    /** Alvo a tocar numa série: (posição do episódio na lista eps, pos para retomar).
     *  1. retomar parcial · 2. próximo não-visto após o último mexido · 3. 1º não-visto · senão null. */
    fun seriesTarget(sid: String, eps: List<Episode>): Pair<Int, Long>? {
        // Example: eps [a,b,c,d], "le"=b, watched {a,b} and no partial. The scan starts at index 2
        // and returns (2,0). If "le" is absent from the list, indexOfFirst gives -1, so the scan
        // starts at 0. If "l" names an episode that is no longer listed, it is skipped.
        val r = obj("sprog").optJSONObject(sid) ?: return null
        r.optJSONObject("l")?.let { l ->
            val i = eps.indexOfFirst { it.id == l.optString("id") }
            if (i >= 0) return i to l.optLong("p")
        }
        val w = watchedOf(r)
        val start = eps.indexOfFirst { it.id == r.optString("le") } + 1
        for (i in start until eps.size) if (eps[i].id !in w) return i to 0L
        // Wraps around to the earliest unwatched episode. When every episode is watched, the
        // result is null.
        for (i in eps.indices) if (eps[i].id !in w) return i to 0L
        return null
    }

    fun continueSeries(): List<Cont> {
        val prog = obj("sprog")
        val out = ArrayList<Pair<Long, Cont>>()
        val keys = prog.keys()
        while (keys.hasNext()) {
            val sid = keys.next()
            val r = prog.getJSONObject(sid)
            val eps = epsOf(r)
            // Uses the episode list saved in the record, and fully watched series are left out.
            val tgt = seriesTarget(sid, eps) ?: continue
            val ep = eps[tgt.first]
            val l = r.optJSONObject("l")
            // Position and duration are shown only when the target is the partial episode itself;
            // otherwise both are 0.
            val c = if (l != null && l.optString("id") == ep.id)
                Cont(Item.fromJson(r), l.optLong("p"), l.optLong("d"), "Continuar ${ep.label} — parou em ${fmt(l.optLong("p"))}")
            else
                Cont(Item.fromJson(r), 0, 0, "Próximo: ${ep.label}")
            out.add(r.optLong("t") to c)
        }
        return out.sortedByDescending { it.first }.map { it.second }
    }

    /**
     * 3,725,000 ms gives 3725 s and "1:02:05", while 65,000 ms gives "1:05". Negative values show
     * as "0:00".
     */
    fun fmt(ms: Long): String {
        val t = (ms / 1000).coerceAtLeast(0)
        val h = t / 3600; val m = (t % 3600) / 60; val s = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
