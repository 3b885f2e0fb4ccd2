/*
 * Produces random alphanumeric strings from SecureRandom, such as the 8-character request ids.
 */
package cn.dradeno.net.core;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
class RandomStrings {

    /**
     * 获取随机字符串，首字符为数字
     */
    public static String randomString(int length) {
        byte b[] = new byte[1];
        SecureRandom random = new SecureRandom();
        byte randomBytes[] = new byte[length];
        String characters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int charactersLength = characters.length();
        int i = 0;
        while (i < length) {
            random.nextBytes(b);
            int dig = b[0];
            // 负数字节丢弃重取
            if (dig < 0) {
                continue;
            }
            if (i == 0) {
                int startDig = dig % 10;
                randomBytes[i] = (byte) characters.charAt(startDig);
            } else {
                int pos = dig % charactersLength;
                randomBytes[i] = (byte) characters.charAt(pos);
            }
            i++;
        }
        return new String(randomBytes);
    }
}
