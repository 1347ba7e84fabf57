/*
 * Stand-in for an Xtream Codes server, for the start and the tests (the app's own client, Xtream.kt,
 * talks to it as to a real one). It listens on 127.0.0.1 on a free port and computes each reply
 * from stubs/catalog.json: player_api.php (login with user_info.auth and the account's status,
 * get_live_categories, get_live_streams, get_vod_streams, get_series, get_series_info), the
 * streams /live|movie|series/USER/PASS/ID.EXT as a silent PCM WAV of the item's length (four hours
 * for live) with Range support, and /logo/ID.png for the items whose "logo" is true.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub(catalog: File = File("stubs/catalog.json")) : AutoCloseable {
    private val data = JSONObject(catalog.readText())
    private val accounts = data.getJSONArray("accounts").objects()
    private val logo = File(catalog.parentFile, "logo.png").readBytes()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            try { handle(ex) } catch (_: java.io.IOException) { } finally { ex.close() }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val stream = Regex("/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.\\w+").matchEntire(path)
        when {
            path == "/player_api.php" -> {
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                send(ex, 200, "application/json", api(q, account(q["username"], q["password"])).toString().toByteArray())
            }
            path.startsWith("/logo/") && items().any { it.optBoolean("logo") && path == "/logo/${idOf(it)}.png" } ->
                send(ex, 200, "image/png", logo)
            stream == null -> send(ex, 404, "text/plain", "not found".toByteArray())
            account(stream.groupValues[2], stream.groupValues[3]) == null -> send(ex, 403, "text/plain", "forbidden".toByteArray())
            else -> {
                // The file extension is matched but never read, so every stream, live channels
                // included, comes back as silent WAV audio of a fixed length, unlike a real Xtream
                // server, which sends the item's actual media and serves a live channel as a
                // continuous feed.
                val (kind, _, _, id) = stream.destructured
                val seconds = when (kind) {
                    "live" -> data.getJSONArray("live").objects().firstOrNull { idOf(it) == id }?.let { 4 * 3600 }
                    "movie" -> data.getJSONArray("movies").objects().firstOrNull { idOf(it) == id }?.getInt("seconds")
                    else -> episodes().firstOrNull { it.getString("id") == id }?.getInt("seconds")
                }
                if (seconds == null) send(ex, 404, "text/plain", "no such stream".toByteArray()) else wav(ex, seconds)
            }
        }
    }

    private fun account(user: String?, pass: String?) =
        accounts.firstOrNull { it.getString("username") == user && it.getString("password") == pass }

    private fun api(q: Map<String, String>, account: JSONObject?): Any {
        if (account == null) return JSONObject().put("user_info", JSONObject().put("auth", 0))
        return when (q["action"]) {
            // A login gives only auth and status in user_info, whereas a real Xtream server's
            // reply also carries further account fields and a server_info object.
            null -> JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", account.getString("status")))
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_live_streams" -> list("live") { o, a -> a.put("stream_id", o.getInt("stream_id")).put("category_id", o.getString("category_id")) }
            "get_vod_streams" -> list("movies") { o, a -> a.put("stream_id", o.getInt("stream_id")).put("container_extension", o.getString("container_extension")) }
            "get_series" -> list("series") { o, a -> a.put("series_id", o.getInt("series_id")).put("cover", a.remove("stream_icon")) }
            "get_series_info" -> {
                val s = data.getJSONArray("series").objects().firstOrNull { idOf(it) == q["series_id"] }
                    ?: return JSONObject().put("episodes", JSONArray())
                val seasons = s.getJSONObject("seasons"); val out = JSONObject()
                for (k in seasons.keys()) out.put(k, JSONArray(seasons.getJSONArray(k).objects().mapIndexed { i, e ->
                    JSONObject().put("id", e.getString("id")).put("episode_num", i + 1).put("title", e.getString("title"))
                        .put("container_extension", "mp4").put("season", k.toInt())
                }))
                JSONObject().put("episodes", out)
            }
            else -> JSONArray()
        }
    }

    /** One section's entries as the API lists them: name, icon URL (or "") and the fields of fill. */
    private fun list(section: String, fill: (JSONObject, JSONObject) -> Unit) =
        JSONArray(data.getJSONArray(section).objects().map { o ->
            JSONObject().put("name", o.getString("name"))
                .put("stream_icon", if (o.optBoolean("logo")) "$url/logo/${idOf(o)}.png" else "")
                .also { fill(o, it) }
        })

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun idOf(o: JSONObject) = o.opt("stream_id")?.toString() ?: o.get("series_id").toString()
    private fun items() = data.getJSONArray("live").objects() + data.getJSONArray("movies").objects()
    private fun episodes() = data.getJSONArray("series").objects().flatMap { s ->
        s.getJSONObject("seasons").let { ss -> ss.keys().asSequence().flatMap { ss.getJSONArray(it).objects() }.toList() }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** Silent 16-bit mono PCM at 8 kHz; a "Range: bytes=a-b" request gets 206 and just that part. */
    private fun wav(ex: HttpExchange, seconds: Int) {
        val dataSize = seconds * RATE * 2L; val total = 44 + dataSize
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((total - 8).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize.toInt()).array()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        if (from >= total) return send(ex, 416, "text/plain", ByteArray(0))
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
        val buf = ByteArray(16384); var p = from
        while (p <= to) {
            val n = minOf(buf.size.toLong(), to - p + 1).toInt()
            buf.fill(0); for (i in 0 until n) if (p + i < 44) buf[i] = header[(p + i).toInt()]
            ex.responseBody.write(buf, 0, n); p += n
        }
    }

    private companion object { const val RATE = 8000 }
}
