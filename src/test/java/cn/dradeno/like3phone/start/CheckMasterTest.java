/*
 * Drives CheckMasterActivity with MemberOper pointed at an address where the master does not
 * answer. setUp binds the session and redirects MemberOper, and tearDown points MemberOper back at
 * the master's usual address for the tests that follow. The retry test switches the address back
 * partway through, to show that the screen closes only once the master replies. The rescan test
 * follows the hand-off from the check screen to BindActivity and on to the scanner.
 */
package cn.dradeno.like3phone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.BindActivity;
import cn.dradeno.like3phone.activity.CheckMasterActivity;
import cn.dradeno.like3phone.activity.ScanCodeActivity;
import cn.dradeno.like3phone.member.MemberOper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen the failed master watch opens: retry until the master answers again, or scan the
 * binding code of another master.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckMasterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSession.bind();
        // the master has gone away: nothing listens at this address
        MemberOper.init(app, MasterStandIn.SHOP_ID, "127.0.0.2");
    }

    @After
    public void tearDown() {
        // Without this reset, later tests would still be aimed at the dead address that setUp
        // chose.
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
    }

    private CheckMasterActivity open() {
        // setup() takes the screen through create, start and resume, so both buttons exist and are
        // wired before the tests click them.
        return Robolectric.buildActivity(CheckMasterActivity.class,
                new Intent(app, CheckMasterActivity.class)).setup().get();
    }

    @Test
    public void retryStaysUntilTheMasterAnswersAgain() {
        CheckMasterActivity check = open();
        check.findViewById(R.id.check_retry).performClick();
        // The check reports its outcome asynchronously, so the test waits for the failure toast
        // instead of a fixed delay.
        AppSession.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(Screens.string(R.string.splash_prepare_step_connect_master_failed), Screens.toast());
        // A failed retry must leave the screen open so the user can try again.
        assertFalse(check.isFinishing());

        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        // Idling the main looper for a second lets pending work from the first attempt run before
        // the second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        check.findViewById(R.id.check_retry).performClick();
        AppSession.await(check::isFinishing);
        // The count is still one, so the successful retry closes the screen without a toast of its
        // own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rescanOpensTheScannerOverTheBindScreen() {
        CheckMasterActivity check = open();
        check.findViewById(R.id.check_rescan).performClick();

        assertTrue(check.isFinishing());
        Intent intent = Screens.started(BindActivity.class);
        // This extra makes BindActivity open the scanner at once; the next lines show this by
        // building the bind screen from this very intent.
        assertTrue(intent.getBooleanExtra("scan_code", false));
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
    }
}
