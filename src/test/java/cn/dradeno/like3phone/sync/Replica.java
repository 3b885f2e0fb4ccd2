package cn.dradeno.like3phone.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * The device's SQLite replica as the start and sync tests see it. The test JVM keeps one device
 * database for every test, so a test that needs the device as a fresh install wipes it here.
 */
public final class Replica {

    private Replica() {
    }

    public static SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * The replica as on a fresh install in a fresh process: none of the master's tables, no
     * schema or sync marks, no DatabaseManager yet. The binding is kept.
     */
    public static void wipe() {
        SQLiteDatabase db = db();
        List<String[]> drops = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table', 'view')"
                + " AND name NOT LIKE 'sqlite_%' AND name NOT IN (?, ?, ?, ?)",
                new String[]{"android_metadata", "like_schema", "table_sync_master_time", "facility_binding"});
        try {
            while (cursor.moveToNext()) {
                // Names are gathered first and dropped only after the cursor closes, so
                // sqlite_master does not change under an open cursor.
                drops.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } finally {
            cursor.close();
        }
        for (String[] drop : drops) {
            // Builds DROP TABLE or DROP VIEW; the name is backquoted in case it is a keyword.
            db.execSQL("DROP " + drop[0].toUpperCase() + " IF EXISTS `" + drop[1] + "`");
        }
        db.delete("like_schema", null, null);
        db.delete("table_sync_master_time", null, null);
        // Cleared so that no DatabaseManager built on the earlier state remains.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
    }

    public static boolean hasTable(String table) {
        return count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table) == 1;
    }

    public static int count(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            // -1 only when there is no row; a COUNT query always returns one, which is why
            // hasTable compares with 1.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The value of the first column of the first row, null without one. */
    public static String value(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The master's change mark the replica last synced this table to, null when never. */
    public static String synced(String table) {
        return value("SELECT synced FROM table_sync_master_time WHERE table_name = ?", table);
    }
}
