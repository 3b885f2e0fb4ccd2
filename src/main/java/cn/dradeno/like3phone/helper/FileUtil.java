/*
 * File helpers built on Guava Files: reading text or an MD5 digest, writing text or bytes,
 * deleting and copying trees, waiting for external storage, and reading a stored integer. I/O
 * errors are not thrown. The methods return an empty string, false or zero instead, or ignore the
 * error.
 */
package cn.dradeno.like3phone.helper;

import android.os.Environment;

import cn.dradeno.like3phone.application.SoftApplication;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns the whole file decoded as UTF-8. It returns empty when the path isn't a regular file
     * or can't be read, so an empty file and a failure look the same to callers.
     */
    public static String readFileText(File file) {
        String text = "";
        if (file.isFile()) {
            try {
                text = Files.toString(file, Charsets.UTF_8);
            } catch (IOException e) {
            }
        }
        return text;
    }

    /**
     * Returns the MD5 digest of the file's bytes as 32 lowercase hex characters. It returns empty
     * for null, a non-file or a read error.
     */
    public static String readTextFile(File fileToRead) {
        String text = "";
        if (fileToRead != null && fileToRead.isFile()) {
            try {
                text = Files.hash(fileToRead, com.google.common.hash.Hashing.md5()).toString();
            } catch (IOException e) {
            }
        }
        return text;
    }

    public static boolean writeText(File fileToWrite, String text) {
        boolean result = true;
        try {
            // Any existing content is replaced. A missing parent directory makes the write fail,
            // and false is returned.
            Files.write(text, fileToWrite, Charsets.UTF_8);
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    public static boolean writeBytes(File fileToWrite, byte[] bytes) {
        boolean result = true;

        try {
            // Same overwrite and failure rules as writeText, but the bytes are written as they
            // are, with no charset.
            Files.write(bytes, fileToWrite);
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * 递归删除一个文件或目录
     *
     * @return true, 删除申请成功
     */
    public static boolean deleteRecursively(File file) {
        // Children are deleted depth first, before their directory, because File.delete removes
        // only empty directories. After the first failure the && short-circuits, so no further
        // deletions are tried and the tree may be left partly deleted. A path that doesn't exist
        // returns true.
        boolean result = true;

        // we are only interested in a real file
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File content : files) {
                        result = result && deleteRecursively(content);
                    }
                }
            }
            result = result && file.delete();
        }
        return result;
    }

    /**
     * 递归删除一个目录中的所有内容，但不包括目录本身。
     */
    public static void deleteContents(File file) {
        if (!file.exists()) {
            return;
        }

        // listFiles returns null for a plain file, so a file passed in is deleted itself. For a
        // directory, each child is emptied and then deleted, and the directory itself stays.
        // Failures are ignored.
        File[] files = file.listFiles();
        if (files == null) {
            file.delete();
        } else {
            for (File content : files) {
                if (content.isDirectory()) {
                    deleteContents(content);
                }
                content.delete();
            }
        }
    }

    /**
     * 复制一个文件，或递归复制一个目录结构。
     *
     * @return 如果复制成功，返回true，否在false。
     */
    public static boolean copyFile(File from, File to) {
        // Example: copying directory a into b creates b/a and copies a's contents there, while
        // copying a file to b writes exactly to b.
        return copyRecursive(from, to, true);
    }

    private static boolean copyRecursive(File from, File to, boolean root) {
        if (from.isDirectory()) {
            if (!to.exists()) {
                if (!to.mkdirs()) {
                    return false;
                }
            }

            // Only the top call nests the source directory under its own name. Recursive calls
            // pass complete target paths, so subdirectories aren't nested twice.
            if (root) {
                to = new File(to, from.getName());
                if (!to.exists()) {
                    if (!to.mkdirs()) {
                        return false;
                    }
                }
            }

            String[] children = from.list();
            if (children != null) {
                for (String name : children) {
                    // The first child that fails aborts the copy and leaves what was already
                    // copied in place.
                    if (!copyRecursive(new File(from, name), new File(to, name), false)) {
                        return false;
                    }
                }
            }
        } else {
            File parent = to.getParentFile();
            // Missing parent directories are created first so that Files.copy can write the
            // target, overwriting it if present.
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            try {
                Files.copy(from, to);
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * 检查外部存储是否已经就绪。
     */
    public static boolean isExternalStorageMounted() {
        String state = null;

        // Polls up to 30 times with one-second sleeps, so it can block the calling thread for
        // about 30 seconds. An exception from the state query ends the loop early.
        for (int i = 0; i < 30; i++) {
            try {
                state = Environment.getExternalStorageState();
            } catch (Exception e) {
                break;
            }
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                break;
            }

            try {
                // An interrupt is swallowed and polling continues.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
        }

        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Reads an integer from the hidden file .networkSegment in the app's files directory. A
     * missing file gives empty text, which fails to parse. Any whitespace or non-numeric content
     * fails the same way, and the result is then 0.
     */
    public static int getNetworkSegment(){
        int i=0;
        try{
            File file = new File(SoftApplication.getAppContext().getFilesDir(), ".networkSegment");
            i = Integer.parseInt(readFileText(file));
        }catch (Exception e){}
        return i;
    }
}
