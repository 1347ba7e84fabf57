package com.midavex.kjmtvfacil

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.XtreamStub

/** Each job from the launcher, through the host and the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()

    @After fun close() { host.newProcess(); host.xtream.close() }

    /** Runs the commands and returns the screen after them. */
    private fun go(vararg lines: String): String { lines.forEach { host.run(it) }; return host.screen() }

    private fun shows(screen: String, vararg texts: String) = texts.forEach { assertTrue("«$it» not in:\n$screen", it in screen) }

    /** First setup from the launcher: fields, optionally the invert box, then Save. */
    private fun login(pass: String = "1234", invert: Boolean = false) = go("launcher", "type \${server}", "DOWN", "type demo",
        "DOWN", "type $pass", "DOWN", if (invert) "OK" else "", "DOWN", "OK", "wait 1500")

    @Test fun j1FirstSetupTestsTheLogin() {
        shows(go("launcher", "type \${server}", "DOWN", "DOWN", "DOWN", "DOWN", "OK", "wait 500"),
            "SetupActivity", "Preencha o servidor e o usuário.")
        shows(go("UP", "UP", "UP", "type demo", "DOWN", "type errada", "DOWN", "DOWN", "OK", "wait 1500"),
            "SetupActivity", "Usuário ou senha incorretos")
        shows(go("UP", "UP", "UP", "UP", "type antigo", "DOWN", "type 1234", "DOWN", "DOWN", "OK", "wait 1500"),
            "SetupActivity", "Conta Expired")
        shows(go("UP", "UP", "UP", "UP", "type demo", "DOWN", "DOWN", "DOWN", "DOWN", "OK", "wait 1500"), "HomeActivity", "Canais", "Filmes", "Séries")
    }

    @Test fun j2SettingsShowStoredValuesAndANewServerClearsTheLists() {
        login()
        go("OK", "wait 1000", "BACK")
        assertTrue(Repo.live != null)
        shows(go("MENU"), "SetupActivity", host.xtream.url, "demo")
        XtreamStub().use { other ->
            shows(go("type ${other.url}", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "OK", "wait 1000"), "HomeActivity")
            assertEquals(other.url, Store.server)
        }
        assertNull(Repo.live)
    }

    @Test fun j3HomeTilesOpenTheirSections() {
        shows(login(), "> Canais")
        shows(go("OK"), "BrowseActivity", "Canais")
        shows(go("BACK", "RIGHT", "OK"), "Filmes")
        shows(go("BACK", "RIGHT", "OK"), "Séries")
    }

    @Test fun j5ChannelFoldersCountOnlyFilledCategories() {
        login()
        val s = go("OK", "wait 1500")
        shows(s, "Favoritos\n> 0 canais", "Notícias\n  3 canais", "Esportes\n  9 canais")
        assertFalse(s, "Infantil" in s)
    }

    @Test fun j5WithoutServerOnlyFavouritesAndAWarning() {
        login()
        host.xtream.close()
        val s = go("OK", "wait 1500")
        shows(s, "⚠ Sem conexão com a lista", "Favoritos")
        assertFalse(s, "Notícias" in s)
    }

    @Test fun j5ListsComeFromTheFileCacheWhenTheServerIsGone() {
        login()
        go("OK", "wait 1500")
        host.newProcess()
        host.xtream.close()
        shows(go("launcher", "OK", "wait 1500"), "Notícias\n  3 canais")
    }

    @Test fun j6ChannelsOfAFolderWithLogosJumpsAndPlay() {
        login()
        shows(go("OK", "wait 1000", "DOWN", "DOWN", "OK", "wait 1000"), "Esportes", "> Bola Rolando", "Arena Esporte")
        val icon = host.top!!.findViewById<RecyclerView>(R.id.list).getChildAt(0).findViewById<ImageView>(R.id.icon)
        assertTrue(icon.drawable is BitmapDrawable)
        shows(go("RIGHT", "wait 300"), "> Golfe Clube")
        shows(go("LEFT", "wait 300"), "> Bola Rolando")
        shows(go("OK", "wait 300"), "PlayerActivity", "1\n  Bola Rolando")
        assertEquals(9, Session.liveList.size)
        shows(go("RIGHT", "wait 300"), "2\n  Arena Esporte")
    }

    @Test fun j7MovieAndSeriesFolders() {
        login()
        shows(go("RIGHT", "OK"), "Continuar assistindo\n> 0 filmes", "Favoritos\n  0 filmes", "Tudo (A até Z)")
        shows(go("BACK", "RIGHT", "OK"), "Continuar assistindo\n> 0 séries", "Todos os séries em ordem alfabética")
    }

    @Test fun j8AllTitlesInPtBrOrderWithLetterJumps() {
        login()
        go("RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1500")
        assertEquals(listOf("Água Viva", "Amor em Roma", "Baleia Azul", "Cidade Sombria", "Ébano", "Estrela Cadente", "Zebra na Praia"),
            Repo.movies!!.map { it.name })
        shows(go("RIGHT", "wait 300"), "> Baleia Azul", "\n  B")
        shows(go("RIGHT", "RIGHT", "wait 300"), "> Ébano", "\n  E")
        shows(go("RIGHT", "LEFT", "wait 300"), "> Ébano")
        shows(go("LEFT", "wait 300"), "> Cidade Sombria")
    }

    @Test fun j9FavouritesToggleAndSurviveARestart() {
        login()
        shows(go("RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1000", "OK_LONG"), "★  Adicionado aos Favoritos", "Água Viva\n> ★")
        host.newProcess()
        shows(go("launcher", "RIGHT", "OK"), "Favoritos\n  1 filmes")
        shows(go("DOWN", "OK"), "> Água Viva")
        shows(go("OK_LONG"), "Removido dos Favoritos", "Nenhum favorito ainda.")
    }

    @Test fun j11EpisodesInSeasonOrderAndASeriesWithout() {
        login()
        shows(go("RIGHT", "RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1000", "OK", "wait 1000"), "Esta série não tem episódios.")
        shows(go("BACK", "DOWN", "OK", "wait 1000"),
            "> T1 · E1  —  Piloto\n  T1 · E2  —  A Pista\n  T2 · E1  —  Retorno\n  T2 · E2  —  Fim")
        shows(go("OK_LONG"), "★  Série adicionada aos Favoritos")
        assertTrue(Store.isFav(Item("701", "", null, null, null, Kind.SERIES)))
    }

    @Test fun j4FirstLiveFavouritePlaysOnStartAndFromTheLauncher() {
        login()
        go("OK", "wait 1000", "DOWN", "OK", "wait 1000", "DOWN", "OK_LONG")
        host.newProcess()
        shows(go("launcher", "wait 300"), "PlayerActivity", "1\n  Mundo Hoje")
        shows(go("OK"), "Favoritos\n> 1  Mundo Hoje")
        shows(go("BACK", "BACK"), "HomeActivity")
        shows(go("launcher", "wait 300"), "PlayerActivity", "1\n  Mundo Hoje")
    }

    @Test fun j10MovieResumesIsListedAndDroppedAtItsEnd() {
        login()
        go("RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1000", "OK", "PLAY_PAUSE", "wait 1000", "RIGHT", "BACK", "BACK")
        assertEquals(30, Store.movieResume("502") / 1000)
        shows(go("UP", "UP", "OK"), "Água Viva\n> Parou em 0:30 de 10:00")
        val s = go("OK", "wait 2000")
        val at = Regex("(\\d+):(\\d+) / 10:00").find(s)!!.destructured.let { (m, sec) -> m.toInt() * 60 + sec.toInt() }
        assertTrue(s, at in 30..40)
        shows(go(*Array(20) { "RIGHT" }, "wait 3000"), "BrowseActivity", "Nada para continuar ainda.")
    }

    @Test fun j12EndedEpisodesAreWatchedAndTheNextPlays() {
        login()
        shows(go("RIGHT", "RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1000", "DOWN", "OK", "wait 1000", "DOWN", "DOWN", "OK"), "PlayerActivity")
        assertEquals(2, Session.epIndex)
        go("wait 6000")
        assertEquals(3, Session.epIndex)
        shows(go("wait 6000"), "EpisodesActivity", "> T1 · E1  —  Piloto\n  T1 · E2  —  A Pista\n" +
            "  T2 · E1  —  Retorno\n  Já assistido\n  T2 · E2  —  Fim\n  Já assistido")
    }

    @Test fun j13ContinueASeriesOpensItsTargetEpisode() {
        login()
        shows(go("RIGHT", "RIGHT", "OK", "DOWN", "DOWN", "OK", "wait 1000", "DOWN", "OK", "wait 1000",
            "OK", "PLAY_PAUSE", "wait 1000", "RIGHT", "RIGHT", "BACK"), "> T1 · E1  —  Piloto\n> Parou em 1:00 de 5:00")
        shows(go("BACK", "BACK", "UP", "UP", "OK"), "Os Detetives\n> Continuar T1 · E1 — parou em 1:00")
        shows(go("OK", "wait 1000", "wait 100"), "PlayerActivity", "Os Detetives  —  T1 · E1  Piloto")
        assertEquals(0, Session.epIndex)
    }

    @Test fun j14LiveZapsWithInvertedArrowsAndPicksFromTheGuide() {
        login(invert = true)
        go("OK", "wait 1000", "DOWN", "OK", "wait 1500")
        shows(go("OK", "RIGHT"), "3\n  Economia Já")
        shows(go("CH_UP"), "1\n  Jornal 24h")
        shows(go("OK"), "Notícias\n> 1  Jornal 24h")
        val s = go("DOWN", "OK")
        shows(s, "2\n  Mundo Hoje")
        assertFalse(s, "Notícias" in s)
        shows(go("OK", "BACK"), "PlayerActivity")
        shows(go("BACK"), "BrowseActivity")
    }

    @Test fun aRefusedStreamShowsItsMessage() {
        login()
        go("OK", "wait 1000", "DOWN", "OK", "wait 1500")
        Store.pass = "errada"
        shows(go("OK", "wait 5000"), "PlayerActivity", "⚠ Não foi possível tocar. / Response code: 403")
    }
}
