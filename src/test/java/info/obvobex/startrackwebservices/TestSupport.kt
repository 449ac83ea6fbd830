package info.obvobex.startrackwebservices

import android.os.Looper
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Server
import java.io.File
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Runs the app against a stand-in server started from the sample seed. The server starts before the app is
 * created, so that the app's HTTP client trusts its certificate.
 */
abstract class AppTest {

    val app: StartrackApp get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun pointAppAtServer() {
        app.setCurrentServer(Server("Stand-in", server.hostAndPort()))
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.start(File(System.getProperty("repo.root", "../.."), "stubs/server/seed.json"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
        }
    }
}

/** Runs the main looper until [done] holds (background calls finish meanwhile), or fails after 20 s. */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
