/*
 * Runs SyncActivity against the master through MemberOper; each test sets the master's db mode,
 * and tearDown puts it back to 1. sync(intent) builds the screen, waits until the screen finishes
 * itself, and returns it so tests can read its result and views. recordProgress attaches a
 * TextWatcher to the progress line of each SyncActivity created, so a test sees every progress
 * text in order. master(table) reads the master's newest modified mark and its row count for a
 * table. The tests compare these with the replica's counts and sync marks; one test reaches the
 * sync screen through MainActivity's refresh button.
 */
package cn.dradeno.like3phone.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.SyncActivity;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.start.Screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * SyncActivity against the master stand-in: the first sync of a fresh replica, a table larger
 * than one page of sync.tables2, a schema the replica cannot take, and mode 2, which copies
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    private Application app;
    /**
     * The watcher fills this list in the order the texts were set.
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * Null in any test that never calls recordProgress.
     */
    private Application.ActivityLifecycleCallbacks recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSession.bind();
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        // In mode 1 the sync copies the master's tables into the replica; every test starts from
        // this mode.
        MasterStandIn.setDbMode(1);
    }

    @After
    public void tearDown() {
        // Only tests that called recordProgress registered a recorder, so only those have one to
        // unregister.
        if (recorder != null) {
            app.unregisterActivityLifecycleCallbacks(recorder);
        }
        // Resets the master's mode even when a mode-2 test fails partway.
        MasterStandIn.setDbMode(1);
    }

    /** Records each text the sync screen's progress line shows, from its first one on. */
    private void recordProgress() {
        recorder = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof SyncActivity) {
                    ((TextView) activity.findViewById(R.id.tv_info)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Each change of the text arrives here as the whole new text, so the
                            // list holds one entry per change.
                            progress.add(s.toString());
                        }
                    });
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        app.registerActivityLifecycleCallbacks(recorder);
    }

    /** The sync screen as login starts it, run until it closes. */
    private SyncActivity sync(Intent intent) {
        // setup() takes the screen through create, start and resume, and the sync starts from
        // there.
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class, intent).setup();
        AppSession.await(sync.get()::isFinishing);
        return sync.get();
    }

    private Intent syncIntent() {
        return new Intent(app, SyncActivity.class);
    }

    private static Map<String, String> master(String table) {
        // COALESCE turns an empty table's null maximum into 0; the first test maps that 0 back to
        // null, because an empty table gives the replica no sync mark.
        return MasterStandIn.query("SELECT COALESCE(MAX(modified), 0) AS mark, COUNT(*) AS n FROM `" + table + "`").get(0);
    }

    @Test
    public void aFreshReplicaIsFilledFromTheMaster() {
        // After the wipe there are no tables, schema rows or sync marks, so every schema statement
        // and every row must come from the master.
        Replica.wipe();
        recordProgress();

        SyncActivity sync = sync(syncIntent());

        // Replica.wipe cleared DatabaseManager, so the instance checked here is one the sync
        // created, carrying the master's mode.
        assertEquals(1, DatabaseManager.getInstance().getMode());
        // A schema count equal to the master's shows that every statement was applied and
        // recorded.
        assertEquals(MasterStandIn.query("SELECT COUNT(*) AS n FROM like_schema").get(0).get("n"),
                String.valueOf(Replica.count("SELECT COUNT(*) FROM like_schema")));
        // The table name serves as each assertion's message, so a failure names the table that
        // differs.
        for (String table : app.getResources().getStringArray(R.array.sync_tables)) {
            Map<String, String> master = master(table);
            assertEquals(table, master.get("n"), String.valueOf(Replica.count("SELECT COUNT(*) FROM `" + table + "`")));
            assertEquals(table, "0".equals(master.get("mark")) ? null : master.get("mark"), Replica.synced(table));
        }
        assertEquals(Screens.string(R.string.splash_prepare_step_start_master), progress.get(0));
        assertEquals(Screens.string(R.string.splash_prepare_step_check_schema_update), progress.get(1));
        assertEquals(Screens.string(R.string.splash_prepare_step_check_data_update), progress.get(2));
        // Data progress starts at 0 percent and ends at 100; the texts in between are not checked,
        // since their number depends on the data.
        assertEquals(app.getString(R.string.splash_prepare_step_data_update, 0), progress.get(3));
        assertEquals(app.getString(R.string.splash_prepare_step_data_update, 100), progress.get(progress.size() - 1));
        assertEquals(View.GONE, sync.findViewById(R.id.tv_hint).getVisibility());
        // The sync screen finishes without setting a result, so the code stays RESULT_CANCELED
        // even after a successful sync.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
    }

    @Test
    public void aTableLargerThanOnePageArrivesWhole() {
        AppSession.connect(1);
        // A prefix unique to each run keeps these 250 rows apart from rows left on the master by
        // earlier runs.
        String prefix = "PG" + System.nanoTime() % 1000000 + "-";
        List<DbOperation> rows = new ArrayList<>();
        // 250 rows make the table larger than one page of sync.tables2, so the sync must fetch
        // more than one page to bring them all.
        for (int i = 0; i < 250; i++) {
            rows.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("reason").put("id", prefix + i)
                    .put("shop_id", MasterStandIn.SHOP_ID).put("types", 9).put("content", "原因" + i).put("sort", i).build());
        }
        // The rows are written on the master only; they reach the replica through the refresh
        // below.
        assertTrue(MemberOper.execDBOpersOnMaster(rows));
        MainActivity main = AppSession.startMain("1002");

        main.findViewById(R.id.refresh_data).performClick();
        // The refresh button opens the sync screen for a result, so the test runs that intent and
        // then hands its result back.
        ShadowActivity.IntentForResult refresh = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SyncActivity.class.getName(), refresh.intent.getComponent().getClassName());
        SyncActivity sync = sync(refresh.intent);
        shadowOf(main).receiveResult(refresh.intent, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        // back on the table map, which reloads
        Dialog loading = ShadowDialog.getLatestDialog();
        AppSession.await(() -> !loading.isShowing());

        assertEquals(250, Replica.count("SELECT COUNT(*) FROM reason WHERE id LIKE ?", prefix + "%"));
        // Row 249 comes last, so finding its content shows that the final page arrived, not just
        // the right count.
        assertEquals("原因249", Replica.value("SELECT content FROM reason WHERE id = ?", prefix + 249));
        // A mark equal to the master's newest shows that the paging went on to the end of the
        // table.
        assertEquals(master("reason").get("mark"), Replica.synced("reason"));
    }

    @Test
    public void aSchemaTheReplicaCannotTakeEndsTheSyncWithItsFailure() {
        AppSession.connect(1);
        // the replica lost the record of its newest schema statement, so the master sends that
        // CREATE again, for a table the replica already has
        ContentValues last = new ContentValues();
        // Saves the four columns of the newest schema row so the finally block can put that row
        // back as it was.
        Cursor cursor = Replica.db().rawQuery("SELECT id, sql, tbl, created FROM like_schema ORDER BY id DESC LIMIT 1", null);
        assertTrue(cursor.moveToFirst());
        for (int i = 0; i < 4; i++) {
            last.put(cursor.getColumnName(i), cursor.getString(i));
        }
        cursor.close();
        // Once its record is gone, the master sends that CREATE again, for a table the replica
        // already has.
        Replica.db().delete("like_schema", "id = ?", new String[]{last.getAsString("id")});
        try {
            recordProgress();
            SyncActivity sync = sync(syncIntent());

            assertEquals(Screens.string(R.string.splash_prepare_step_data_update_failed), Screens.toast());
            // The last progress text is the schema step, so the sync stopped there and never
            // reached the data step.
            assertEquals(Screens.string(R.string.splash_prepare_step_check_schema_update), progress.get(progress.size() - 1));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
        } finally {
            // Puts the record back so later tests find the replica's schema history whole.
            Replica.db().insert("like_schema", null, last);
        }
    }

    @Test
    public void modeTwoCopiesNothingAndReadsTheMastersDatabase() {
        Replica.wipe();
        // With mode 2, the master's answer tells the device to copy nothing and to read the
        // master's database instead.
        MasterStandIn.setDbMode(2);
        try {
            SyncActivity sync = sync(syncIntent());

            assertEquals(2, DatabaseManager.getInstance().getMode());
            // After the wipe, mode 2 leaves like_schema empty and creates no staff table.
            assertEquals(0, Replica.count("SELECT COUNT(*) FROM like_schema"));
            assertFalse(Replica.hasTable("staff"));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
            // No toast, because mode 2 is not a failure.
            assertNull(Screens.toast());

            // This row is written after the sync, and no sync runs again before the query below
            // finds it.
            assertTrue(MemberOper.execDBOpersOnMaster(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.REPLACE)
                    .setTable("staff").put("id", "S2002").put("shop_id", MasterStandIn.SHOP_ID).put("number", "2002")
                    .put("name", "钱新人").put("password", "e14fcd72fc01736928c70c08a0328de5").put("allow_mobile", 1)
                    .put("deleted", 0).build())));
            DeviceInfo staff = PosDataQuery.loadStaffByNum("2002", MasterStandIn.SHOP_ID);
            assertNotNull(staff);
            // loadStaffByNum returns the staff id in DeviceInfo's hostname field.
            assertEquals("S2002", staff.getHostname());
        } finally {
            MemberOper.execDBOpersOnMaster(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("staff").put("deleted", 1).addTarget("S2002").build()));
            // Reconnects in mode 1 so later tests find the session they expect.
            AppSession.connect(1);
        }
    }
}
