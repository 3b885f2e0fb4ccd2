/*
 * Throws an exception that nothing catches on a new thread, then checks what the app's crash
 * handling leaves behind. It expects an error.txt in FileLogger.logDir with a version line and the
 * exception, an exit recorded by ExitGuard, and a kill of the app's own process. ExitGuard is
 * installed before the thread starts and removed in finally, so it is taken out even when an
 * assert fails.
 */
package cn.dradeno.like3phone.notify;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import cn.dradeno.like3phone.ExitGuard;
import cn.dradeno.like3phone.log.FileLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * An exception no one catches ends in SoftApplication's CrashHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsLoggedBesideTheOtherLogsAndEndsTheApp() throws Exception {
        // nanoTime makes the message unique to this run, so an older entry in error.txt cannot
        // pass the contains check.
        final String marker = "crash-" + System.nanoTime();
        ExitGuard guard = ExitGuard.install();
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException(marker);
                }
            });
            thread.start();
            // The uncaught-exception handler runs on the dying thread, so once join returns the
            // log has been written and the file can be read.
            thread.join();

            // Reads the whole log as UTF-8; older crashes may also be in it, which is why the
            // checks use contains.
            String log = new String(Files.readAllBytes(new File(FileLogger.logDir, "error.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("Version: 1.0.840"));
            assertTrue(log.contains("java.lang.IllegalStateException: " + marker));
            assertTrue(guard.hasExited());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            guard.uninstall();
        }
    }
}
