/*
 * Collects log text into an optional file and an optional in-memory buffer, and every append goes
 * to whichever of the two is active. Once the file is written, commit renames it to the target
 * given to setTarget, while reset deletes it and drops the buffer. A caller therefore appends,
 * flushes or closes, then either commits or resets.
 */
package cn.dradeno.net.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private final long limit;
    private final File file;
    private final PrintWriter writer;
    private OutputStream stream;
    private File target; // 目标文件
    private StringWriter buffer; // 缓存

    public Logger() {
        this(0, null);
    }

    public Logger(long limit, File file) {
        this.limit = limit;
        this.file = file;
        // FileOutputStream truncates an existing file. If the file cannot be opened, stream and
        // writer stay null and isOpen returns false, leaving only the buffer.
        if (file != null) {
            try {
                this.stream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                this.stream = null;
            }
        }
        if (this.stream != null) {
            this.writer = new PrintWriter(stream);
        } else {
            this.writer = null;
        }
    }

    public void enableBuffer() {
        if (this.buffer == null) {
            this.buffer = new StringWriter(1024);
        }
    }

    public boolean isOpen() {
        return this.stream != null;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * A null text is skipped for the file, but StringWriter.append(null) adds the four characters
     * "null" to the buffer.
     */
    public Logger append(String text) {
        if (this.writer != null && text != null) {
            this.writer.write(text.toCharArray());
        }
        if (this.buffer != null) {
            this.buffer.append(text);
        }
        return this;
    }

    public Logger appendThrowable(Throwable e) {
        StringWriter writer = new StringWriter(1024);
        e.printStackTrace(new PrintWriter(writer));
        append(writer.toString());
        return this;
    }

    public Logger appendDivider() {
        final String header =
                "================================================================================\n";
        append(header);
        return this;
    }

    public Logger appendNewline() {
        append("\n");
        return this;
    }

    public void flush() {
        if (this.writer != null) {
            this.writer.flush();
        }
    }

    public void close() {
        if (this.writer != null) {
            this.writer.close();
        }
    }

    /**
     * Returns true when there is nothing to move: no file, a file that failed to open, or no
     * target. Otherwise it returns the result of File.renameTo.
     */
    public boolean commit() {
        if (this.file == null || this.stream == null || this.target == null) {
            return true;
        } else {
            return this.file.renameTo(this.target);
        }
    }

    public String getBuffer() {
        String str = "";
        if (buffer != null) {
            str = buffer.toString();
        }
        return str;
    }

    /**
     * After reset the buffer is null, so later appends are not buffered until enableBuffer is
     * called again. The file writer stays open.
     */
    public void reset() {
        // 删除本地文件
        if (file != null && file.exists()) {
            file.delete();
        }
        if (buffer != null) {
            // 清除缓存
            buffer.getBuffer().setLength(0);
            buffer = null;
        }
    }
}
