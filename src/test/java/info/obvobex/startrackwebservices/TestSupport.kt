/*
 * Provides the base class and helpers for the Robolectric tests. AppTest starts one StandInServer
 * per test class from the seed file, points each test's app at it with a synchronous test
 * WorkManager, and afterwards clears the static singletons so the next test's app builds its own.
 * logIn repeats the login sequence. off and runQueuedWork run code on a worker thread for Room.
 * waitUntil polls a condition while idling the main looper, and texts gathers the text from a view
 * tree.
 */
package info.obvobex.startrackwebservices

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.squareup.picasso.Picasso
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.models.Server
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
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

    /**
     * Robolectric's application for the current test; the cast fails if it is not a StartrackApp.
     */
    val app: StartrackApp get() = RuntimeEnvironment.getApplication() as StartrackApp

    /** WorkManager is kept in a static field: give each test its own, which runs work when a test meets its constraints. */
    @Before
    fun pointAppAtServer() {
        // SynchronousExecutor runs work on the calling thread, so work whose constraints are met
        // finishes inside that call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Points the app at this class's server, by its host and port.
        app.setCurrentServer(Server("Stand-in", server.hostAndPort()))
    }

    /**
     * Robolectric makes a new app for each test, but the database, the view model factory and Picasso are kept in
     * static fields, which the next app would find made over this one (and its client, which trusts this class's
     * server only): let the next app make its own.
     */
    @After
    fun forgetAppSingletons() {
        // Each static field is set to null by reflection (the null receiver means static); if a
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** Logs in as the login screen does: the session, the user's preferences and the first fleet update. */
    fun logIn(user: String = "ana", password: String = "secret1") {
        // Order kept: the login call, then the preferences read from the api, then the fleet
        // update with the session.
        app.api.sendLoginRequest("demo", user, password)
        app.preferences = app.api.preferences
        app.api.fsUpdate(app)
    }

    /** Runs [block] off the main thread, as Room asks, and returns its result. */
    fun <T> off(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    /** Runs the queued work as if its constraints (network) were met (off the main thread: the workers use Room). */
    fun runQueuedWork() = off {
        // Only ENQUEUED work is matched; running or blocked work is left alone.
        val query = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED)).build()
        WorkManager.getInstance(app).getWorkInfos(query).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The path comes from the repo.root property, or "../.." from the working directory.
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
    // 20_000 ms deadline; check throws IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each pass runs posted main-thread tasks, such as callbacks of background calls, and then
        // sleeps 20 ms; a condition met on the third pass ends after about 60 ms.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The texts of [v] and of the views in it, in their order. */
fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v.text.toString())
    else -> emptyList()
}
