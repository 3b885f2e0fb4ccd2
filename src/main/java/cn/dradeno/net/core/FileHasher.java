/*
 * Computes a file's SHA-1 digest as 40 uppercase hex characters, returning "" when the algorithm
 * is unavailable or the file cannot be read.
 */
package cn.dradeno.net.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件 SHA-1 十六进制摘要计算工具
 */
public class FileHasher {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] data) {
        char[] chars = new char[2 * data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking turns the signed byte into 0..255, and the high nibble is written first, so
            // the byte 0xAF (-81) gives "AF".
            int j = data[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[j >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[j & 0x0F];
        }
        return new String(chars);
    }

    public static String sha1(File file) {
        String hashString;
        InputStream input = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Streams the file in 8 KB chunks so it is never fully loaded into memory. read
            // returns -1 at end of file, which ends the loop.
            while ((len = input.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, len);
            }
            hashString = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            hashString = "";
        } catch (IOException e) {
            hashString = "";
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hashString;
    }
}
