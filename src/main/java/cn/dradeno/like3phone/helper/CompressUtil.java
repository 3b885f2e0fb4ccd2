/*
 * Compresses files in two ways: one file into a gzip file, or a file or directory tree into a zip
 * stream the caller has already opened. For the tree, it recurses through directories and builds
 * each entry name from its parent's path.
 */
package cn.dradeno.like3phone.helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

    /**
     * Errors are printed and passed on to the caller. An exception in the middle leaves both
     * streams open and the output may be partial.
     */
    public static void gzipFile(File input, File output) throws IOException {
        try {

            FileInputStream in = new FileInputStream(input);
            GZIPOutputStream gout = new GZIPOutputStream(new FileOutputStream(output));
            // Data is copied in 1 KiB chunks. Closing the gzip stream writes the trailer, so the
            // output isn't a complete gzip file until gout.close runs.
            byte[] buf = new byte[1024];
            int num;
            while ((num = in.read(buf)) != -1) {
                gout.write(buf, 0, num);
            }

            in.close();
            gout.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Adds sources to toZip under dir, and the caller must still finish and close toZip. Example:
     * dir "" and file a.txt gives entry "a.txt", while dir "logs" gives "logs" + File.separator +
     * "a.txt". A directory recurses with its own entry name as the new dir.
     */
    public static void addFileToZip(final File sources, final ZipOutputStream toZip, String dir) throws IOException {
        String entryName = dir + (dir.trim().length() == 0 ?
                "" : File.separator) + sources.getName();

        if (!sources.isDirectory()) {

            byte[] buffer = new byte[1024 * 1024];
            int read;

            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(sources), 1024 * 1024);
            ZipEntry ze = new ZipEntry(entryName);
            toZip.putNextEntry(ze);

            while (-1 != (read = bufferedInputStream.read(buffer))) {
                toZip.write(buffer, 0, read);
            }
            bufferedInputStream.close();
            // Each file becomes one entry, closed before the next one starts.
            toZip.flush();
            toZip.closeEntry();
        } else {
            File[] files = sources.listFiles();
            // listFiles returns null on an I/O error. Such a directory adds nothing, and an empty
            // directory adds no entry either.
            if (files != null) {
                for (File sourceFile : files) {
                    addFileToZip(sourceFile, toZip, entryName);
                }
            }
        }
    }
}
