/*
 * Runs a block in a transaction that commits only when the block finishes without throwing.
 */
package info.obvobex.lib.pois.utils

import androidx.sqlite.db.SupportSQLiteDatabase

internal fun SupportSQLiteDatabase.transaction(block: SupportSQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        block(this)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
