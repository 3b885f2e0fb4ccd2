/*
 * Adapts an Android SQLiteDatabase to the DbHelper interface, passing each call straight to the
 * database and keeping no state of its own. Transactions follow the platform rule:
 * beginTransaction, then setTransactionSuccessful, then endTransaction, which commits only if the
 * success mark was set.
 */
package cn.dradeno.db.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.api.DbStatement;

/**
 * DbHelper over the device's own SQLite database, the replica of the master in DB mode 1.
 */
public class SqliteHelper implements DbHelper {

    private final SQLiteDatabase database;

    public SqliteHelper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    @Override
    public DbStatement compileStatement(String sql) {
        // Each call compiles a new SQLiteStatement; the caller closes the returned wrapper to
        // release it.
        return new SqliteStatement(database.compileStatement(sql));
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public void execSQLWithArgs(String sql, Object[] args) {
        // With no arguments the plain execSQL form runs, so callers may pass null instead of an
        // array.
        if (args == null) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, args);
        }
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        // Returns the new row id, or -1 when the write fails; replaceOrThrow below throws instead.
        return database.replace(table, nullColumnHack, initialValues);
    }

    @Override
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        return database.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    @Override
    public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns how many rows changed.
        return database.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public boolean isClosed() {
        // Reported as the inverse of the platform's isOpen.
        return !database.isOpen();
    }

    /**
     * SQLite commits each statement outside a transaction, so there is nothing to switch.
     */
    @Override
    public void setAutoCommit(boolean value) {
    }

    @Override
    public void setTransactionSuccessful() {
        // Without this call before endTransaction, the work done since beginTransaction is rolled
        // back.
        database.setTransactionSuccessful();
    }
}
