package com.midavex.kjmtvfacil

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host

/** Rules under the jobs that the job tests leave aside: HTTP errors, no server, progress margins, series targets. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = Host()

    @After fun close() = host.xtream.close()

    @Test fun xtreamReportsHttpErrorsAndAMissingServer() {
        Store.init(RuntimeEnvironment.getApplication())
        Store.server = host.xtream.url; Store.user = "demo"; Store.pass = "1234"
        assertEquals("Servidor respondeu 404", assertThrows(IOException::class.java) { Xtream.text(Xtream.movieUrl("999", null)) }.message)
        host.xtream.close()
        assertTrue(Xtream.testLogin()!!.startsWith("Não conectou"))
    }

    @Test fun shortPlaysAreNotKeptAndSeriesGoOnAfterTheLastEpisodeTouched() {
        Store.init(RuntimeEnvironment.getApplication())
        Store.saveMovie(Item("1", "Filme", null, "mp4", null, Kind.MOVIE), Store.MIN_START - 1, 600_000)
        assertTrue(Store.continueMovies().isEmpty())
        val s = Item("9", "Série", null, null, null, Kind.SERIES)
        val eps = (1..3).map { Episode("e$it", "mp4", "", 1, it) }
        Store.saveEpisode(s, eps, eps[1], 600_000, 600_000)
        assertEquals(2 to 0L, Store.seriesTarget("9", eps))
        assertEquals("Próximo: T1 · E3", Store.continueSeries().single().label)
        eps.forEach { Store.saveEpisode(s, eps, it, 600_000, 600_000) }
        assertNull(Store.seriesTarget("9", eps))
        assertTrue(Store.continueSeries().isEmpty())
    }
}
