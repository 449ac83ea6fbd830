/*
 * Builds and hands out one shared Room database for the app, holding the thirteen entity classes
 * listed in the @Database annotation. getInstance creates it on first use and passes it the
 * migration chain from migrations(), so an older database file is upgraded step by step up to
 * DB_VERSION and not recreated. Most migrations guard their statements with IF NOT EXISTS or a
 * caught exception, so a step that meets a table or column that already exists logs and carries
 * on. Callers reach the tables only through the abstract DAO getters, which Room implements.
 */
package info.obvobex.startrackwebservices.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import info.obvobex.formslib.data.ComposedPictureResponse

/**
 * After any migration Room checks that the schema on disk matches these entities, so each table
 * added to this list needs a matching CREATE in a new migration and a higher DB_VERSION.
 */
@Database(
    entities = [
        CompletedForm::class,
        Form::class,
        ComposedPictureResponse::class,
        VehicleTagEntity::class,
        ProductEntity::class,
        JobEntity::class,
        PoiGroup::class,
        Poi::class,
        JobStatusEntity::class,
        HistoryEventEntity::class,
        PendingFormEntity::class,
        UserEntity::class,
        JobTypeEntity::class
    ],
    version = AppDb.DB_VERSION
)
/**
 * Converters declared at database level apply to every entity and DAO of this database.
 */
@TypeConverters(Converters::class)
abstract class AppDb : RoomDatabase() {
    companion object {

        /**
         * Raising this number needs a Migration that ends at the new value in migrations(); no
         * destructive fallback is configured, so with no path from the stored version Room refuses
         * to open the file.
         */
        const val DB_VERSION = 7
        private val initLock = true
        /**
         * Cached singleton, filled by getInstance on its first call and returned on every later
         * one.
         */
        private var instance : info.obvobex.startrackwebservices.db.AppDb? = null
        /**
         * Name of the SQLite file Room opens in the app's database directory; changing it would
         * start a new, empty database and leave the old one unmigrated.
         */
        private const val DATABASE_NAME = "stsa_supervisor.db"

        /**
         * Version 2 only adds the vehicle tag table; IF NOT EXISTS makes the statement do nothing
         * when the table is already there.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `VehicleTagEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `vehicleCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Each table of version 3 is created in its own try block, so an error on one is logged
         * and the remaining tables are still created; since the errors are caught, Room still
         * counts the migration as done.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobEntity` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER, `clientId` INTEGER NOT NULL, `creationDateTime` INTEGER, `objective` TEXT NOT NULL, `description` TEXT, `createdBy` INTEGER NOT NULL, `status` INTEGER NOT NULL, `assignedUserIds` TEXT, `startDay` TEXT, `startDateTime` INTEGER, `endDateTime` INTEGER, `poiId` INTEGER, `localPoiId` INTEGER, `address` TEXT, `contactName` TEXT, `contactEmail` TEXT, `phoneNumber` TEXT, `formIds` TEXT, `closedDateTime` INTEGER, `lastStatusChangeDate` INTEGER, `latestLocation` TEXT, `pendingUpdate` INTEGER NOT NULL, `historyEventId` INTEGER NOT NULL, `jobTypeId` INTEGER, `customFields` TEXT, `recurrenceFrequency` INTEGER, `recurrenceInterval` INTEGER, `recurrenceEndDate` INTEGER, `recurrenceExceptions` TEXT)")
                    // Unique index on the server id, so two rows with the same non-null id cannot
                    // coexist, while SQLite still lets several rows hold NULL in it.
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_JobEntity_id` ON `JobEntity` (`id`)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobEntity or index error: ${e.message}")
                }

                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobStatusEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `workflowRole` INTEGER NOT NULL, `index` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobStatusEntity error: ${e.message}")
                }

                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `HistoryEventEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `title` TEXT NOT NULL, `status` INTEGER NOT NULL, `extras` TEXT)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. HistoryEventEntity error: ${e.message}")
                }

                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `PendingFormEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `responseId` INTEGER NOT NULL, `formId` INTEGER NOT NULL, `formTitle` TEXT NOT NULL, `currentPage` INTEGER NOT NULL, `responses` TEXT NOT NULL, `localJobId` INTEGER, `customEventGUID` TEXT, `timestamp` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `readyToSend` INTEGER NOT NULL)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. PendingFormEntity error: ${e.message}")
                }

                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `UserEntity` (`id` INTEGER NOT NULL, `name` TEXT, `username` TEXT, `email` TEXT, `pictureUrl` TEXT, `phone` TEXT, `mobile` TEXT, `groupIds` TEXT, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. UserEntity error: ${e.message}")
                }

                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobTypeEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobTypeEntity error: ${e.message}")
                }
            }
        }

        /**
         * Version 4 needs no schema change, but Room needs this step in the chain so databases at
         * version 3 can reach later versions.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nothing to migrate
            }
        }

        /**
         * Both columns share one try block, so if the first ALTER fails the second is not
         * attempted; existing rows get an empty string in both new columns.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE `JobStatusEntity` ADD COLUMN jobTypeIds TEXT DEFAULT ''")
                    database.execSQL("ALTER TABLE `JobStatusEntity` ADD COLUMN userGroupIds TEXT DEFAULT ''")
                } catch (e: SQLException) {
                    Log.wtf("userGroupIds jobTypeIds column skipped. Most likely column already exist.", e)
                }
            }
        }

        /**
         * Adds the nullable items column to jobs; existing rows read NULL there.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE `JobEntity` ADD COLUMN items TEXT DEFAULT NULL")
                } catch (e: SQLiteException) {
                    Log.wtf("JobEntity.items table skipped. Most likely column already exist.", e)
                }
            }
        }

        /**
         * IF NOT EXISTS already covers a table that is present; the catch logs any other SQLite
         * error and lets the upgrade finish.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Product` (`id` INTEGER NOT NULL, `code` TEXT, `name` TEXT, `catalogId` INTEGER NOT NULL, `catalogName` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `price` TEXT NOT NULL, `description` TEXT, `pictureUrl` TEXT, `creationDatetimeIso` TEXT NOT NULL, `deactivated` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLiteException) {
                    Log.wtf("Product table skipped. Most likely column already exist.", e)
                }
            }
        }

        /**
         * Room picks steps from this array by their start and end versions: a database at version
         * 4, for example, runs 4→5, 5→6 and 6→7 before it opens at version 7.
         */
        internal fun migrations(context: Context) =
            arrayOf(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7
            )

        /**
         * Uses the application context so the long-lived database does not keep a short-lived
         * context such as an Activity alive.
         */
        fun getInstance(context: Context): info.obvobex.startrackwebservices.db.AppDb =
            instance ?: synchronized(initLock) {
                // Checked again inside the lock, so a caller that waited while another thread
                // built the database returns that instance instead of building a second one.
                instance ?: (Room
                    .databaseBuilder(
                        context.applicationContext,
                        info.obvobex.startrackwebservices.db.AppDb::class.java,
                        DATABASE_NAME
                    )
                    .addMigrations(*migrations(context))
                    .build() as info.obvobex.startrackwebservices.db.AppDb).also {
                    // Stored before returning so later calls take the fast path and skip the lock.
                    instance = it
                }
            }
    }

    /**
     * Room generates the body of each DAO getter; the SQL lives on the DAO interfaces.
     */
    abstract fun completedFormDao(): CompletedFormDao
    abstract fun formDao(): FormDao
    abstract fun composedPictureResponseDao(): ComposedPictureResponseDao
    abstract fun vehicleTagsDao(): VehicleTagsDao
    abstract fun productsDao(): ProductsDao
    abstract fun jobsDao(): JobsDao
    abstract fun poiGroupDao(): PoiGroupDao
    abstract fun jobStatusesDao(): JobStatusesDao
    abstract fun historyEventDao(): HistoryEventDao
    abstract fun pendingFormDao(): PendingFormDao
    abstract fun usersDao(): UsersDao
    abstract fun jobTypeDao(): JobTypeDao
    abstract fun poiDao(): PoiDao

}
