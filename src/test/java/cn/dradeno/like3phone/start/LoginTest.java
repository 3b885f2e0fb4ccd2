/*
 * Exercises LoginActivity end to end against the master reached through AppSession.connect(1), and
 * keeps every controller it builds so tearDown can destroy them. openLogin waits until a mode-1
 * master makes the login screen start SyncActivity, stores that intent in sync, and empties the
 * started-activity queue. logIn fills the number and password fields, clicks login, and returns
 * the text of the toast that the attempt shows. The tests then check that text and whether
 * MainActivity, CheckMasterActivity or nothing was started.
 */
package cn.dradeno.like3phone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.DeviceHost;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.CheckMasterActivity;
import cn.dradeno.like3phone.activity.LoginActivity;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.SyncActivity;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.sync.Replica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Login against the master stand-in, the device bound to its shop and its replica synced: each
 * message the login screen gives, the first sync login runs in mode 1, and the master watch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    /**
     * Every screen a test builds goes in here, so that no screen outlives its test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The sync screen the login screen started. */
    private Intent sync;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSession.connect(1);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // Resets the master address, which the master-watch test changes.
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
    }

    /** The login screen once the master's db.mode answer is in: mode 1 starts the sync. */
    private LoginActivity openLogin() {
        // Clearing first means the peek below can only match a start caused by this login screen.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        screens.add(login);
        // Screens.started only peeks, so the intent is still queued for getNextStartedActivity on
        // the next line.
        AppSession.await(() -> Screens.started(SyncActivity.class) != null);
        sync = shadowOf(app).getNextStartedActivity();
        // An empty queue lets the later null checks prove that a refused login started nothing.
        shadowOf(app).clearNextStartedActivities();
        return login.get();
    }

    private static String logIn(LoginActivity login, String number, String password) {
        ((EditText) login.findViewById(R.id.staff_number)).setText(number);
        ((EditText) login.findViewById(R.id.staff_pwd)).setText(password);
        // The reset makes the wait below end on this attempt's toast, not on one shown while the
        // screen opened.
        ShadowToast.reset();
        login.findViewById(R.id.login_tv).performClick();
        AppSession.await(() -> ShadowToast.shownToastCount() > 0);
        return Screens.toast();
    }

    @Test
    public void anEmptyNumberAsksForTheNumber() {
        // A number made only of a space gets the same prompt as an empty one.
        assertEquals(Screens.string(R.string.input_login_num), logIn(openLogin(), " ", "123456"));
    }

    @Test
    public void anEmptyPasswordAsksForThePassword() {
        assertEquals(Screens.string(R.string.input_login_pwd), logIn(openLogin(), "1002", ""));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        LoginActivity login = openLogin();
        assertEquals(Screens.string(R.string.num_pwd_error), logIn(login, "1002", "654321"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void staffNotAllowedOnAHandheldIsRefused() {
        LoginActivity login = openLogin();
        assertEquals(Screens.string(R.string.not_allow_mob), logIn(login, "1003", "888888"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void staffTheReplicaHasNotSyncedYetIsNotLoggedIn() {
        // taken on at the master after this device's sync, with no feed running to bring it over
        String id = "S2001";
        // The row is written on the master alone, and nothing in this test runs a feed or a sync
        // that would copy it into the replica.
        assertTrue(MemberOper.execDBOpersOnMaster(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.REPLACE)
                .setTable("staff").put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("number", "2001")
                .put("name", "赵新人").put("password", "e14fcd72fc01736928c70c08a0328de5").put("allow_mobile", 1)
                .put("deleted", 0).build())));
        try {
            LoginActivity login = openLogin();
            assertEquals(Screens.string(R.string.table_not_sync), logIn(login, "2001", "123456"));
            assertNull(shadowOf(app).peekNextStartedActivity());
        } finally {
            // Marks the row deleted rather than removing it, which leaves the master's active
            // staff as the other tests expect.
            MemberOper.execDBOpersOnMaster(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("staff").put("deleted", 1).addTarget(id).build()));
        }
    }

    @Test
    public void onAFreshDeviceTheFirstSyncRunsBeforeLoginOpensMain() {
        DeviceHost.register();
        // Replica.wipe keeps facility_binding, so the device stays registered and bound while its
        // tables, schema and sync marks are gone.
        Replica.wipe();
        LoginActivity login = openLogin();
        // Opening the login screen copies nothing by itself; the staff table appears only once the
        // sync screen runs.
        assertFalse(Replica.hasTable("staff"));
        // Runs the intent that openLogin captured, and waits until that screen closes.
        ActivityController<SyncActivity> syncing = Robolectric.buildActivity(SyncActivity.class, sync).setup();
        screens.add(syncing);
        AppSession.await(syncing.get()::isFinishing);
        assertEquals(1, Replica.count("SELECT COUNT(*) FROM staff WHERE number = ?", "1002"));

        assertEquals(Screens.string(R.string.login_success), logIn(login, "1002", "123456"));

        Intent main = Screens.started(MainActivity.class);
        assertNotNull(main);
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(MasterStandIn.SHOP_ID, main.getIntExtra("SHOP_ID", -1));
        assertEquals("1002", main.getStringExtra("staff_num"));
        assertEquals("S1002", main.getStringExtra("staff_id"));
        assertEquals("李小二", main.getStringExtra("staff_name"));
        assertTrue(main.getBooleanExtra("is_lkl", false));
    }

    @Test
    public void aMasterThatStopsAnsweringOpensTheCheckMasterScreen() {
        openLogin();
        // the master goes away: nothing listens at this address
        MemberOper.init(app, MasterStandIn.SHOP_ID, "127.0.0.2");

        AppSession.await(() -> Screens.started(CheckMasterActivity.class) != null);
        // The |= keeps the flag true once any broadcast carries the connect-failed action,
        // whatever order the broadcasts came in.
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= "cn.dradeno.LikePhone.ACTION.CONNECT_MASTER_FAILED".equals(intent.getAction());
        }
        assertTrue(broadcast);
    }
}
