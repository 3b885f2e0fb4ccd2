/*
 * Builds random strings from SecureRandom bytes, 16 characters unless a length is given. Each
 * character is one non-negative byte taken modulo the 62-character alphabet, and the first
 * character is always a digit.
 */
package cn.dradeno.like3phone.helper;

import java.security.SecureRandom;

public class RandomStrings {

    public static String randomString() {
        return randomString(16);
    }

    public static String randomString(int length) {
        byte[] line = new byte[1];
        SecureRandom rand = new SecureRandom();
        byte[] result = new byte[length];
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final int radix = alphabet.length();
        for (int i = 0; i < length; i++) {
            rand.nextBytes(line);
            // Negative bytes are discarded and i-- repeats the same position, so only byte values
            // 0 to 127 are used.
            if (line[0] >= 0) {
                if (i == 0) {
                    result[i] = (byte) alphabet.charAt(line[0] % 10);
                } else {
                    result[i] = (byte) alphabet.charAt(line[0] % radix);
                }
            } else {
                i--;
            }
        }

        return new String(result);
    }
}
