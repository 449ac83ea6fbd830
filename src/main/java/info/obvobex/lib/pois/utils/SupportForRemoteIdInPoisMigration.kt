/*
 * A Room migration that adds a `remoteId` TEXT column to the named POI table when it is missing,
 * then runs the optional extra block on the same database.
 */
package info.obvobex.lib.pois.utils

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds a `remoteId` column to the POI table when it does not have one yet.
 */
internal class SupportForRemoteIdInPoisMigration(
    from: Int,
    to: Int,
    private val poiTableName: String,
    private val block: ((SupportSQLiteDatabase) -> Unit)? = null
) : Migration(from, to) {

    override fun migrate(database: SupportSQLiteDatabase) {
        migratePoiTable(database)
        block?.invoke(database)
    }

    private fun migratePoiTable(database: SupportSQLiteDatabase) {
        // Fetches at most one row only to read the cursor's column names, which are present even
        // when the table has no rows.
        database.query("SELECT * FROM $poiTableName LIMIT 1")?.run {
            if (getColumnIndex("remoteId") == -1) {
                database.execSQL("ALTER TABLE $poiTableName ADD COLUMN `remoteId` TEXT")
            }
            close()
        }
    }

}
