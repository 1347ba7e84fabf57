/*
 * Builds Xtream Codes API and stream URLs from the server, user and password in Store, and fetches
 * them over HTTP. Every request goes through open, which follows redirects itself. text reads a
 * whole reply as UTF-8, download saves it to a file, and testLogin turns the account reply into
 * null or an error message.
 */
package com.midavex.kjmtvfacil

import android.net.Uri

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Cliente simples do Xtream Codes: o app conversa direto com o servidor. */
object Xtream {

    private fun encode(s: String) = Uri.encode(s)

    private val base get() = Store.server.trimEnd('/')

    /**
     * A null action gives the plain login URL; extra is appended as given, so it must bring its
     * own leading & and encoding.
     */
    fun api(action: String?, extra: String = ""): String =
        "$base/player_api.php?username=${encode(Store.user)}&password=${encode(Store.pass)}" +
            (if (action != null) "&action=$action" else "") + extra

    fun liveUrl(id: String, ext: String) = "$base/live/${encode(Store.user)}/${encode(Store.pass)}/$id.$ext"

    /**
     * With no extension the file name falls back to mp4.
     */
    fun movieUrl(id: String, ext: String?) = "$base/movie/${encode(Store.user)}/${encode(Store.pass)}/$id.${ext ?: "mp4"}"

    fun episodeUrl(id: String, ext: String?) = "$base/series/${encode(Store.user)}/${encode(Store.pass)}/$id.${ext ?: "mp4"}"

    /** Abre a URL seguindo até 6 redirecionamentos manualmente. */
    fun open(url: String): InputStream {
        var current = url
        repeat(6) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            // Redirects are followed in this loop instead, so every hop keeps these timeouts and
            // the User-Agent.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty(
                "User-Agent",
                UA,
            )
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location") ?: throw IOException("Redirecionamento sem destino")
                // A relative Location is resolved against the current URL.
                current = URL(URL(current), loc).toString()
                conn.disconnect()
                // After six redirects in a row the loop ends and the error below is thrown.
                return@repeat
            }
            if (code != 200) {
                conn.disconnect()
                throw IOException("Servidor respondeu $code")
            }
            // The caller owns this stream and must close it.
            return BufferedInputStream(conn.inputStream)
        }
        throw IOException("Redirecionamentos demais")
    }

    fun text(url: String): String = open(url).use { it.readBytes().toString(Charsets.UTF_8) }

    /** Baixa um arquivo inteiro. Escreve em .tmp e depois renomeia. */
    fun download(url: String, f: File) {
        val tmp = File(f.path + ".tmp")
        // Writing to .tmp first leaves f untouched if the copy fails.
        open(url).use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out, 65536) } }
        // If renaming over an existing f fails, f is deleted and the rename tried again.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    /** Confere se o login funciona. null = deu certo; senão, mensagem de erro. */
    fun testLogin(): String? = try {
        val info = JSONObject(text(api(null))).optJSONObject("user_info")
        when {
            info == null -> "Resposta estranha do servidor"
            // auth is accepted as the string "1" or the number 1.
            info.optString("auth") == "1" || info.optInt("auth", 0) == 1 -> {
                val status = info.optString("status")
                // Any status other than Active, ignoring case, is reported, e.g. "Conta Expired";
                // a blank status counts as success.
                if (status.isNotBlank() && !status.equals("Active", true))
                    "Conta $status" else null
            }
            else -> "Usuário ou senha incorretos"
        }
    } catch (e: Exception) {
        "Não conectou: ${e.message ?: e.javaClass.simpleName}"
    }
}
