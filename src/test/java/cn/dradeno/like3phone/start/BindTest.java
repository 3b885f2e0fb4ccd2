/*
 * Runs BindActivity and LoginActivity under Robolectric and checks which screen each starts,
 * depending on whether the replica holds a facility binding. setUp switches to mode 2. tearDown
 * destroys every LoginActivity opened through login() and then binds again, so a test that unbinds
 * does not leave the next one unbound. The scanner's result is fed back with receiveResult, and
 * the Screens helper reports started intents and toasts.
 */
package cn.dradeno.like3phone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.BindActivity;
import cn.dradeno.like3phone.activity.LoginActivity;
import cn.dradeno.like3phone.activity.ScanCodeActivity;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.sync.Replica;

import java.util.ArrayList;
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

/**
 * The launcher (BindActivity): on to login with a saved binding, else the bind screen; the
 * scanner's result saved as the binding; login's switch_user and scan_code buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

    /**
     * The scanner's JSON: id is expected back as shopId, along with ip, name as shopName, and cId.
     */
    private static final String BINDING = "{\"id\":1,\"ip\":\"127.0.0.1\",\"name\":\"德拉小馆\",\"cId\":\"eb4d0da\"}";

    private Application app;
    /**
     * Controllers collected so that tearDown can destroy them.
     */
    private final List<ActivityController<?>> logins = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the master serves itself (mode 2), so login starts no replica sync behind these screens
        MasterStandIn.setDbMode(2);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> login : logins) {
            login.destroy();
        }
        AppSession.bind();
    }

    private static void unbind() {
        // A null where clause deletes every facility_binding row.
        Replica.db().delete("facility_binding", null, null);
    }

    private BindActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its launch logic has
        // already run.
        return Robolectric.buildActivity(BindActivity.class, intent).setup().get();
    }

    private Intent launcherIntent() {
        // The intent Android uses to start the app from the launcher.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private LoginActivity login() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        logins.add(login);
        return login.get();
    }

    @Test
    public void aBoundDeviceGoesStraightOnToLogin() {
        AppSession.bind();
        BindActivity bind = launch(launcherIntent());

        // With a binding saved, the bind screen finishes at once and starts login.
        assertTrue(bind.isFinishing());
        assertNotNull(Screens.started(LoginActivity.class));
    }

    @Test
    public void aScannedBindingIsSavedAndLeadsToLogin() {
        unbind();
        BindActivity bind = launch(launcherIntent());
        // Without a binding the screen stays open and starts nothing.
        assertFalse(bind.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        bind.findViewById(R.id.bind_scan).performClick();
        // The bind button starts the scanner for a result.
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        // what ScanCodeActivity hands back once the master's licence check has passed
        shadowOf(bind).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", BINDING));

        // The saved binding reads back with id 1 as the shop id.
        Map<String, Object> binding = PosDataQuery.loadFacilityBinding(Replica.db());
        assertEquals(MasterStandIn.SHOP_ID, binding.get("shopId"));
        assertEquals("127.0.0.1", binding.get("ip"));
        assertEquals("德拉小馆", binding.get("shopName"));
        assertEquals("eb4d0da", binding.get("cId"));
        assertTrue(bind.isFinishing());
        assertNotNull(Screens.started(LoginActivity.class));
        LoginActivity login = login();
        // Login shows the shop name taken from the saved binding.
        assertEquals("德拉小馆", ((TextView) login.findViewById(R.id.shop_name)).getText().toString());
    }

    @Test
    public void aResultWithoutTheMastersAddressIsNotSaved() {
        unbind();
        BindActivity bind = launch(launcherIntent());
        bind.findViewById(R.id.bind_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        // Cleared so the check at the end sees only what handling the result starts.
        shadowOf(app).clearNextStartedActivities();

        // A result without "ip" brings up the scan_err toast, saves nothing, and leaves the bind
        // screen open.
        shadowOf(bind).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "{\"id\":1,\"name\":\"德拉小馆\"}"));

        assertEquals(Screens.string(R.string.scan_err), Screens.toast());
        assertTrue(PosDataQuery.loadFacilityBinding(Replica.db()).isEmpty());
        assertFalse(bind.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void switchUserOnLoginReopensTheBindScreenWhileBound() {
        AppSession.bind();
        LoginActivity login = login();
        // Cleared so Screens.started sees only what the button starts.
        shadowOf(app).clearNextStartedActivities();

        login.findViewById(R.id.switch_user).performClick();

        assertTrue(login.isFinishing());
        Intent intent = Screens.started(BindActivity.class);
        // The switch_user extra keeps the bind screen open even though a binding exists.
        assertTrue(intent.getBooleanExtra("switch_user", false));
        shadowOf(app).clearNextStartedActivities();
        BindActivity bind = launch(intent);
        assertFalse(bind.isFinishing());
        assertNotNull(bind.findViewById(R.id.bind_scan));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void scanCodeOnLoginOpensTheScannerAtOnce() {
        AppSession.bind();
        LoginActivity login = login();
        shadowOf(app).clearNextStartedActivities();

        login.findViewById(R.id.scan_code).performClick();

        assertTrue(login.isFinishing());
        Intent intent = Screens.started(BindActivity.class);
        // The scan_code extra makes the bind screen start the scanner as soon as it is launched.
        assertTrue(intent.getBooleanExtra("scan_code", false));
        BindActivity bind = launch(intent);
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
    }
}
