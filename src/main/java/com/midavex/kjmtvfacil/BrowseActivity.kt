/*
 * Shows a section's folder list, or the items of one folder, in a single RecyclerView through one
 * RowAdapter. onCreate reads the section and folder from the intent, then sets row sizes, title
 * and hint. onResume calls reload on every return, which picks buildFolders or buildItems. Both
 * paths end in show, which swaps the adapter rows and puts focus back. Choosing a folder opens a
 * new instance of this activity for that folder, and choosing an item fills Session before the
 * player or episode screen starts. lastPos is set on click and on long press, so focus comes back
 * to the same row after the rebuild.
 */
package com.midavex.kjmtvfacil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Navegação em pastas (Canais / Filmes / Séries). Fluxo:
 *  1) entra com folder == null  -> monta e mostra as pastas da seção
 *  2) pasta escolhida           -> mostra os itens dela
 *  OK = assistir/abrir, Segure OK = favoritar.
 */
class BrowseActivity : Activity() {

    /**
     * kind comes from the intent, and folder is null at the top level or holds a folder row
     * payload: "fav", "cont", "all" or "cat:<id>".
     */
    private lateinit var kind: Kind
    private var folder: String? = null
    private var folderName = ""

    private lateinit var rv: RecyclerView
    private lateinit var title: TextView
    private lateinit var hint: TextView
    private lateinit var empty: TextView
    private lateinit var msg: TextView
    private lateinit var adapter: RowAdapter

    private var alpha = false       // pular por letra está ativo?
    private var lastPos = 0         // ao voltar, retoma exatamente de onde saiu
    private var firstLoad = true    // na 1ª vez do catálogo entra no item de cima

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        Repo.init(this)
        setContentView(R.layout.activity_list)
        // A missing extra falls back to LIVE, but a string that is not a Kind name makes valueOf
        // throw.
        kind = Kind.valueOf(intent.getStringExtra("kind") ?: "LIVE")
        folder = intent.getStringExtra("folder")
        folderName = intent.getStringExtra("folderName") ?: ""

        rv = findViewById(R.id.list)
        title = findViewById(R.id.title)
        hint = findViewById(R.id.hint)
        empty = findViewById(R.id.empty)
        msg = findViewById(R.id.msg)

        // dentro das pastas as linhas têm tamanhos fixos por seção
        val (mh, mih) = when {
            // The pair is split into mh and mih in order, and the top level passes 0 to 0.
            folder == null -> 0 to 0
            kind == Kind.LIVE -> 120 to 72
            else -> 70 to 100
        }
        // The long-press handler is only passed inside a folder, so folder rows at the top level
        // cannot be favorited.
        adapter = RowAdapter(mh, mih, { onClick(it) }, if (folder != null) ::onLong else null)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        // With no animator, notifyItemChanged in onLong redraws the row without a change
        // animation.
        rv.itemAnimator = null

        val base = when (kind) { Kind.LIVE -> "Canais"; Kind.MOVIE -> "Filmes"; Kind.SERIES -> "Séries" }
        title.text = if (folder == null) base else "$base  ›  $folderName"
        // Letter jumping is only on in the "all" folder, and it changes jump from fixed steps to
        // letter groups.
        alpha = folder == "all"
        hint.text = when {
            folder == null -> "Escolha uma pasta e aperte OK"
            alpha -> "OK = assistir   •   Segure OK = Favorito   •   ◀ ▶ pula de letra"
            else -> "OK = assistir   •   Segure OK = Favorito / tirar dos Favoritos"
        }
    }

    /**
     * Rebuilding on every resume keeps counts, badges and progress current after favorites or
     * playback change in other screens.
     */
    override fun onResume() { super.onResume(); reload() }

    private fun show(rows: List<Row>, emptyText: String) {
        adapter.rows = rows
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        empty.text = emptyText
        // 1ª vez do catálogo entra no 1º item (de cima). Depois retoma onde parou.
        Ui.focusPos(rv, if (!firstLoad) lastPos else 0)
        firstLoad = false
    }

    /**
     * Turned on before an async fetch and turned off at the start of the fetch callback.
     */
    private fun loading(on: Boolean) { if (on) Ui.flash(msg, "Carregando lista...", 0L) else Ui.hide(msg) }

    private fun reload() { if (folder == null) buildFolders() else buildItems() }

    private fun folderRow(t: String, s: String?, icon: Int, payload: Any) =
        Row(title = t, sub = s, iconRes = icon, payload = payload)

    private fun buildFolders() {
        if (kind == Kind.LIVE) {
            // The favorites row is built first so it can be shown while the channel list is still
            // loading.
            val favRow = folderRow("Favoritos", "${Store.favorites(Kind.LIVE).size} canais", R.drawable.ic_star, "fav")
            // The placeholder and loading message only appear when channels were never loaded.
            // Otherwise the ensure callback fills the list directly.
            if (Repo.live == null) { show(listOf(favRow), ""); loading(true) }
            Repo.ensure(Kind.LIVE) { err ->
                loading(false)
                // On failure only the favorites row stays, with a warning.
                if (err != null) { Ui.flash(msg, "⚠ Sem conexão com a lista", 3500); show(listOf(favRow), ""); return@ensure }
                // Counts channels per category id. With categories A holding 3 channels and B
                // holding 0, only A is listed, as "3 canais" with payload "cat:A".
                val cnt = Repo.live!!.groupingBy { it.cat }.eachCount()
                val catRows = Repo.liveCats!!.filter { (cnt[it.id] ?: 0) > 0 }
                    .map { folderRow(it.name, "${cnt[it.id]} canais", R.drawable.ic_folder, "cat:${it.id}") }
                show(listOf(favRow) + catRows, "")
            }
        } else {
            // Séries/filmes: 3 pastas fixas — continuar assistindo, favoritos
            // e TUDO (A até Z, com pulo por letra). A pasta TUDO só monta a
            // lista quando o usuário entra nela.
            val unit = if (kind == Kind.MOVIE) "filmes" else "séries"
            // Counts are read when the list is built, so the subtitles stay current through the
            // reload in onResume.
            val cont = if (kind == Kind.MOVIE) Store.continueMovies().size else Store.continueSeries().size
            val favs = Store.favorites(kind).size
            // Each payload string becomes the folder extra when its row is clicked.
            show(listOf(
                folderRow("Continuar assistindo", "$cont $unit", R.drawable.ic_resume, "cont"),
                folderRow("Favoritos", "$favs $unit", R.drawable.ic_star, "fav"),
                folderRow("Tudo (A até Z)", "Todos os $unit em ordem alfabética", R.drawable.ic_az, "all")), "")
        }
    }

    // badge "★" marca itens favoritados dentro de pastas normais
    private fun itemRow(item: Item, sub: String? = null, progress: Float = -1f, payload: Any = item) =
        Row(title = item.name, sub = sub, img = item.icon, progress = progress,
            badge = if (Store.isFav(item)) "★" else null, payload = payload)

    private fun buildItems() {
        // Safe to assert, because reload only calls this method when folder is set.
        val f = folder!!
        if (f == "fav") {
            val favs = Store.favorites(kind)
            show(favs.map { itemRow(it) }, "Nenhum favorito ainda.\n\nSegure o botão OK sobre um\nitem para colocar aqui.")
        } else if (f == "cont") {
            val cont = if (kind == Kind.MOVIE) Store.continueMovies() else Store.continueSeries()
            // Progress is pos/dur, so pos 600 and dur 2400 give 0.25, while dur 0 gives -1f. The
            // payload is the Cont itself, which itemAt unwraps.
            show(cont.map { itemRow(it.item, it.label,
                if (it.dur > 0) it.pos.toFloat() / it.dur else -1f, it) }, "Nada para continuar ainda.")
        } else if (f == "all") {
            // Lista TOTAL da seção (A até Z) — para achar
            // rápido vai no "◀ ▶ pula de letra".
            withData { data -> show(data.map { itemRow(it) }, "Lista vazia.") }
        } else if (f.startsWith("cat:")) {
            // withData is only used here to make sure channels are loaded. Its list is ignored,
            // and the rows come from the category id after the prefix is stripped.
            withData {
                val cat = f.removePrefix("cat:")
                show(Repo.liveByCat(cat).map { itemRow(it) }, "Pasta vazia.")
            }
        }
    }

    /**
     * Loads the current section's list through Repo.ensure and hands it to cb. The loading message
     * only shows when nothing was cached.
     */
    private fun withData(cb: (List<Item>) -> Unit) {
        // Dados já carregados: monta a lista sem o aviso de "carregando".
        // Senão mostra o aviso enquanto carrega.
        val have = when (kind) {
            Kind.LIVE -> Repo.live
            Kind.MOVIE -> Repo.movies
            Kind.SERIES -> Repo.series
        }
        if (have == null) loading(true)
        Repo.ensure(kind) { err ->
            loading(false)
            // On error the message text goes into the empty view and the rows are left as they
            // were.
            if (err != null) { empty.visibility = View.VISIBLE; empty.text = err; return@ensure }
            // Read again after ensure, because the value checked before loading may have been
            // null.
            val data = when (kind) { Kind.LIVE -> Repo.live; Kind.MOVIE -> Repo.movies; Kind.SERIES -> Repo.series }!!
            cb(data)
        }
    }

    /**
     * Turns a row's payload into its Item. Folder strings and positions out of range give null.
     */
    private fun itemAt(pos: Int): Item? {
        val p = adapter.rows.getOrNull(pos)?.payload ?: return null
        return when (p) { is Item -> p; is Cont -> p.item; else -> null }
    }

    // ---- OK: abrir pasta ou assistir/abrir item ----
    private fun onClick(pos: Int) {
        // Stored before leaving, so show restores focus here when onResume reloads.
        lastPos = pos  // ao voltar, retoma exatamente este item
        val row = adapter.rows[pos]
        when (val payload = row.payload) {
            is String -> {  // pasta
                // The row title becomes folderName, which shows in the title as "Section ›
                // Folder".
                startActivity(Intent(this, BrowseActivity::class.java)
                    .putExtra("kind", kind.name)
                    .putExtra("folder", payload)
                    .putExtra("folderName", row.title))
            }
            is Item, is Cont -> {
                val item = itemAt(pos) ?: return
                when (item.kind) {
                    Kind.LIVE -> {
                        // The live playlist is every Item payload shown, in order. The clicked
                        // channel is found by id, falling back to index 0.
                        val list = adapter.rows.mapNotNull { it.payload as? Item }
                        Session.liveList = list
                        Session.liveIndex = list.indexOfFirst { it.id == item.id }.let { if (it < 0) 0 else it }
                        // In the favorites folder the stored folderName is not used for the player
                        // title; "Favoritos" is set instead.
                        Session.liveTitle = if (folder == "fav") "Favoritos" else folderName
                        startActivity(Intent(this, PlayerActivity::class.java).putExtra("mode", "live"))
                    }
                    Kind.MOVIE -> {
                        Session.movie = item
                        startActivity(Intent(this, PlayerActivity::class.java).putExtra("mode", "movie"))
                    }
                    Kind.SERIES -> {
                        // In "cont" the series goes straight to playback. Everywhere else the
                        // episode list opens, with the item passed as JSON.
                        if (folder == "cont") continueSeries(item)
                        else startActivity(Intent(this, EpisodesActivity::class.java).putExtra("item", item.toJson().toString()))
                    }
                }
            }
        }
    }

    // OK numa série da pasta "Continuar assistindo": vai direto no episódio
    // de onde parou (não abre a lista de episódios). Busca a lista de eps,
    // atualiza o Store com ela e toca o alvo do Store.
    private fun continueSeries(item: Item) {
        Ui.flash(msg, "Abrindo...", 0)
        Repo.episodes(item.id) { eps, err ->
            Ui.hide(msg)
            // A null or empty episode list shows err, or a default text, and nothing opens.
            if (eps == null || eps.isEmpty()) { Ui.flash(msg, "⚠ ${err ?: "Série sem episódios"}", 3500); return@episodes }
            Store.updateSeriesEps(item.id, eps)
            // With no target from Store, playback starts at episode index 0, and the second value
            // is ignored.
            val (idx, _) = Store.seriesTarget(item.id, eps) ?: (0 to 0L)
            Session.series = item; Session.episodes = eps; Session.epIndex = idx
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("mode", "episode"))
        }
    }

    // ---- Segure OK: "Adicionar/Remover dos Favoritos" (só dentro de pastas) ----
    private fun onLong(pos: Int) {
        val item = itemAt(pos) ?: return
        lastPos = pos
        // toggleFav returns the new favorite state.
        val on = Store.toggleFav(item)
        Ui.flash(msg, if (on) "★  Adicionado aos Favoritos" else "Removido dos Favoritos")
        // In the favorites folder a toggle adds or removes rows, so the whole list is rebuilt.
        // Elsewhere only the badge of that row changes in place.
        if (folder == "fav") reload()  // sumiu/apareceu da pasta: atualiza a lista
        else { adapter.rows[pos].badge = if (on) "★" else null; adapter.notifyItemChanged(pos) }
    }

    // ---- Setas ◀ ▶ (e retroceder/avançar) dentro das pastas. Na pasta
    // "Tudo (A até Z)" pulam de letra: ◀ volta ao início da letra anterior,
    // ▶ vai ao início da próxima. Nas demais pastas pulam 8 itens. ----
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only inside folders, only on key down, and only with rows. The top level keeps normal
        // key handling.
        if (folder != null && e.action == KeyEvent.ACTION_DOWN && adapter.itemCount > 0) {
            // Returning true keeps the default focus move from running.
            val dir = when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 1
                else -> 0
            }
            if (dir != 0) { jump(dir); return true }
        }
        return super.dispatchKeyEvent(e)
    }

    private fun jump(dir: Int) {
        val rows = adapter.rows
        val cur = Ui.currentPos(this, rv)
        if (!alpha) { // outras pastas: pula 8 itens para frente/trás
            // From row 10 this targets 18 going forward or 2 going back.
            Ui.focusPos(rv, cur + dir * 8); return
        }
        var target: Int
        if (dir > 0) {
            val d = letter(rows, cur)
            // With letters A,A,B,C and cur 0, p stops at 2, the first B. If there is no later
            // letter, focus stays at cur.
            var p = cur + 1; while (p < rows.size && letter(rows, p) == d) p++
            target = if (p >= rows.size) cur else p
        } else {
            // With letters A,A,B,B and cur 3, start is 2 and the target is groupStart(1) = 0. Even
            // from the middle of a group, this goes to the previous group's start.
            val start = groupStart(rows, cur)
            target = if (start == 0) 0 else groupStart(rows, start - 1)
        }
        Ui.focusPos(rv, target)
        // Briefly flashes the letter of the row reached.
        Ui.flash(msg, letter(rows, target).toString(), 900)
    }

    /**
     * Groups rows by Repo.letter of the row title.
     */
    private fun letter(rows: List<Row>, i: Int) = Repo.letter(rows[i].title)
    /**
     * Walks back while the row before has the same letter, and returns the first index of that
     * run.
     */
    private fun groupStart(rows: List<Row>, i: Int): Int {
        var p = i; val d = letter(rows, i)
        while (p > 0 && letter(rows, p - 1) == d) p--
        return p
    }
}
