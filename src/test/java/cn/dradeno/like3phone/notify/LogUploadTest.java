/*
 * Tests the log pipeline under Robolectric. The first test writes a marked log through FileLogger,
 * starts MemberService and waits until the finished file disappears from the device. It then reads
 * MasterStandIn's log_upload table to check that the stored gzip holds the log's subject and
 * marker. The second test fills one sending folder with 501 dot-named files and checks that a
 * second write, made after the first, adds no folder beyond those present after the first.
 * finishedLog and read are helpers that find the written file by its _TAG suffix and its content.
 */
package cn.dradeno.like3phone.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.helper.FileUtil;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.service.MemberService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A finished log file goes to the cloud API's upload link and leaves the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /**
     * Every log written here ends its file name with this tag, which is how finishedLog tells
     * these logs apart.
     */
    private static final String TAG = "LikePhone.LogUploadTest";

    /** The finished file FileLogger wrote under Logs/sending/<n>/ that holds the marker. */
    private static File finishedLog(String marker) throws IOException {
        File[] folders = new File(FileLogger.logDir, "sending").listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File[] files = folder.listFiles();
                // A folder that cannot be listed is read as empty; if no file matches anywhere,
                // the method returns null.
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith("_" + TAG)
                            && new String(read(new FileInputStream(file)), StandardCharsets.UTF_8).contains(marker)) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the passed stream itself, so callers can open it inline.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void aFinishedLogIsUploadedAndRemoved() throws Exception {
        MemberOper.init(RuntimeEnvironment.getApplication(), MasterStandIn.SHOP_ID, MasterStandIn.IP);
        // The upload loop does nothing until ApiConfig has a token and a client, so the login must
        // come first.
        NotifyUtilTest.logIn();
        // the logs that earlier tests left are moved aside, so the upload reaches this one at once
        new File(FileLogger.logDir, "sending").renameTo(new File(FileLogger.logDir, "earlier-" + System.nanoTime()));
        // nanoTime makes the marker unique to this run, so an older log with the same tag cannot
        // match the search.
        String marker = "upload-" + System.nanoTime();
        FileLogger log = new FileLogger(TAG);
        log.appendLine(marker);
        log.writeLog();
        File file = finishedLog(marker);
        assertNotNull(file);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberService.class)
                .putExtra("EXTRA_NETWORK_IPADD", MasterStandIn.IP);
        ServiceController<MemberService> service = Robolectric.buildService(MemberService.class, intent).create().startCommand(0, 1);
        try {
            // the upload loop runs at once when it starts, then every 30 s
            long deadline = System.currentTimeMillis() + 45000;
            while (file.exists() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertFalse(file.exists());
        } finally {
            // Destroyed in finally, so a failed wait does not leave the service running.
            service.destroy();
        }

        // The stored row is looked up by the gzip name the upload asked an entry for: the original
        // name plus .gz.
        List<Map<String, String>> rows = MasterStandIn.query("SELECT stored FROM log_upload WHERE name = ?", file.getName() + ".gz");
        assertEquals(1, rows.size());
        File kept = new File(rows.get(0).get("stored"));
        assertTrue(kept.isFile());
        // Unzipping the stored copy shows that the posted body was the gzip of this log.
        String text = new String(read(new GZIPInputStream(new FileInputStream(kept))), StandardCharsets.UTF_8);
        assertTrue(text.contains("Subject:" + TAG));
        assertTrue(text.contains(marker));
    }

    @Test
    public void logsGoOnFillingOneNewFolderAfterAFullOne() throws Exception {
        File sending = new File(FileLogger.logDir, "sending");
        File full = new File(sending, "999999");
        full.mkdirs();
        // i runs from 0 to 500 inclusive, giving 501 dot-named files. The dot keeps the upload
        // loop from taking them.
        for (int i = 0; i <= 500; i++) {
            new File(full, "." + i).createNewFile();
        }
        try {
            FileLogger log = new FileLogger(TAG);
            log.appendLine("first");
            log.writeLog();
            int folders = sending.list().length;
            // Keeps the two writes at least a second apart.
            Thread.sleep(1100);
            log.appendLine("second");
            log.writeLog();
            // Equal counts mean the second write reused the folder the first write opened rather
            // than opening another.
            assertEquals(folders, sending.list().length);
        } finally {
            // Removes the filler folder even when an assertion fails, so later tests see the usual
            // sending tree.
            FileUtil.deleteRecursively(full);
        }
    }
}
