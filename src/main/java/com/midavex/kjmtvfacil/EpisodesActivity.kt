/*
 * Lists one series' episodes, read from the JSON in the "item" extra, and either opens the player
 * or toggles the series as a favorite. Episodes load once through Repo on the first onResume and
 * are saved back with Store.updateSeriesEps. Each return to the screen runs render again, which
 * rebuilds the rows from Store's watched set and its single partial-progress record. Playback
 * hands the series, the list and the index to PlayerActivity through Session.
 */
package com.midavex.kjmtvfacil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class EpisodesActivity : Activity() {
    private lateinit var rv: RecyclerView
    private lateinit var msg: TextView
    private lateinit var empty: TextView
    private lateinit var adapter: RowAdapter
    private lateinit var item: Item
    private var eps: List<Episode> = emptyList()
    /**
     * -1 makes render fall back to Store.seriesTarget; onClick resets it, so coming back from the
     * player refocuses by that target.
     */
    private var lastPos = -1

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); Store.init(this); Repo.init(this)
        setContentView(R.layout.activity_list)
        item = Item.fromJson(JSONObject(intent.getStringExtra("item") ?: "{}"))
        rv = findViewById(R.id.list); msg = findViewById(R.id.msg); empty = findViewById(R.id.empty)
        findViewById<TextView>(R.id.title).text = "Séries  ›  ${item.name}"
        findViewById<TextView>(R.id.hint).text = "OK = assistir   •   ✔ = já assistido   •   Segure OK = Favoritar a série"

        adapter = RowAdapter(
            0, 0,
            ::onClick,
            ::onLong
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        rv.itemAnimator = null
    }

    override fun onResume() {
        super.onResume()
        // Loads only while eps is empty, so later resumes just re-render; an empty or failed load
        // leaves eps empty and retries on the next resume.
        if (eps.isEmpty()) {
            Ui.flash(msg, "Carregando episódios...", 0L)
            Repo.episodes(item.id) { list, err ->
                Ui.hide(msg)
                if (list.isNullOrEmpty()) { empty.visibility = View.VISIBLE; empty.text = err ?: "Esta série não tem episódios." }
                else { empty.visibility = View.GONE; eps = list; Store.updateSeriesEps(item.id, eps); render() }
            }
        } else render()
    }

    private fun render() {
        val watched = Store.watched(item.id)
        val partial = Store.partial(item.id)
        adapter.rows = eps.map { e ->
            val pp = if (partial != null && partial.first == e.id && partial.third > 0) partial else null
            Row(
                e.label + (if (e.title.isNotBlank()) "  —  ${e.title}" else ""),
                when {
                    watched.contains(e.id) -> "Já assistido"
                    pp != null -> "Parou em ${Store.fmt(pp.second)} de ${Store.fmt(pp.third)}"
                    else -> null
                },
                null,
                if (watched.contains(e.id)) R.drawable.ic_check else R.drawable.ic_play,
                pp?.let { it.second.toFloat() / it.third } ?: -1f,
                payload = e)
        }
        // The long-pressed row wins; otherwise focus goes to the series target's first value, or
        // row 0 when there is none.
        val restore = if (lastPos >= 0) lastPos else (Store.seriesTarget(item.id, eps)?.first ?: 0)
        Ui.focusPos(rv, restore)
    }

    private fun onClick(pos: Int) {
        lastPos = -1
        Session.series = item; Session.episodes = eps; Session.epIndex = pos
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("mode", "episode"))
    }
    private fun onLong(pos: Int) {
        lastPos = pos
        val fav = Store.toggleFav(item)
        Ui.flash(msg, if (fav) "★  Série adicionada aos Favoritos" else "Série removida dos Favoritos")
    }
}
