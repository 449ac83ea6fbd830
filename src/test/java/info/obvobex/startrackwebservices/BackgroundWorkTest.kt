/*
 * Robolectric tests of the work the app does in the background after login. They cover the
 * download services and their foreground notifications, WorkManager jobs, the pollers the main
 * screen binds, POI throttling, job merging and upload, and the database migrations. Each test
 * starts logged in. Database calls go through io() because Room refuses the main thread. Queued
 * work runs through WorkManager's test driver once the test marks its constraints as met. The
 * tests share the server data, so one that changes it restores it afterwards.
 */
package info.obvobex.startrackwebservices

import android.app.Service
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.JobEntity
import info.obvobex.startrackwebservices.http.ApiPoisRepository
import info.obvobex.startrackwebservices.services.DriversUpdateService
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.JobsUploadWorker
import info.obvobex.startrackwebservices.services.PoisDownloadService
import info.obvobex.startrackwebservices.services.VehicleTagsDownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest : AppTest() {

    @Before
    fun logInFirst() {
        // Both the login and the app's isLoggedIn flag are set before each test.
        logIn()
        app.isLoggedIn = true
    }

    /**
     * Fetched from AppDb on every use rather than kept in a field.
     */
    private val db get() = AppDb.getInstance(app)

    /** Room refuses the main thread. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs the queued work of [tag] as if its constraints (network) were met. */
    private fun runWork(tag: String) {
        // Only work still ENQUEUED is run, and the test fails with the tag's name if there is
        // none.
        val works = io { WorkManager.getInstance(app).getWorkInfosByTag(tag).get() }.filter { it.state == WorkInfo.State.ENQUEUED }
        assertTrue("no work tagged $tag", works.isNotEmpty())
        // The workers use Room, which refuses the main thread; the synchronous executor runs them here.
        works.forEach { io { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) } }
    }

    @Test
    fun afterLoginTheDownloadsFillTheDatabaseWithTheirNotificationShown() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // (Robolectric lists the bound pollers too.)
        val started = generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component!!.className.endsWith("DownloadService") }.toList()
        // The list is compared as a whole, so both the set of services and the order they start in
        // are checked.
        assertEquals(listOf("UsersDownloadService", "JobStatusesDownloadService", "JobTypesDownloadService",
            "JobsDownloadService", "PoisDownloadService", "FormsDownloadService"),
            started.map { it.component!!.className.substringAfterLast('.') })
        for (intent in started) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            // Each service is started as Android would start it. A null lastForegroundNotification
            // means it did not call startForeground.
            val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
            assertNotNull(shadowOf(service).lastForegroundNotification)
        }
        // Vehicle tags come from a worker rather than a service, so its queued work is run here.
        runWork("download_vehicle_tags_work_tag")

        // Each check reads the database; the expected counts are those of the server's test data.
        val downloads = mapOf<String, () -> Boolean>(
            "users" to { db.usersDao().getAllAsList().size == 2 },
            "job statuses" to { db.jobStatusesDao().allAsList().isNotEmpty() },
            "job types" to { db.jobTypeDao().all().size == 2 },
            "jobs" to { db.jobsDao().getAll().isNotEmpty() },
            "products" to { db.productsDao().allAsList().size == 3 },
            "place groups" to { db.poiGroupDao().getPoiGroups().size == 2 },
            "places" to { db.poiDao().getPoiByServerId(4001) != null },
            "forms" to { db.formDao().idList().size == 4 },
            "vehicle tags" to { db.vehicleTagsDao().getAll().size == 2 })
        // The checks run one at a time, each waiting until its download has stored its rows.
        downloads.forEach { (what, stored) -> waitUntil(what) { io(stored) } }
    }

    @Test
    fun laterPoiSyncStoresAChangedGroupAndDropsADeletedOne() {
        // The controller is kept so the screen can later be paused, stopped and restarted.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val download = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className.endsWith("PoisDownloadService") }
        Robolectric.buildService(PoisDownloadService::class.java, download).create().startCommand(0, 1)
        waitUntil("the groups") { io { db.poiGroupDao().getPoiGroups().size == 2 } }
        val groups = server.client("demo").getAsJsonArray("placeGroups").map { it.asJsonObject }
        // Both groups get a new changed time, so the next sync sees them as changed.
        groups[0].apply { addProperty("name", "Depots"); addProperty("changed", System.currentTimeMillis()) }
        groups[1].apply { addProperty("deactivated", 1); addProperty("changed", System.currentTimeMillis()) }

        try {
            // Back to the main screen, the places sync again.
            main.pause().stop().restart()
            runWork("download_pois_work_tag")
            val works = io { WorkManager.getInstance(app).getWorkInfosByTag("download_pois_work_tag").get() }
            // Every run under the tag must have ended in SUCCEEDED.
            assertEquals(setOf(WorkInfo.State.SUCCEEDED), works.map { it.state }.toSet())
            // The group deleted on the server is gone; the renamed one is stored under its new name.
            assertEquals(listOf("Depots"), io { db.poiGroupDao().getPoiGroups() }.map { it.name })
        } finally {
            // The class's tests share the server, so the deleted group comes back for the others.
            groups[1].addProperty("deactivated", 0)
        }
    }

    @Test
    fun mainScreenKeepsTheFleetAndDriversPollersBoundWhileShown() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The main screen binds two services while it is shown.
        assertEquals(2, shadowOf(app).boundServiceConnections.size)

        // Android creates the bound services; they register with the app and the drivers poller fetches.
        Robolectric.buildService(FSUpdateService::class.java).create()
        Robolectric.buildService(DriversUpdateService::class.java).create()
        assertNotNull(app.fsUpdateService)
        // The drivers poller fills app.driversList with the server's three drivers.
        waitUntil("the drivers") { app.driversList?.size == 3 }

        // Stopping the screen unbinds both connections.
        main.pause().stop()
        assertEquals(2, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun poiDownloadIsSkippedForFiveMinutesAfterTheLastOne() {
        val pois = ApiPoisRepository(app, app.api.loginRepository, app.api.service)
        // poisChangedDate is in seconds. 60 s ago is within the five minutes, so exec starts no
        // service. 3600 s ago is past the limit, so the service is started.
        pois.poisChangedDate = System.currentTimeMillis() / 1000 - 60
        PoisDownloadService.exec(app)
        assertNull(shadowOf(app).nextStartedService)
        pois.poisChangedDate = System.currentTimeMillis() / 1000 - 3600
        PoisDownloadService.exec(app)
        assertEquals(PoisDownloadService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun serverCopyOfAJobDoesNotOverwriteItsUnsentEdit() {
        // A local edit is stored first and marked pendingUpdate.
        io { db.jobsDao().insertSingle(JobEntity(id = 790, objective = "Edited here", pendingUpdate = true, jobTypeId = 1)) }
        // The server's copy of the same job arrives through insertOrUpdate and must not replace
        // that edit.
        io { db.jobsDao().insertOrUpdate(listOf(JobEntity(id = 790, objective = "As on the server", jobTypeId = 1))) }
        val stored = io { db.jobsDao().getJobById(790)!! }
        assertEquals("Edited here", stored.objective)
        assertTrue(stored.pendingUpdate)
    }

    @Test
    fun editedJobIsUploadedOnceTheNetworkIsThere() {
        // A new job has no server id yet; insertSingle returns its local id, which identifies it
        // from here on.
        val localId = io { db.jobsDao().insertSingle(
            JobEntity(objective = "Fix the gate", createdBy = 1001, pendingUpdate = true, jobTypeId = 1)) }
        JobsUploadWorker.scheduleJobsUpload(app, localId)
        // Scheduling finishes through posted work, so the looper is drained before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each job's upload has its own tag, built from its local id.
        val tag = "jobs_upload_worker_tag_$localId"
        assertEquals(WorkInfo.State.ENQUEUED, io { WorkManager.getInstance(app).getWorkInfosByTag(tag).get() }.single().state)

        runWork(tag)

        val jobs = server.client("demo").getAsJsonArray("jobs").map { it.asJsonObject }
        val sent = jobs.single { it.get("objective").asString == "Fix the gate" }
        val stored = io { db.jobsDao().getJobByLocalId(localId)!! }
        // After the upload, the local row holds the id the server gave the job and is no longer
        // pending.
        assertEquals(sent.get("id").asLong, stored.id)
        assertEquals(false, stored.pendingUpdate)
    }

    @Test
    fun versionOneDatabaseMigratesAsTheMigrationsSay() {
        // The parent directory is created first, since openOrCreateDatabase needs it to exist.
        val file = app.getDatabasePath("stsa_supervisor.db").apply { parentFile!!.mkdirs() }
        // An empty database marked as version 1 is the starting point for the upgrade.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 1 }

        // The migrations run in order as the database is opened at the current version.
        val helper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app)
            .name(file.name).callback(object : SupportSQLiteOpenHelper.Callback(AppDb.DB_VERSION) {
                // The file already exists, so onCreate has nothing to do.
                override fun onCreate(db: SupportSQLiteDatabase) = Unit
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                    AppDb.migrations(app).filter { it.startVersion >= oldVersion }.forEach { it.migrate(db) }
            }).build())
        val db = helper.writableDatabase
        assertEquals(AppDb.DB_VERSION, db.version)
        // Reads the table names from sqlite_master into a set.
        val tables = db.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        assertTrue(tables.containsAll(listOf("VehicleTagEntity", "JobEntity", "JobStatusEntity", "HistoryEventEntity",
            "PendingFormEntity", "UserEntity", "JobTypeEntity", "Product")))
        // Version 5 gave the statuses their job types and user groups, empty for existing rows.
        db.execSQL("INSERT INTO JobStatusEntity (id, name, color, workflowRole, `index`) VALUES (1, 'Open', '#fff', 0, 0)")
        // The columns were left out of the insert, so their empty-string defaults are what the
        // query returns.
        db.query("SELECT jobTypeIds, userGroupIds FROM JobStatusEntity").use {
            assertTrue(it.moveToFirst()); assertEquals("", it.getString(0)); assertEquals("", it.getString(1)) }
        // Closing the helper releases the database file.
        helper.close()
    }
}
