/*
 * Builds random strings of digits and ASCII letters from SecureRandom bytes, drawing one byte at a
 * time.
 */
package cn.dradeno.rpc.util;

import java.security.SecureRandom;

public class RandomIds 
{
		
	public static String randomString (int length)
	{
		String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		byte[] bytes = new byte[1];
		SecureRandom secureRandom = new SecureRandom();
		byte[] buff = new byte[length];
		int  i = 0;
		int charLength = chars.length();
		while (i < length)
		{
			secureRandom.nextBytes(bytes);
			int pos = bytes[0];
			// Negative bytes are discarded and redrawn, so pos is 0 to 127. For example, byte 75
			// gives '5' as the first character (75 % 10) and 'd' later (75 % 62 = 13).
			if (pos<0)
			{
				continue;
			}
			else if (i == 0)
			{
				// 首字符只取数字
				buff[i++] = (byte)chars.charAt(pos%10);
			}
			else
			{
				buff[i++] = (byte)chars.charAt(pos%charLength);
			}
		}
		
		return new String (buff);
	}
}
