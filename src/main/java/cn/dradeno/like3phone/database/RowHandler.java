package cn.dradeno.like3phone.database;

import android.database.Cursor;

/**
 * Handles the rows of a query that DbTool.rawQuery runs, one at a time; returning true stops the
 * reading, false goes on to the next row.
 */
public interface RowHandler {

    boolean matches(Cursor cursor);
}
