/*
 * Stores CompletedForm records in a SQLite table through Room and reads them back. Inserts and
 * deletes go through entity adapters that bind a form's fields to statement positions. The update
 * and bulk-delete statements are kept as shared prepared statements, which each method acquires,
 * binds and releases around its own transaction. Reads build each CompletedForm by looking up the
 * column indexes once per cursor and converting SQL NULL to Java null for every nullable column.
 * The queries return either the oldest form by timestamp, a row count, all rows, the row with a
 * given dbId, or the rows linked to a local job id.
 */
package info.obvobex.startrackwebservices.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CompletedFormDao_Impl implements CompletedFormDao {
  // Every method runs its statements and transactions on this database, so all of them share its
  // connection and locking.
  private final RoomDatabase __db;

  // Binds all twelve columns of a form for the upsert statement below; its insertAndReturnId gives
  // the rowid of the written row.
  private final EntityInsertionAdapter<CompletedForm> __insertionAdapterOfCompletedForm;

  // Deletes by dbId alone, so the other fields of the form passed in play no part in which row
  // goes.
  private final EntityDeletionOrUpdateAdapter<CompletedForm> __deletionAdapterOfCompletedForm;

  // A shared statement is compiled when first acquired and then reused, so each acquire must be
  // paired with a release before another caller can use the same compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteWithoutJobByType;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalJobIdAndEventIdOfForm;

  private final SharedSQLiteStatement __preparedStmtOfUpdateJobIdOfFormsByLocalJobId;

  public CompletedFormDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insertion SQL and the bind positions below must list the columns in the same order;
    // adding a column to CompletedForm means changing both.
    this.__insertionAdapterOfCompletedForm = new EntityInsertionAdapter<CompletedForm>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a dbId of 0 into NULL, so a new form built with dbId 0 is stored with a key
        // chosen by the database instead of 0; with OR REPLACE, a row that conflicts on a unique
        // key is overwritten rather than making the insert fail.
        return "INSERT OR REPLACE INTO `CompletedForm` (`dbId`,`type`,`vehicleId`,`historyEventId`,`jobId`,`localJobId`,`poiServerId`,`poiLocalId`,`id`,`name`,`timestamp`,`jsonResponses`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompletedForm value) {
        // Position 1 receives dbId, which is then filtered by nullif in the SQL; for example, dbId
        // 0 binds 0 and is stored as NULL before the key is assigned.
        stmt.bindLong(1, value.getDbId());
        stmt.bindLong(2, value.getType());
        // Each nullable Long or String field is bound with bindNull when absent, because a boxed
        // null cannot be passed to bindLong or bindString.
        if (value.getVehicleId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getVehicleId());
        }
        if (value.getHistoryEventId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getHistoryEventId());
        }
        if (value.getJobId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getJobId());
        }
        if (value.getLocalJobId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getLocalJobId());
        }
        if (value.getPoiServerId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getPoiServerId());
        }
        if (value.getPoiLocalId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getPoiLocalId());
        }
        // id and timestamp come from primitive getters, so they are bound directly without a null
        // check.
        stmt.bindLong(9, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
        stmt.bindLong(11, value.getTimestamp());
        if (value.getJsonResponses() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getJsonResponses());
        }
      }
    };
    this.__deletionAdapterOfCompletedForm = new EntityDeletionOrUpdateAdapter<CompletedForm>(__db) {
      @Override
      public String createQuery() {
        // Removes at most one row; if no row has the given dbId, nothing changes and no error is
        // raised.
        return "DELETE FROM `CompletedForm` WHERE `dbId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompletedForm value) {
        stmt.bindLong(1, value.getDbId());
      }
    };
    this.__preparedStmtOfDeleteWithoutJobByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only forms of the given type that have no local job are deleted; forms already linked to
        // a local job are kept even when their type matches.
        final String _query = "DELETE FROM CompletedForm WHERE type = ? AND localJobId IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocalJobIdAndEventIdOfForm = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The column values come before the key in this SQL, so the bind order in the method does
        // not follow its parameter order.
        final String _query = "UPDATE CompletedForm SET localJobId = ?, historyEventId = ? WHERE dbId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateJobIdOfFormsByLocalJobId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates every form linked to the given local job in one statement; rows whose localJobId
        // is NULL never match, since NULL = ? is not true in SQL.
        final String _query = "UPDATE CompletedForm SET jobId = ? WHERE localJobId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CompletedForm completedForm) {
    // Throws if called from inside a suspending Room transaction, where this blocking call could
    // deadlock.
    __db.assertNotSuspendingTransaction();
    // The write runs in its own transaction; if binding or executing throws,
    // setTransactionSuccessful is skipped and endTransaction in finally rolls the change back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCompletedForm.insertAndReturnId(completedForm);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final CompletedForm completedForm) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the form's dbId into the delete statement and executes it within the surrounding
      // transaction.
      __deletionAdapterOfCompletedForm.handle(completedForm);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteWithoutJobByType(final int type) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction opens; the statement is held by this call until the
    // release in finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithoutJobByType.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, so callers cannot tell whether any form was removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs after endTransaction and also on failure, so the shared statement always goes
      // back for reuse.
      __preparedStmtOfDeleteWithoutJobByType.release(_stmt);
    }
  }

  @Override
  public void updateLocalJobIdAndEventIdOfForm(final long id, final long localJobId,
      final long eventId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocalJobIdAndEventIdOfForm.acquire();
    int _argIndex = 1;
    // localJobId goes to position 1 and eventId to position 2, matching the SET clause; for
    // example, a call with (5, 12, 40) sets localJobId 12 and historyEventId 40 on the row whose
    // dbId is 5.
    _stmt.bindLong(_argIndex, localJobId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, eventId);
    _argIndex = 3;
    // id is bound last because the WHERE clause holds the third placeholder; if no row has that
    // dbId, the update changes nothing.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocalJobIdAndEventIdOfForm.release(_stmt);
    }
  }

  @Override
  public void updateJobIdOfFormsByLocalJobId(final long localJobId, final Long jobId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJobIdOfFormsByLocalJobId.acquire();
    int _argIndex = 1;
    // A null jobId is bound as SQL NULL, so the column is cleared rather than set to 0.
    if (jobId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, jobId);
    }
    _argIndex = 2;
    // The local job id fills the WHERE placeholder at position 2.
    _stmt.bindLong(_argIndex, localJobId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateJobIdOfFormsByLocalJobId.release(_stmt);
    }
  }

  @Override
  public CompletedForm next() {
    final String _sql = "SELECT * FROM CompletedForm ORDER BY timestamp ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column indexes are looked up by name once, and each lookup throws if the query result
      // lacks that column.
      final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "dbId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfHistoryEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyEventId");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfPoiServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiServerId");
      final int _cursorIndexOfPoiLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiLocalId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfJsonResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonResponses");
      final CompletedForm _result;
      // LIMIT 1 leaves at most one row, so only the first row is read and moveToFirst failing
      // means no forms exist.
      if(_cursor.moveToFirst()) {
        final long _tmpDbId;
        _tmpDbId = _cursor.getLong(_cursorIndexOfDbId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpVehicleId;
        // Nullable columns are checked with isNull first, because getLong returns 0 for a NULL
        // cell and would turn a missing id into 0.
        if (_cursor.isNull(_cursorIndexOfVehicleId)) {
          _tmpVehicleId = null;
        } else {
          _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
        }
        final Long _tmpHistoryEventId;
        if (_cursor.isNull(_cursorIndexOfHistoryEventId)) {
          _tmpHistoryEventId = null;
        } else {
          _tmpHistoryEventId = _cursor.getLong(_cursorIndexOfHistoryEventId);
        }
        final Long _tmpJobId;
        if (_cursor.isNull(_cursorIndexOfJobId)) {
          _tmpJobId = null;
        } else {
          _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final Long _tmpPoiServerId;
        if (_cursor.isNull(_cursorIndexOfPoiServerId)) {
          _tmpPoiServerId = null;
        } else {
          _tmpPoiServerId = _cursor.getLong(_cursorIndexOfPoiServerId);
        }
        final Long _tmpPoiLocalId;
        if (_cursor.isNull(_cursorIndexOfPoiLocalId)) {
          _tmpPoiLocalId = null;
        } else {
          _tmpPoiLocalId = _cursor.getLong(_cursorIndexOfPoiLocalId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpJsonResponses;
        if (_cursor.isNull(_cursorIndexOfJsonResponses)) {
          _tmpJsonResponses = null;
        } else {
          _tmpJsonResponses = _cursor.getString(_cursorIndexOfJsonResponses);
        }
        // The CompletedForm constructor takes its arguments in a different order from the table
        // columns (dbId, id, name, timestamp, jsonResponses, then type and the nullable ids), so a
        // reordering here would silently swap fields.
        _result = new CompletedForm(_tmpDbId,_tmpId,_tmpName,_tmpTimestamp,_tmpJsonResponses,_tmpType,_tmpVehicleId,_tmpHistoryEventId,_tmpJobId,_tmpLocalJobId,_tmpPoiServerId,_tmpPoiLocalId);
      } else {
        // An empty table gives null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM CompletedForm";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CompletedForm> all() {
    final String _sql = "SELECT * FROM CompletedForm ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "dbId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfHistoryEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyEventId");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfPoiServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiServerId");
      final int _cursorIndexOfPoiLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiLocalId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfJsonResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonResponses");
      // The list is presized to the cursor's row count, so filling it needs no resizing.
      final List<CompletedForm> _result = new ArrayList<CompletedForm>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row once and does not run
      // at all for an empty result.
      while(_cursor.moveToNext()) {
        final CompletedForm _item;
        final long _tmpDbId;
        _tmpDbId = _cursor.getLong(_cursorIndexOfDbId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpVehicleId;
        if (_cursor.isNull(_cursorIndexOfVehicleId)) {
          _tmpVehicleId = null;
        } else {
          _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
        }
        final Long _tmpHistoryEventId;
        if (_cursor.isNull(_cursorIndexOfHistoryEventId)) {
          _tmpHistoryEventId = null;
        } else {
          _tmpHistoryEventId = _cursor.getLong(_cursorIndexOfHistoryEventId);
        }
        final Long _tmpJobId;
        if (_cursor.isNull(_cursorIndexOfJobId)) {
          _tmpJobId = null;
        } else {
          _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final Long _tmpPoiServerId;
        if (_cursor.isNull(_cursorIndexOfPoiServerId)) {
          _tmpPoiServerId = null;
        } else {
          _tmpPoiServerId = _cursor.getLong(_cursorIndexOfPoiServerId);
        }
        final Long _tmpPoiLocalId;
        if (_cursor.isNull(_cursorIndexOfPoiLocalId)) {
          _tmpPoiLocalId = null;
        } else {
          _tmpPoiLocalId = _cursor.getLong(_cursorIndexOfPoiLocalId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpJsonResponses;
        if (_cursor.isNull(_cursorIndexOfJsonResponses)) {
          _tmpJsonResponses = null;
        } else {
          _tmpJsonResponses = _cursor.getString(_cursorIndexOfJsonResponses);
        }
        // Uses the same constructor argument order as the single-row reads, so the per-row mapping
        // must change together with them.
        _item = new CompletedForm(_tmpDbId,_tmpId,_tmpName,_tmpTimestamp,_tmpJsonResponses,_tmpType,_tmpVehicleId,_tmpHistoryEventId,_tmpJobId,_tmpLocalJobId,_tmpPoiServerId,_tmpPoiLocalId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CompletedForm getByDatabaseId(final long dbId) {
    final String _sql = "SELECT * FROM CompletedForm WHERE dbId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The key is bound as the single placeholder of a pooled query, which is released in finally
    // after the cursor is closed.
    _statement.bindLong(_argIndex, dbId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "dbId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfHistoryEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyEventId");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfPoiServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiServerId");
      final int _cursorIndexOfPoiLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiLocalId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfJsonResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonResponses");
      final CompletedForm _result;
      // dbId is matched with equality, so at most the first matching row is turned into a form and
      // any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final long _tmpDbId;
        _tmpDbId = _cursor.getLong(_cursorIndexOfDbId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpVehicleId;
        if (_cursor.isNull(_cursorIndexOfVehicleId)) {
          _tmpVehicleId = null;
        } else {
          _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
        }
        final Long _tmpHistoryEventId;
        if (_cursor.isNull(_cursorIndexOfHistoryEventId)) {
          _tmpHistoryEventId = null;
        } else {
          _tmpHistoryEventId = _cursor.getLong(_cursorIndexOfHistoryEventId);
        }
        final Long _tmpJobId;
        if (_cursor.isNull(_cursorIndexOfJobId)) {
          _tmpJobId = null;
        } else {
          _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final Long _tmpPoiServerId;
        if (_cursor.isNull(_cursorIndexOfPoiServerId)) {
          _tmpPoiServerId = null;
        } else {
          _tmpPoiServerId = _cursor.getLong(_cursorIndexOfPoiServerId);
        }
        final Long _tmpPoiLocalId;
        if (_cursor.isNull(_cursorIndexOfPoiLocalId)) {
          _tmpPoiLocalId = null;
        } else {
          _tmpPoiLocalId = _cursor.getLong(_cursorIndexOfPoiLocalId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpJsonResponses;
        if (_cursor.isNull(_cursorIndexOfJsonResponses)) {
          _tmpJsonResponses = null;
        } else {
          _tmpJsonResponses = _cursor.getString(_cursorIndexOfJsonResponses);
        }
        _result = new CompletedForm(_tmpDbId,_tmpId,_tmpName,_tmpTimestamp,_tmpJsonResponses,_tmpType,_tmpVehicleId,_tmpHistoryEventId,_tmpJobId,_tmpLocalJobId,_tmpPoiServerId,_tmpPoiLocalId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CompletedForm> getByLocalJobId(final long localJobId) {
    // Rows with a NULL localJobId can never match, so forms without a local job are never returned
    // here.
    final String _sql = "SELECT * FROM CompletedForm WHERE localJobId IS NOT NULL AND localJobId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localJobId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "dbId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfHistoryEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyEventId");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "jobId");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfPoiServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiServerId");
      final int _cursorIndexOfPoiLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "poiLocalId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfJsonResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonResponses");
      // Each row is mapped with the same null checks as the other reads before being added to the
      // list.
      final List<CompletedForm> _result = new ArrayList<CompletedForm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CompletedForm _item;
        final long _tmpDbId;
        _tmpDbId = _cursor.getLong(_cursorIndexOfDbId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Long _tmpVehicleId;
        if (_cursor.isNull(_cursorIndexOfVehicleId)) {
          _tmpVehicleId = null;
        } else {
          _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
        }
        final Long _tmpHistoryEventId;
        if (_cursor.isNull(_cursorIndexOfHistoryEventId)) {
          _tmpHistoryEventId = null;
        } else {
          _tmpHistoryEventId = _cursor.getLong(_cursorIndexOfHistoryEventId);
        }
        final Long _tmpJobId;
        if (_cursor.isNull(_cursorIndexOfJobId)) {
          _tmpJobId = null;
        } else {
          _tmpJobId = _cursor.getLong(_cursorIndexOfJobId);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final Long _tmpPoiServerId;
        if (_cursor.isNull(_cursorIndexOfPoiServerId)) {
          _tmpPoiServerId = null;
        } else {
          _tmpPoiServerId = _cursor.getLong(_cursorIndexOfPoiServerId);
        }
        final Long _tmpPoiLocalId;
        if (_cursor.isNull(_cursorIndexOfPoiLocalId)) {
          _tmpPoiLocalId = null;
        } else {
          _tmpPoiLocalId = _cursor.getLong(_cursorIndexOfPoiLocalId);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpJsonResponses;
        if (_cursor.isNull(_cursorIndexOfJsonResponses)) {
          _tmpJsonResponses = null;
        } else {
          _tmpJsonResponses = _cursor.getString(_cursorIndexOfJsonResponses);
        }
        _item = new CompletedForm(_tmpDbId,_tmpId,_tmpName,_tmpTimestamp,_tmpJsonResponses,_tmpType,_tmpVehicleId,_tmpHistoryEventId,_tmpJobId,_tmpLocalJobId,_tmpPoiServerId,_tmpPoiLocalId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteNormalWithoutJob() {
    CompletedFormDao.DefaultImpls.deleteNormalWithoutJob(this);
  }

  // Reports that this DAO needs no type converters, since every column maps directly to a long, an
  // int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
