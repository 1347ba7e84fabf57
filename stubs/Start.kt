/*
 * The start: `mvn -q test -Dtest=Start -Dcommands=FILE` opens the app from its launcher under
 * Robolectric, with the Xtream stand-in running, and plays FILE's remote commands (see Host),
 * printing each screen that it asks for.
 */
package stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host()
        println("Xtream stand-in: ${host.xtream.url}  (user demo, password 1234)")
        host.run("launcher")
        File(System.getProperty("commands")).forEachLine { line -> host.run(line)?.let { println("---- $line\n$it") } }
        host.xtream.close()
    }
}
