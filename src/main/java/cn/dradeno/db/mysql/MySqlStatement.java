/*
 * Implements DbStatement on a JDBC PreparedStatement, converting each SQLException into
 * DbException; the statement is used as given and released only through close().
 */
package cn.dradeno.db.mysql;

import cn.dradeno.db.api.DbException;
import cn.dradeno.db.api.DbStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class MySqlStatement implements DbStatement {

    private final PreparedStatement statement;

    public MySqlStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        try {
            // Returns the affected row count from executeUpdate, not a generated key.
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLStatement.executeInsert(), SQL: "
                    + this.toString(), e);
        }
    }

    @Override
    public void bindNull(int index) {
        try {
            // Indexes are JDBC parameter positions starting at 1; the parameter is bound as SQL
            // NULL with type Types.NULL.
            statement.setNull(index, Types.NULL);
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLStatement.bindNull()", e);
        }
    }

    @Override
    public void bindString(int index, String value) {
        try {
            statement.setString(index, value);
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLStatement.bindString()", e);
        }
    }

    @Override
    public void clearBindings() {
        try {
            statement.clearParameters();
        } catch (SQLException e) {
            throw new DbException("raised exception in DBMySQLStatement.clearBindings()", e);
        }
    }

    @Override
    public String toString() {
        // Uses the driver's own toString, which executeInsert puts into its error message.
        return statement.toString();
    }

    @Override
    public void close() {
        try {
            // Checks isClosed first and ignores SQLException, so calling close more than once
            // raises nothing.
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }
        } catch (SQLException e) {

        }
    }
}
