package cn.dradeno.like3phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.widget.GridView;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.like3phone.state.AppState;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Where the tests of the table, order and print jobs start: the device bound to the stand-in's
 * shop, connected as LoginActivity connects it (db.mode, DatabaseManager, in mode 1 the replica
 * synced as SyncActivity syncs it), and MainActivity started as login starts it, with its load
 * done.
 */
public final class AppSession {

    private AppSession() {
    }

    private static TimeZone zone;

    /**
     * The clock's zone is set so that it is noon here: in the shop's noon slot (switched on in the
     * seed), some hours after the sold-out reset.
     */
    public static void noon() {
        // Keeps the zone from before the change so restoreZone can put it back.
        zone = TimeZone.getDefault();
        long day = 24 * 3600 * 1000L;
        // Java's % keeps the sign of the dividend, hence the second mod. The result is the time
        // from now to the next noon UTC, within [0, day): at 09:00 UTC it is 3 hours, at 18:00 UTC
        // it is 18 hours.
        long offset = ((12 * 3600 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
        // Folded into ±12 hours: 3 hours gives UTC+3 and 18 hours gives UTC-6, both noon locally.
        // 12 hours in milliseconds fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "noon"));
    }

    public static void restoreZone() {
        // Without an earlier noon there is nothing to restore.
        if (zone != null) {
            TimeZone.setDefault(zone);
        }
    }

    public static void bind() {
        SQLiteDatabase device = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues binding = new ContentValues();
        binding.put("shop_id", MasterStandIn.SHOP_ID);
        binding.put("shop_name", "德拉小馆");
        binding.put("ip", MasterStandIn.IP);
        binding.put("c_id", "");
        // Old rows are removed first, so the device has exactly this one binding.
        device.delete("facility_binding", null, null);
        device.insert("facility_binding", null, binding);
    }

    /**
     * The handheld's serial, as the shop's master knows it (its pos_owner PO01).
     */
    public static final String SERIAL = "POS-0001";

    public static void connect(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // The serial the app reports has to be the one the master has for pos_owner PO01.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
        // Cleared first, so nothing from an earlier test carries into this connection.
        AppState.reset();
        bind();
        MemberOper.init(context, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        MasterStandIn.setDbMode(mode);
        DBProperties props = MemberOper.checkDBMode();
        assertNotNull(props);
        // Saved before DatabaseManager.init, in the order login uses.
        DatabaseManager.saveProperties(context, props);
        DatabaseManager.init(context, MasterStandIn.IP);
        DbHelper db = DatabaseManager.getInstance().getDatabase();
        assertEquals(mode, DatabaseManager.getInstance().getMode());
        if (mode == 1) {
            // In mode 1 the schema is synced first, then each table of R.array.sync_tables. A
            // failure names the table.
            assertTrue(MemberOper.syncMasterSchema(db, PosDataQuery.queryMaxSchemaId(db), context));
            for (String table : context.getResources().getStringArray(R.array.sync_tables)) {
                NamedCount sync = new NamedCount();
                sync.setName(table);
                assertTrue(table, MemberOper.syncMasterSingleTable(context.getCacheDir(), db, sync));
            }
        }
    }

    /**
     * MainActivity for the staff with this number, with its data loaded and its tables shown.
     */
    public static MainActivity startMain(String staffNumber) {
        // Registered here too, so MainActivity finds the device service even when the test has not
        // registered it.
        DeviceHost.register();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SHOP_ID", MasterStandIn.SHOP_ID)
                .putExtra("staff_num", staffNumber)
                .putExtra("is_lkl", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView tables = main.findViewById(R.id.gv_main);
        // A grid with tables in it is the sign that the main load is done.
        await(() -> tables.getAdapter() != null && tables.getAdapter().getCount() > 0);
        return main;
    }

    /**
     * Runs the main looper and waits, for up to 20 seconds, until done says so; the app's
     * background threads run meanwhile.
     */
    public static void await(java.util.function.BooleanSupplier done) {
        // A limit of 20 seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round gives 100 ms of looper time and 20 ms of real sleep, so work posted from
            // background threads gets run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs what is already queued once done holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity the app started last, built and shown as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        // Takes the intent off Robolectric's queue, so each started screen is returned once, and
        // calls have to follow the app's order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
