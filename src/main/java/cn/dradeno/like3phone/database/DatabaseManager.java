package cn.dradeno.like3phone.database;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dradeno.db.api.DbException;
import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.mysql.MySqlClient;
import cn.dradeno.db.mysql.MySqlHelper;
import cn.dradeno.db.sqlite.SqliteHelper;
import cn.dradeno.like3phone.member.object.DBProperties;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Where the app reads the shop's data, as the master's db.mode reply says: mode 1 the local SQLite
 * replica, mode 2 the master's MySQL database, read only (writes always go through db.exec).
 */
public class DatabaseManager {

    private static final String PREFERENCES = "db_properties";

    private static DatabaseManager instance;

    private final int mode;
    private final String host;
    private final String user;
    private final String password;
    private final String database;
    private DbHelper helper;

    private DatabaseManager(int mode, String host, String user, String password, String database) {
        this.mode = mode;
        this.host = host;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    public static void saveProperties(Context context, DBProperties props) {
        // The host is not saved, because init receives it each time. apply updates the in-memory
        // values at once, so an init that follows in this process sees them.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("mode", props.getMode())
                .putString("user", props.getUser())
                .putString("password", props.getPassword())
                .putString("database", props.getDatabase())
                .apply();
    }

    /**
     * Builds the instance from the saved properties; ip is the master's address, the MySQL host
     * of mode 2.
     */
    public static synchronized void init(Context context, String ip) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With nothing saved, mode is 0 and the strings are "". Mode 0 then reads the local SQLite
        // database just like mode 1.
        instance = new DatabaseManager(prefs.getInt("mode", 0), ip, prefs.getString("user", ""),
                prefs.getString("password", ""), prefs.getString("database", ""));
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The MySQL connection is opened on first use, off the thread that calls init.
     */
    public synchronized DbHelper getDatabase() {
        // Cached per instance. A new init makes a new instance without a helper, so the next call
        // connects again.
        if (helper == null) {
            if (mode == 2) {
                Properties props = new Properties();
                props.setProperty("user", user);
                props.setProperty("password", password);
                try {
                    helper = new MySqlHelper(new MySqlClient(host, props, database, true));
                } catch (SQLException e) {
                    // The helper stays null, so the next call tries to connect again.
                    throw new DbException("could not connect to the master's database at " + host, e);
                }
            } else {
                // Every mode other than 2 lands here. DatabaseHelper.ensureCreated must have run
                // first, or getInstance returns null.
                helper = new SqliteHelper(DatabaseHelper.getInstance().getWritableDatabase());
            }
        }
        return helper;
    }
}
