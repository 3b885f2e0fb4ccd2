package cn.dradeno.like3phone.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's own SQLite database: the tables the client keeps for itself (the schema and sync
 * marks of the replica, the shop binding) and, in DB mode 1, the replica of the master's tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "like3phone.db";

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version alone changes no table.
        super(context, NAME, null, 1);
    }

    public static synchronized void ensureCreated(Context context) {
        if (instance == null) {
            // Holds the application context, so the static instance keeps no Activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        // Opening the database here runs onCreate on the first launch.
        instance.getWritableDatabase();
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run over tables that are already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS like_schema (id INTEGER PRIMARY KEY, sql TEXT, tbl TEXT, created TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_sync_master_time (table_name TEXT PRIMARY KEY, synced INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS facility_binding (id INTEGER PRIMARY KEY, shop_id INTEGER, shop_name TEXT, ip TEXT, c_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
