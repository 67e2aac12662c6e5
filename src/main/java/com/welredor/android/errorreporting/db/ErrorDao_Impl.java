/*
 * Room data access for the errors table. The constructor prepares one insertion adapter and three
 * reusable write statements, which the write methods acquire, run inside a database transaction
 * and release in a finally block. The two read methods return Flowables that re-run their query
 * each time the errors table is invalidated. The times they store and compare go through
 * DateConverter as long timestamps. Blocking writes first assert that they are not running inside
 * a suspending transaction.
 */
package com.welredor.android.errorreporting.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welredor.android.common.room.converters.DateConverter;
import com.welredor.android.errorreporting.db.model.ErrorEntity;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class ErrorDao_Impl implements ErrorDao {
  /**
   * The database shared by every statement; each write opens and ends its own transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<com.welredor.android.errorreporting.db.model.ErrorEntity>  __insertionAdapterOfErrorEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllErrors;

  private final SharedSQLiteStatement __preparedStmtOfDropErrors;

  private final SharedSQLiteStatement __preparedStmtOfSetReported;

  public ErrorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid. An entity with id
    // 0 gets a generated id, while one with id 5 is stored as 5, and OR ABORT makes a clash with
    // an existing 5 throw.
    this.__insertionAdapterOfErrorEntity = new EntityInsertionAdapter<com.welredor.android.errorreporting.db.model.ErrorEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `errors` (`id`,`time`,`published`,`userId`,`domain`,`url`,`referrer`,`errorMessage`,`stackTrace`,`additionalDetails`,`userAgent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          com.welredor.android.errorreporting.db.model.ErrorEntity value) {
        // Bind positions must follow the column order in createQuery: 1 is id, 2 is time, 3 is
        // published, and 4 to 11 are the string columns.
        stmt.bindLong(1, value.getId());
        // Time is stored as the long produced by DateConverter, the same form that countErrors and
        // dropErrors compare against.
        stmt.bindLong(2, DateConverter.dateToTimestamp(value.getTime()));
        final int _tmp;
        // The boolean is stored as 1 or 0, which the published = 0 and published = 1 statements
        // below depend on.
        _tmp = value.getPublished() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // Each nullable string column binds SQL NULL when the getter returns null and the string
        // otherwise; positions 5 to 11 repeat this pattern.
        if (value.getUserId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserId());
        }
        if (value.getDomain() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDomain());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUrl());
        }
        if (value.getReferrer() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReferrer());
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getErrorMessage());
        }
        if (value.getStackTrace() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStackTrace());
        }
        if (value.getAdditionalDetails() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAdditionalDetails());
        }
        if (value.getUserAgent() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserAgent());
        }
      }
    };
    // Shared statements are compiled once and reused through acquire and release, so every caller
    // must release what it acquires.
    this.__preparedStmtOfDeleteAllErrors = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n        DELETE FROM errors\n    ";
        return _query;
      }
    };
    this.__preparedStmtOfDropErrors = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes rows strictly earlier than the bound timestamp. With a cutoff of 1000, a row at
        // 999 is removed and a row at 1000 is kept, so it never overlaps the inclusive count in
        // countErrors.
        final String _query = "\n        DELETE FROM errors\n        WHERE id IN ( SELECT id\n                      FROM errors\n                      WHERE time < ?)\n    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetReported = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets a single row's flag by id; an id with no row updates nothing and raises no error.
        final String _query = "\n        UPDATE errors SET published = 1\n        WHERE id = ?\n        ";
        return _query;
      }
    };
  }

  @Override
  public Flowable<Integer> countErrors(final Date since) {
    // The comparison is inclusive: rows whose time equals since are counted.
    final String _sql = "\n        SELECT count(*) FROM errors\n        WHERE time >= ?\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, DateConverter.dateToTimestamp(since));
    // The false flag runs the callable outside a transaction. The callable is re-run each time
    // Room reports a change to errors, reusing the same bound statement.
    return RxRoom.createFlowable(__db, false, new String[]{"errors"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) without GROUP BY yields one row, so the null results apply only if no row or
          // a NULL value comes back.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void deleteAllErrors() {
    // Room's check that this blocking write is not called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllErrors.acquire();
    // setTransactionSuccessful is reached only if the delete succeeds; a throw ends the
    // transaction without it and rolls back. The finally block still returns the statement.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllErrors.release(_stmt);
    }
  }

  @Override
  public void dropErrors(final Date before) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDropErrors.acquire();
    int _argIndex = 1;
    // The cutoff is bound before the transaction opens; the statement is released in the finally
    // block whatever the outcome.
    _stmt.bindLong(_argIndex, DateConverter.dateToTimestamp(before));
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDropErrors.release(_stmt);
    }
  }

  @Override
  public long reportError(final com.welredor.android.errorreporting.db.model.ErrorEntity error) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row, which is the generated one when the entity's id was
      // 0. An OR ABORT conflict throws before setTransactionSuccessful, so the insert rolls back.
      long _result = __insertionAdapterOfErrorEntity.insertAndReturnId(error);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setReported(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetReported.acquire();
    int _argIndex = 1;
    // Binds the row id as the only parameter of the UPDATE.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetReported.release(_stmt);
    }
  }

  @Override
  public Flowable<List<com.welredor.android.errorreporting.db.model.ErrorEntity>> unpublishedErrors(
      ) {
    final String _sql = "\n        SELECT * FROM errors\n        WHERE published = 0\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The true flag matches the explicit begin and end transaction inside call().
    return RxRoom.createFlowable(__db, true, new String[]{"errors"}, new Callable<List<com.welredor.android.errorreporting.db.model.ErrorEntity>>() {
      @Override
      public List<com.welredor.android.errorreporting.db.model.ErrorEntity> call(
          ) throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // Column indexes are looked up by name once, before the loop; a missing column throws
            // instead of reading the wrong position.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfReferrer = CursorUtil.getColumnIndexOrThrow(_cursor, "referrer");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
            final int _cursorIndexOfStackTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "stackTrace");
            final int _cursorIndexOfAdditionalDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails");
            final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgent");
            // Sized to the cursor's row count so the list does not grow while rows are added.
            final List<com.welredor.android.errorreporting.db.model.ErrorEntity> _result = new ArrayList<com.welredor.android.errorreporting.db.model.ErrorEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final com.welredor.android.errorreporting.db.model.ErrorEntity _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final Date _tmpTime;
              final long _tmp;
              _tmp = _cursor.getLong(_cursorIndexOfTime);
              _tmpTime = DateConverter.fromTimestamp(_tmp);
              final boolean _tmpPublished;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfPublished);
              // Any nonzero value reads as published, mirroring the 1 or 0 written by bind.
              _tmpPublished = _tmp_1 != 0;
              final String _tmpUserId;
              // A NULL column reads back as null, so the nullable fields round-trip unchanged.
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              final String _tmpDomain;
              _tmpDomain = _cursor.getString(_cursorIndexOfDomain);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              final String _tmpReferrer;
              _tmpReferrer = _cursor.getString(_cursorIndexOfReferrer);
              final String _tmpErrorMessage;
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
              final String _tmpStackTrace;
              _tmpStackTrace = _cursor.getString(_cursorIndexOfStackTrace);
              final String _tmpAdditionalDetails;
              _tmpAdditionalDetails = _cursor.getString(_cursorIndexOfAdditionalDetails);
              final String _tmpUserAgent;
              _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
              _item = new com.welredor.android.errorreporting.db.model.ErrorEntity(_tmpId,_tmpTime,_tmpPublished,_tmpUserId,_tmpDomain,_tmpUrl,_tmpReferrer,_tmpErrorMessage,_tmpStackTrace,_tmpAdditionalDetails,_tmpUserAgent);
              _result.add(_item);
            }
            // Nothing is written here, so marking the transaction successful commits no changes
            // and only lets it end normally.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
