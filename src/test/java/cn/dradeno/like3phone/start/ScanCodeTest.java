/*
 * Runs the binding scan from BindActivity through ScanCodeActivity, with a QR image drawn in the
 * test and its path passed through a system property that CameraManager reads. Each test sets the
 * handheld's WiFi, encodes a binding text, clicks scan on the bind screen, and raises the preview
 * surface so that the scanner starts. Outcomes are read from the toast, from the scanner's result,
 * and from facility_binding, which setUp empties. tearDown removes the property and the image file
 * and restores the master address and the binding. Native graphics mode makes the Bitmap really
 * store and compress the pixels set here.
 */
package cn.dradeno.like3phone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.ExitGuard;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.BindActivity;
import cn.dradeno.like3phone.activity.ScanCodeActivity;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.sync.Replica;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import zxing.camera.CameraManager;

/**
 * The scan of the master's binding code, with the camera stand-in reading a QR image made here:
 * the licence check refuses this app's module, so nothing is handed back to the bind screen; a
 * master on another subnet and a code that holds no binding are refused before it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeTest {

    private Application app;
    private File qrImage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Emptying the table means the licence test's final check sees only what this scan could
        // have written.
        Replica.db().delete("facility_binding", null, null);
        // Each test writes its code into a fresh temporary file, which tearDown deletes.
        qrImage = File.createTempFile("binding", ".png");
    }

    @After
    public void tearDown() {
        // Without this, a later test's camera would look for the deleted image.
        System.clearProperty(CameraManager.QR_IMAGE);
        qrImage.delete();
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        AppSession.bind();
    }

    /** The handheld's WiFi: its address, on a /24 network. */
    private void wifi(String ip) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The handheld is on vibrate: the capture screen's beep player has no sound to play (no
        // beep on a device, a failure in Robolectric's player).
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    /** Puts a QR code holding text before the camera. */
    private void showCode(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // ZXing's default character set cannot hold the Chinese shop name, so UTF-8 is set
        // explicitly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // Asks for a 300 by 300 pixel matrix; the writer scales the code's modules up to fill it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // A new ARGB_8888 bitmap starts transparent, so every pixel is set here to opaque
                // black or white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(qrImage)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // CameraManager reads the path from this property when the scanner opens the camera, so
        // showCode must run before scanFrom.
        System.setProperty(CameraManager.QR_IMAGE, qrImage.getPath());
    }

    /** The bind screen's scan, the scanner it opens for a result, and its preview surface up. */
    private ScanCodeActivity scanFrom(BindActivity bind) {
        bind.findViewById(R.id.bind_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        // Clears the application's queue so the later peekNextStartedActivity checks see only
        // starts that happen after the scan.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class, scan.intent).setup().get();
        SurfaceView surface = scanner.findViewById(R.id.camera_surface_view);
        // Robolectric never creates the preview surface itself; calling surfaceCreated here is
        // what lets the scanner open the camera and begin decoding.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The callbacks are iterated over a copy because a callback may register or remove
        // callbacks while the loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    private BindActivity bindScreen() {
        return Robolectric.buildActivity(BindActivity.class).setup().get();
    }

    @Test
    public void theLicenceCheckRefusesTheMastersCodeAndHandsNothingBack() throws Exception {
        wifi("127.0.0.5");
        showCode("{\"id\":1,\"ip\":\"127.0.0.1\",\"name\":\"德拉小馆\",\"cId\":\"eb4d0da\"}");
        BindActivity bind = bindScreen();
        ScanCodeActivity scanner = scanFrom(bind);

        // The scanner closes itself once the licence check refuses the code.
        AppSession.await(scanner::isFinishing);

        assertEquals(Screens.string(R.string.version_illegal), Screens.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
        // Hands the cancelled result back to the bind screen as the system would, to show that the
        // bind screen then stores no binding and starts no screen.
        shadowOf(bind).receiveResult(new Intent(bind, ScanCodeActivity.class), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        assertTrue(PosDataQuery.loadFacilityBinding(Replica.db()).isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void aMasterOnAnotherSubnetIsRefusedAndTheAppCloses() throws Exception {
        // masked, 10.1.11.7 and 10.11.1.5 give 10.1.11.0 and 10.11.1.0: other networks
        wifi("10.1.11.7");
        showCode("{\"id\":1,\"ip\":\"10.11.1.5\",\"name\":\"德拉小馆\",\"cId\":\"eb4d0da\"}");
        // The guard is installed before the scan so that it captures the exit the refusal causes;
        // the finally block uninstalls it even when an assertion fails.
        ExitGuard guard = ExitGuard.install();
        try {
            ScanCodeActivity scanner = scanFrom(bindScreen());

            AppSession.await(() -> ShadowToast.shownToastCount() > 0);

            assertEquals(Screens.string(R.string.no_same_ip), Screens.toast());
            // Here the refusal ends the whole app, not just the scanner screen.
            assertTrue(guard.awaitExit(10000));
            assertNull(shadowOf(scanner).getResultIntent());
        } finally {
            guard.uninstall();
        }
    }

    @Test
    public void aCodeWithoutABindingIsRefusedAtOnce() throws Exception {
        wifi("127.0.0.5");
        // This code holds an ip but no id, name or cId.
        showCode("{\"ip\":\"127.0.0.1\"}");
        ScanCodeActivity scanner = scanFrom(bindScreen());

        AppSession.await(scanner::isFinishing);

        // Exactly one toast shows that the code is refused before any subnet or licence check
        // speaks.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Screens.string(R.string.scan_err), Screens.toast());
        assertNull(shadowOf(scanner).getResultIntent());
    }
}
