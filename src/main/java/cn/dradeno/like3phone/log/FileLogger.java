/*
 * Collects log text in an in-memory buffer and stores it, behind a mail-style header, as a file
 * under a "sending" folder in external storage. Callers append lines, formatted text or stack
 * traces, then call writeLog, which prepends the header from buildHeader, empties the buffer and
 * writes the file. Sender, version and channel are static and shared by every instance, while the
 * tag, subject and buffer belong to one logger.
 */
package cn.dradeno.like3phone.log;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志收集.
 */
public class FileLogger {

    protected final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    /**
     * Used for the header date and for the timestamp in each exception block.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);

    protected final String tagName;
    protected String prefix = "";

    /**
     * buildHeader adds this after the tag once and then resets it to null, so it applies to a
     * single header.
     */
    protected String subject;
    protected String importance = "normal";
    protected String priority = "normal";

    /**
     * Static, so these header values are shared by all loggers in the process.
     */
    protected static String from = "";
    protected static String sender = "";

    public static String getFrom() {
        return FileLogger.from;
    }
    public static void setFrom(String sender) {
        FileLogger.from = sender;
    }
    public static String getSender() {
        return FileLogger.sender;
    }
    public static void setSender(String sender) {
        FileLogger.sender = sender;
    }

    /**
     * Holds the text of the next entry until writeLog or clear empties it.
     */
    protected StringBuffer buffer = new StringBuffer(1024);

    /**
     * Version and channel appear as "version-channel" in X-Version and as "version - channel" in
     * exception blocks.
     */
    protected static String version = "";
    protected static String appId = "";
    protected static String channel = "";

    public static void setVersion(String version) {FileLogger.version = version;}
    public static void setAppId(String appId) {FileLogger.appId = appId;}
    public static void setChannel(String channel) {FileLogger.channel = channel;}

    /**
     * Resolved once, when the class loads.
     */
    public static final String logDir = new File(
            Environment.getExternalStorageDirectory(),
            "Logs").getAbsolutePath();

    private static final FileFilter directoryFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    public FileLogger(String tag) {
        this.tagName = tag;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void append2(String line) {
        this.buffer.append(line);
    }

    public void appendLine(String line) {
        this.buffer.append(line).append("\n");
    }

    public void appendFormatted(String pattern, Object... args) {
        this.buffer.append(String.format(pattern, args));
    }

    /**
     * Wraps the stack trace in separator lines with the current time and version, then adds it to
     * the buffer in one append.
     */
    public void appendException(Throwable throwable) {
        StringWriter stringWriter = new StringWriter(1024);
        stringWriter.append("\n==================================================\n");
        stringWriter.append(this.dateFormat.format(new Date())).append("\n");
        stringWriter.append("Version: ").append(version);
        stringWriter.append(" - ").append(channel).append("\n");
        throwable.printStackTrace(new PrintWriter(stringWriter));
        stringWriter.append("\n==================================================\n");
        this.buffer.append(stringWriter.toString());
    }

    public void clear() {
        int len = buffer.length();
        if(len > 0) {
            buffer.delete(0, len);
        }
    }

    private String getVersionString() {
        return version + "-" + channel;
    }

    public String buildHeader(long date) {
        String dateString;
        try {
            // With a +0800 zone the text ends in "+0800"; keeping 22 characters leaves "+08", and
            // the ":00" added below gives "+08:00".
            dateString = this.dateFormat.format(date).substring(0, 22);
        } catch(Exception ex) {
            // Retries with a fresh formatter; if that also fails, the date field is just ":00".
            try {
                dateString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA).format(date).substring(0, 22);
            } catch(Exception ex1) {
                dateString = "";
            }
        }

        String subject = this.tagName;
        if(this.subject != null && !"".equals(this.subject)) {
            subject += " - " + this.subject;
            this.subject = null;
        }

        String from = getFrom();
        // A null from is written as an empty field, and the trailing blank line separates the
        // header from the log text.
        return String.format(
                "Date:%s\n" +
                        "From:%s\n" +
                        "Sender:%s\n" +
                        "Subject:%s\n" +
                        "Importance:%s\n" +
                        "Priority:%s\n" +
                        "X-Version:%s\n" +
                        "\n",
                dateString + ":00",
                from == null ? "" : from,
                sender,
                subject,
                this.importance,
                this.priority,
                getVersionString()
        );
    }

    /**
     * The name starts from the given date and moves up by one until no such file exists.
     */
    public File newSendingFile(long date) {
        // Names carry a leading dot; for date 5 with ".5" taken, ".6" is returned.
        File loggerDir = resolveDirectory("sending");
        File sendingFile;
        do {
            sendingFile = new File(loggerDir, "." + date++);
        } while(sendingFile.exists());
        if(!sendingFile.getParentFile().exists()) {
            sendingFile.getParentFile().mkdirs();
        }
        return sendingFile;
    }

    public File sendingFileFor(long date) {
        // Gives the "<date>_<tag>" name that writeLog uses for its finished file, in whichever
        // folder resolveDirectory picks now; no file is created.
        File sendingFile = new File(resolveDirectory("sending"), date +"_" + this.tagName);
        if(!sendingFile.getParentFile().exists()) {
            sendingFile.getParentFile().mkdirs();
        }
        return sendingFile;
    }

    public void writeLog() {
        ByteArrayInputStream stream = null;
        FileOutputStream os = null;

        long date = System.currentTimeMillis();

        // The header goes in before the snapshot, so the stored text starts with it even when
        // nothing was appended.
        buffer.insert(0, this.buildHeader(date));

        // The buffer is emptied before writing, so the next entry starts fresh whether or not the
        // write succeeds.
        String data = buffer.toString();
        int len = buffer.length();
        if(len > 0) {
            buffer.delete(0, len);
        }

        File loggerDir = resolveDirectory("sending");
        // The temporary name uses epoch seconds, the final name the milliseconds taken above; if
        // ".1000" exists, ".1001" is tried next.
        long seconds = System.currentTimeMillis() / 1000;
        File sendingFile;
        do {
            sendingFile = new File(loggerDir, "." + seconds++);
        } while(sendingFile.exists());
        if(!sendingFile.getParentFile().exists()) {
            sendingFile.getParentFile().mkdirs();
        }

        try {
            os = new FileOutputStream(sendingFile);
            // getBytes uses the platform default charset; the bytes are copied to the file in 1 KB
            // chunks.
            stream = new ByteArrayInputStream(data.getBytes());
            byte[] buf = new byte[1024];
            while ((len = stream.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            // Rename the hidden temporary file to "<millis>_<tag>"
            sendingFile.renameTo(new File(loggerDir, String.format(Locale.CHINA, "%d_%s", date, this.tagName)));
        } catch (FileNotFoundException ffe) {
        } catch (IOException ioe) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns the subfolder of logDir/folder whose name is the largest number, creating folders
     * when needed.
     */
    protected File resolveDirectory(String folder) {
        File subFolder, dateFolder = null;
        long dir = 0L;
        subFolder = new File(logDir, folder);

        if(!subFolder.exists()) {
            subFolder.mkdirs();
        }

        // Names that do not parse as a long are skipped; among "12", "30" and "x", folder "30"
        // wins.
        File[] files = subFolder.listFiles(directoryFilter);
        if(files != null) {
            for(File temp : files) {
                String dateDirName = temp.getName();
                long dateDir = -1;
                try {
                    dateDir = Long.valueOf(dateDirName);
                    if(dateDir > dir) {
                        dir = dateDir;
                        dateFolder = temp;
                    }
                } catch (NumberFormatException ex) {
                    // Not a numeric folder name; skip it
                }
            }
        }

        if(dateFolder != null) {
            files = dateFolder.listFiles();
            // Counts every entry, not only log files; a folder with 501 entries is passed over for
            // a new one.
            if(files != null && files.length > 500) {
                // Log folder over 500 files, create new one.
                dateFolder = null;
            }
        }

        if(dateFolder == null) {
            // If a folder with this number already exists, mkdirs leaves it and that folder is
            // reused.
            String dirName = String.valueOf(System.currentTimeMillis() / 1000);
            // The folder is named after the epoch seconds, so a newer folder always has the larger
            // number.
            dateFolder = new File(subFolder, dirName);
            dateFolder.mkdirs();
        }

        return dateFolder;
    }
}
