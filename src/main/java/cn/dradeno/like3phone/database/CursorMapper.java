package cn.dradeno.like3phone.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a query that DbTool.rawQuery runs: mapRow is called once per row and keeps
 * what it reads in value (one row) or items (many rows).
 */
public abstract class CursorMapper<T> {

    protected T value;

    protected List<T> items = new ArrayList<>();

    /**
     * DbTool.rawQuery ignores the return value, so results must be kept in value or items.
     */
    public abstract Object mapRow(Cursor cursor);

    public T getValue() {
        return value;
    }

    public List<T> getItems() {
        return items;
    }
}
