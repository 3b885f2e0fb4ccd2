/*
 * Copies a JDBC result set into memory so it can be read through Android's Cursor interface. The
 * constructor reads the column labels and every row up front, mapping JDBC's 1-based columns onto
 * the Cursor's 0-based ones. The getters then read the copied row at the cursor's current position
 * and convert values between types. The ResultSet and statement stay open until close(), which
 * also runs if reading fails.
 */
package cn.dradeno.db.mysql;

import android.database.AbstractCursor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.dradeno.db.api.DbException;

/**
 * A Cursor over the rows of a MySQL ResultSet. The rows are read when the cursor is made, so it
 * knows its count and can move both ways; close() closes the ResultSet and its statement.
 */
public class MySqlCursor extends AbstractCursor {

    /**
     * Closed by close(), both on the normal path and when the constructor fails while reading.
     */
    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final String[] columnNames;
    /**
     * One array per row, each as long as columnNames; AbstractCursor's position indexes this list.
     */
    private final List<Object[]> rows = new ArrayList<>();

    public MySqlCursor(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
        // Both fields are set before this block, so the close() in the catch can reach them.
        try {
            ResultSetMetaData meta = resultSet.getMetaData();
            int count = meta.getColumnCount();
            columnNames = new String[count];
            for (int i = 0; i < count; i++) {
                columnNames[i] = meta.getColumnLabel(i + 1);
            }
            while (resultSet.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            // Closes the result set and statement before the error leaves, because the caller
            // never gets a cursor to close.
            close();
            throw new DbException("raised exception in MySqlCursor()", e);
        }
    }

    private Object value(int column) {
        // The cursor must be moved onto a row first: before the first move the position is -1 and
        // the list lookup throws.
        return rows.get(getPosition())[column];
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        Object v = value(column);
        if (v == null) {
            return null;
        }
        // Binary columns come back as byte arrays and are decoded as UTF-8 text.
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    @Override
    public short getShort(int column) {
        // Narrows by cast, so out-of-range values wrap: 70000 becomes 4464 as a short.
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object v = value(column);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        // Other types go through their text; a decimal string like "12.7" fails the long parse and
        // falls back to getDouble, giving 12.
        try {
            return Long.parseLong(getString(column).trim());
        } catch (NumberFormatException e) {
            return (long) getDouble(column);
        }
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object v = value(column);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        // Text that is not a number yields 0 rather than throwing.
        try {
            return Double.parseDouble(getString(column).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }

    @Override
    public void close() {
        // Marks the cursor closed first; a failure closing the result set is swallowed so the
        // statement is still closed.
        super.close();
        try {
            resultSet.close();
        } catch (SQLException ignored) {
        }
        try {
            statement.close();
        } catch (SQLException ignored) {
        }
    }
}
