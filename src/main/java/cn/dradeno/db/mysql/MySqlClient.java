/*
 * Runs SQL on a MySQL server over one JDBC connection, building UPDATE and REPLACE statements from
 * ContentValues and binding every argument as a prepared-statement parameter. Driver SQLExceptions
 * are rethrown as unchecked DbException carrying the SQL text. Transactions are tracked locally:
 * beginTransaction only counts depth, and endTransaction commits or rolls back according to the
 * success flag, so auto-commit is turned off with setAutoCommit(false) for those to take effect.
 * Per-call statements are closed afterwards, except the query statement passed to MySqlCursor and
 * those returned by compileStatement.
 */
package cn.dradeno.db.mysql;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.dradeno.db.api.DbException;

import com.mysql.jdbc.ConnectionImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class MySqlClient {

    /**
     * Nesting depth of beginTransaction calls; endTransaction does nothing while it is zero.
     */
    private int transactionDepth = 0;
    /**
     * Reset by every beginTransaction and not by endTransaction: after begin, begin,
     * setTransactionSuccessful, end, end, both ends commit because the flag is still true.
     */
    private boolean transactionSuccessful = false;

    private boolean autoCommit = true;

    private final ConnectionImpl connection;

    public MySqlClient(String host, Properties props, String database, boolean readonly) throws SQLException {

        // Connects on port 3306 with the given properties and database, with auto-reconnect on and
        // read-only set from the argument.
        connection = new ConnectionImpl(host, 3306, props, database, null);

        connection.setUseUnicode(true);
        connection.setEncoding("UTF-8");
        connection.setAutoReconnect(true);
        connection.setReadOnly(readonly);
    }

    public boolean isClosed() {
        return connection.isClosed();
    }

    public void setAutoCommit(boolean value) throws SQLException {
        autoCommit = value;
        connection.setAutoCommit(autoCommit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        PreparedStatement statement = null;
        try {
            // On success the statement stays open and goes to MySqlCursor with its result set;
            // only the failure path closes it here.
            statement = connection.prepareStatement(sql);
            bindArgs(statement, selectionArgs);
            ResultSet rs = statement.executeQuery();
            return new MySqlCursor(statement, rs);
        } catch (SQLException e) {
            closeStatement(statement);
            throw new DbException("raised exception in MySqlClient.rawQuery(), SQL: " + sql, e);
        }
    }

    public void beginTransaction() {
        ++transactionDepth;
        transactionSuccessful = false;
    }

    public void endTransaction() throws SQLException {
        if (transactionDepth > 0) {
            if (transactionSuccessful) {
                connection.commit();
            } else {
                connection.rollback();
            }
            --transactionDepth;
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");

        int setValuesSize = values.size();
        // SET values take the first parameter slots and whereArgs follow, matching the ? order in
        // the SQL: values {a=1,b=2}, whereClause "id=?", whereArgs ["7"] give UPDATE t SET a=?,b=?
        // WHERE id=? with args [1,2,"7"].
        int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        Object[] bindArgs = new Object[bindArgsSize];
        int i = 0;
        // Column names and values come from the same keySet pass, so each ? lines up with its
        // value whatever order the set yields.
        for (String colName : values.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            bindArgs[i++] = values.get(colName);
            sql.append("=?");
        }
        if (whereArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        // A null or empty whereClause adds no WHERE, so every row of the table is updated.
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }

        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql.toString());
            bindArgs(statement, bindArgs);
            int result = statement.executeUpdate();
            return result;
        } catch (SQLException e) {
            throw new DbException("raised exception in MySqlClient.update(), SQL: " + sql, e);
        } finally {
            closeStatement(statement);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        StringBuilder sql = new StringBuilder();
        sql.append("REPLACE");
        sql.append(" INTO ");
        sql.append(table);
        sql.append('(');

        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0)
                ? values.size() : 0;
        // With columns this builds REPLACE INTO t(a,b) VALUES (?,?); with null or empty values it
        // writes a single NULL into nullColumnHack, as in REPLACE INTO t(note) VALUES (NULL).
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            for (String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(')');
            sql.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }
        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL");
        }
        sql.append(')');

        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql.toString());
            if (bindArgs != null) {
                bindArgs(statement, bindArgs);
            }
            // The result is the affected row count from executeUpdate, not a row id.
            int result = statement.executeUpdate();
            return result;
        } catch (SQLException e) {
            throw new DbException("raised exception in MySqlClient.replaceOrThrow(), SQL: " + sql, e);
        } finally {
            closeStatement(statement);
        }
    }

    public void execSQL(String sql) {
        execSQLWithArgs(sql, (Object[]) null);
    }

    public void execSQLWithArgs(String sql, Object[] args) {
        PreparedStatement statement = null;
        try {
            // Even without arguments the SQL runs through a prepared statement, closed in finally.
            statement = connection.prepareStatement(sql);
            if (args != null) {
                bindArgs(statement, args);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new DbException("raised exception in MySqlClient.execSQL(), SQL: " + sql, e);
        } finally {
            closeStatement(statement);
        }
    }

    public PreparedStatement compileStatement(String sql) {
        try {
            // The caller owns the returned statement and closes it.
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw new DbException("raised exception in MySqlClient.prepareStatement(), SQL: " + sql, e);
        }
    }

    private void bindArgs(PreparedStatement statement, Object[] bindArgs) throws SQLException {
        final int size = (bindArgs != null) ? bindArgs.length : 0;
        for (int i = 0; i < size; i++) {
            // JDBC parameter indexes start at 1, so array slot i binds to parameter i+1; a null
            // array binds nothing.
            statement.setObject(i + 1, bindArgs[i]);
        }
    }

    private void closeStatement(PreparedStatement statement) {
        try {
            // A close failure is swallowed so it cannot replace the exception already being
            // thrown.
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }
        } catch (SQLException e) {

        }
    }
}
