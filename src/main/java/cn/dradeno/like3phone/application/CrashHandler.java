/*
 * Default handler for uncaught exceptions. On a crash it first records the exception through
 * FileLogger. It then builds a text report holding a timestamp, a version line, a commit line and
 * the stack trace between separator lines. The report is appended to error.txt in FileLogger's log
 * folder and printed to logcat. Finally the handler finishes all activities and kills the process
 * through ActivityStack.
 */
package cn.dradeno.like3phone.application;

import android.util.Log;

import cn.dradeno.like3phone.log.FileLogger;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * **************应用异常捕获类*****************
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final SoftApplication application;
    private FileLogger errorLogger;

    public CrashHandler(final SoftApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // log 文件写入
        errorLogger = new FileLogger("LikePhone.uncaughtException");
        // This FileLogger record is written before, and independently of, the error.txt report
        // built below.
        errorLogger.appendException(ex);
        errorLogger.writeLog();

        // The timestamp includes milliseconds, for example hh:mm:ss:SSS at the end.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
                Locale.CHINA);
        final StringWriter stringWriter = new StringWriter(1024);
        stringWriter.append("\n==================================================\n");
        stringWriter.append(formatter.format(new Date()));
        stringWriter.append("\n");
        stringWriter.append("Version: ").append("1.0.840").append("\n");
        stringWriter.append("GitCommitHash: ").append("eb4d0da").append("\n");
        stringWriter.append("\n");
        stringWriter.append("\n==================================================\n");
        // The PrintWriter wraps the same StringWriter, so the stack trace lands between the
        // separator lines written before and after it.
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        stringWriter.append("\n==================================================\n");
        final String crashInfo = stringWriter.toString();
        // Fixed file name in the folder FileLogger writes its logs to.
        final File crashFile = new File(FileLogger.logDir, "error.txt");
        saveErrorLog(crashFile, crashInfo);
        Log.i("AppDebug", crashInfo);
        // Exiting comes last, after both the file and the logcat output are written.
        ActivityStack.getInstance().exitApp(application);
    }

    private void saveErrorLog(final File crashFile, final String info) {
        try {
            // Creates the log folder if it is missing. Appending instead of overwriting lets
            // reports from several crashes build up in one file. An IOException is ignored, so the
            // app still exits.
            Files.createParentDirs(crashFile);
            Files.append(info, crashFile, Charset.forName("UTF-8"));
        } catch (final IOException ignored) {
        }
    }

}
