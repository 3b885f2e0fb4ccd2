/*
 * Wraps a compiled Android SQLiteStatement as a DbStatement, forwarding each call unchanged. Bind
 * indexes start at 1; bindings stay until clearBindings, and close releases the compiled
 * statement.
 */
package cn.dradeno.db.sqlite;

import android.database.sqlite.SQLiteStatement;

import cn.dradeno.db.api.DbStatement;

public class SqliteStatement implements DbStatement {

    private final SQLiteStatement statement;

    public SqliteStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public void clearBindings() {
        statement.clearBindings();
    }

    @Override
    public void close() {
        statement.close();
    }
}
