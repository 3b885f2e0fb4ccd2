/*
 * Adapts MySqlClient to the DbHelper interface: each method forwards to the client, and the two
 * client calls that throw checked SQLException, setAutoCommit and endTransaction, have it wrapped
 * in DbException. Compiled statements are returned wrapped in MySqlStatement.
 */
package cn.dradeno.db.mysql;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dradeno.db.api.DbException;
import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.api.DbStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MySqlHelper implements DbHelper {

    private final MySqlClient client;

    public MySqlHelper(MySqlClient client) {
        this.client = client;
    }

    @Override
    public int getVersion() {
        // Returns the fixed number 2, not a value read from the database.
        return 2;
    }

    @Override
    public void setAutoCommit(boolean value) {
        try {
            client.setAutoCommit(value);
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLHelper.setAutoCommit(" + value + ")", e);
        }
    }

    @Override
    public boolean isClosed() {
        return client.isClosed();
    }

    @Override
    public void beginTransaction() {
        // Only raises the client's depth counter; nothing reaches the server until endTransaction
        // commits or rolls back.
        client.beginTransaction();
    }

    @Override
    public void endTransaction() {
        try {
            client.endTransaction();
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLHelper.endTransaction()", e);
        }
    }

    @Override
    public void setTransactionSuccessful() {
        client.setTransactionSuccessful();
    }

    @Override
    public DbStatement compileStatement(String sql) {
        PreparedStatement statement = client.compileStatement(sql);
        // A null statement from the client is passed on as null; failures have already been thrown
        // as DbException by the client.
        return statement != null ? new MySqlStatement(statement) : null;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return client.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        client.execSQL(sql);
    }

    @Override
    public void execSQLWithArgs(String sql, Object[] args) {
        client.execSQLWithArgs(sql, args);
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues values) {
        return client.replace(table, nullColumnHack, values);
    }

    @Override
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Same call as replace: the client already throws DbException on failure, so both methods
        // behave alike.
        return client.replace(table, nullColumnHack, values);
    }

    @Override
    public long update(String table, ContentValues values,
                       String whereClause, String[] whereArgs) {
        return client.update(table, values, whereClause, whereArgs);
    }
}
