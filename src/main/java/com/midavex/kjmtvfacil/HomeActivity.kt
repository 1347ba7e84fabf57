/*
 * Entry screen that sends the user to setup when Store has no configuration, and otherwise shows
 * three tiles that open BrowseActivity for a Kind. When live favorites exist, it fills Session
 * with them and starts the player in live mode. Both singletons must be initialized before
 * hasConfig is read.
 */
package com.midavex.kjmtvfacil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

/** Menu principal: Canais / Filmes / Séries. */
class HomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this); Repo.init(this)
        if (!Store.hasConfig) {
            // The return stops onCreate before setContentView, and finish removes this screen from
            // the back stack.
            startActivity(Intent(this, SetupActivity::class.java).putExtra("first", true)); finish(); return
        }
        setContentView(R.layout.activity_home)
        val canais = findViewById<View>(R.id.tileLive)
        canais.setOnClickListener { browse(Kind.LIVE) }
        findViewById<View>(R.id.tileMovies).setOnClickListener { browse(Kind.MOVIE) }
        findViewById<View>(R.id.tileSeries).setOnClickListener { browse(Kind.SERIES) }
        canais.requestFocus()

        // Na primeira criação, se houver canais favoritos, abre direto o primeiro deles.
        if (savedInstanceState == null) autoPlay()
    }

    // Reaberto pelo launcher (ACTION_MAIN): volta a tocar o primeiro canal favorito.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Intent.ACTION_MAIN) autoPlay()
    }

    private fun autoPlay() {
        val favs = Store.favorites(Kind.LIVE)
        // With no live favorites the menu simply stays on screen.
        if (favs.isEmpty()) return
        // Playback always starts at the first favorite, index 0.
        Session.liveList = favs; Session.liveIndex = 0; Session.liveTitle = "Favoritos"
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("mode", "live"))
    }

    private fun browse(k: Kind) =
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("kind", k.name))

    // MENU abre Configurações.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(Intent(this, SetupActivity::class.java)); return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
