/*
 * Database access contract using Android ContentValues and Cursor types: queries, raw SQL, replace
 * and update helpers, compiled statements, and transactions driven through beginTransaction,
 * setTransactionSuccessful and endTransaction.
 */
package cn.dradeno.db.api;

import android.content.ContentValues;
import android.database.Cursor;

public interface DbHelper {

    int getVersion();

    DbStatement compileStatement(String sql);

    Cursor rawQuery(String sql, String[] selectionArgs);

    void execSQL(String sql);

    void execSQLWithArgs(String sql, Object[] args);

    long replace(String table, String nullColumnHack,
                 ContentValues initialValues);

    long replaceOrThrow(String table, String nullColumnHack,
                        ContentValues initialValues);

    long update(String table, ContentValues values,
                String whereClause, String[] whereArgs);

    void beginTransaction();

    void endTransaction();

    boolean isClosed();

    void setAutoCommit(boolean value);

    void setTransactionSuccessful();
}
