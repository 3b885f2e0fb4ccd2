package cn.dradeno.like3phone.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.ExitGuard;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.service.CheckUpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence check against the master stand-in, whose sys.modules never lists this app.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpgradeServiceTest {

    @Test
    public void withoutItsLicenceModuleTheAppSaysNoLicenseAndExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        ExitGuard guard = ExitGuard.install();
        try {
            // As LoginActivity binds it (BIND_AUTO_CREATE): created and bound, never started.
            Intent intent = new Intent(app, CheckUpgradeService.class).putExtra("EXTRA_SHOP", MasterStandIn.SHOP_ID);
            // Binding without starting mirrors how LoginActivity uses the service, so the check
            // has to run from creation or binding alone.
            Robolectric.buildService(CheckUpgradeService.class, intent).create().bind();

            // No toast exists yet when bind returns, so the loop idles the main looper every 50
            // ms, for up to 10 seconds, until one is shown.
            long deadline = System.currentTimeMillis() + 10000;
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Toast toast = ShadowToast.getLatestToast();
            assertNotNull(toast);
            TextView text = toast.getView().findViewById(R.id.txt_toast_message);
            assertEquals(app.getString(R.string.no_license), text.getText().toString());
            assertNull(shadowOf(app).getNextStartedActivity());

            // The exit may come after the toast, so the guard waits up to 5 seconds before the
            // kill of this process id is checked.
            assertTrue(guard.awaitExit(5000));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            guard.uninstall();
        }
    }
}
