/*
 * Robolectric tests of the upgrade flow: the forced and optional prompts in UpgradeHintActivity,
 * then DownloadActivity fetching an APK that served places in target/master/files. apk builds a
 * real package for a given version code, and sha1 gives its checksum, so each download test
 * controls both the checksum and the version. waitFor pumps the main looper until a condition
 * holds. ExitGuard, installed in setUp and removed in tearDown, records whether the app asked to
 * exit. The download tests cover a good file handed to the installer, a damaged file deleted with
 * a toast, and an older version refused.
 */
package cn.dradeno.like3phone.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.ExitGuard;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.DownloadActivity;
import cn.dradeno.like3phone.activity.UpgradeHintActivity;
import cn.dradeno.like3phone.bean.sysModule.SysModules;
import cn.dradeno.like3phone.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.member.MemberOper;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Behind the licence check: the upgrade prompt, the download from the master stand-in's files
 * folder and the install. Each test hands over the UpgradeInfo the check would build.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Relative to the working directory; served writes each body here under its SHA-1 name.
     */
    private static final File FILES = new File("target/master/files");

    private Application app;
    private ExitGuard guard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MemberOper.init(app, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        // The guard lets tests check whether the app asked to exit; tearDown uninstalls it so each
        // test starts with a new one.
        guard = ExitGuard.install();
    }

    @After
    public void tearDown() {
        guard.uninstall();
    }

    /** An APK of this package with that version code, built by aapt as the app's build does. */
    private static byte[] apk(int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // A manifest with only the package, versionCode and versionName 1.0.<code> is enough for
        // aapt to build a package whose version the download can read.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"cn.dradeno.like3phone\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"1.0." + versionCode + "\"><application /></manifest>").getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "app.apk");
        // Needs aapt on the PATH and the framework resources at this path; a non-zero exit fails
        // the test at the assertion below.
        java.lang.Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static String sha1(byte[] bytes) {
        // Lower-case hex SHA-1, the form used both as the file name and as the checksum in
        // UpgradeInfo.
        return Hashing.sha1().hashBytes(bytes).toString();
    }

    /** The stand-in serves body under that name; the info is what CheckUpgradeService builds. */
    private static UpgradeInfo served(String version, String sha1, byte[] body) throws IOException {
        FILES.mkdirs();
        // Stored under the given hash, which may differ from the hash of body; the
        // damaged-download test relies on that.
        Files.write(new File(FILES, sha1).toPath(), body);
        UpgradeInfo info = new UpgradeInfo();
        // The URL prefix comes from the master modules that MemberOper holds after init in setUp.
        info.setUrlPrefix(JsonUtil.fromJson(MemberOper.getMasterModules(), SysModules.class).getData().getUrlPrefix());
        info.setVersion(version);
        info.setSha1(sha1);
        return info;
    }

    /**
     * Pumps the main looper each round so posted UI work runs; it returns false after 10 s without
     * success, polling every 50 ms.
     */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; otherwise the text from the toast's custom message
        // view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }

    private static Intent hint(int type, UpgradeInfo info) {
        return new Intent(RuntimeEnvironment.getApplication(), UpgradeHintActivity.class)
                .putExtra("hint", "发现新版本1.0.841,请立即升级").putExtra("type", type).putExtra("upgradeinfo", info);
    }

    private static File downloaded(UpgradeInfo info) {
        // The test expects the download at files/like3phone/<version>/<sha1>.
        return new File(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "like3phone"), info.getVersion()), info.getSha1());
    }

    @Test
    public void aForcedUpgradeCanOnlyGoOnToTheDownload() throws Exception {
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion("1.0.841");
        info.setSha1("0000000000000000000000000000000000000000");
        UpgradeHintActivity activity = Robolectric.buildActivity(UpgradeHintActivity.class, hint(1, info)).setup().get();

        assertEquals("发现新版本1.0.841,请立即升级", ((TextView) activity.findViewById(R.id.alert_hint)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_upgrade).getVisibility());
        // The back press is swallowed on a forced upgrade, so the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.upgrade).performClick();

        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // The same UpgradeInfo is passed on to the download screen.
        assertEquals(info.getSha1(), ((UpgradeInfo) download.getSerializableExtra("upgradeinfo")).getSha1());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOptionalUpgradeCanBeDismissed() {
        UpgradeHintActivity activity = Robolectric.buildActivity(UpgradeHintActivity.class, hint(0, new UpgradeInfo())).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_upgrade).getVisibility());
        activity.findViewById(R.id.cancel_upgrade).performClick();

        assertTrue(activity.isFinishing());
        // Dismissing the prompt starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatPassesItsChecksumIsHandedToTheInstaller() throws Exception {
        // Version code 841 matches the 1.0.841 named in the info.
        byte[] body = apk(841);
        final UpgradeInfo info = served("1.0.841", sha1(body), body);
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("upgradeinfo", info)).setup().get();

        // Waits up to 10 s for the app's exit; the install intent, the file and the progress are
        // checked after it.
        assertTrue(waitFor(() -> guard.hasExited()));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is given read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("cn.dradeno.like3phone.fileProvider", uri.getAuthority());
        // The provider path apk/<version>/<sha1> mirrors the storage path under like3phone.
        assertEquals("/apk/1.0.841/" + info.getSha1(), uri.getPath());
        assertTrue(downloaded(info).isFile());
        assertEquals(app.getString(R.string.downloading, "100", "%"),
                ((TextView) activity.findViewById(R.id.update_text)).getText().toString());
        ProgressBar progress = activity.findViewById(R.id.pb_update_progress);
        // Progress counts bytes: the bar ends at the body length while the text shows 100%.
        assertEquals(body.length, progress.getProgress());
        // The app also kills its own process after handing the file to the installer.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aDownloadWithTheWrongChecksumIsRemovedAndReported() throws Exception {
        byte[] body = apk(841);
        byte[] damaged = body.clone();
        // XOR with 0x5a changes the last byte without changing the length, so only the checksum
        // can catch it.
        damaged[damaged.length - 1] ^= 0x5a;
        final UpgradeInfo info = served("1.0.841", sha1(body), damaged);
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("upgradeinfo", info)).setup().get();

        assertTrue(waitFor(() -> toastText() != null));

        assertEquals(app.getString(R.string.down_fail), toastText());
        // The bad file is deleted, not left at the download path.
        assertFalse(downloaded(info).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed checksum leaves the app running.
        assertFalse(guard.hasExited());
    }

    @Test
    public void anApkNotNewerThanThisAppIsNotInstalled() throws Exception {
        // Version code 840 is lower than the 841 used in the other tests, and the test expects it
        // to be refused as not newer than the app.
        byte[] body = apk(840);
        final UpgradeInfo info = served("1.0.840", sha1(body), body);
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app, DownloadActivity.class).putExtra("upgradeinfo", info)).setup().get();

        assertTrue(waitFor(() -> toastText() != null));

        assertEquals(app.getString(R.string.version_code_err), toastText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unlike the checksum failure, this refusal ends with the app exiting within 5 s.
        assertTrue(guard.awaitExit(5000));
    }
}
