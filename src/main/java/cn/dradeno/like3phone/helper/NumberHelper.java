/*
 * Formats and rounds doubles for display and price handling, and offers lenient parsing and digit
 * checks. Arithmetic goes through BigDecimal.valueOf, so values use their shortest decimal text
 * rather than the binary fraction.
 */
package cn.dradeno.like3phone.helper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberHelper {

    /**
     * 保留两位小数的浮点数格式化
     */
    public static String formatTwoDecimals(double value) {
        // DecimalFormat rounds half-even by default, and the two trailing zeros are forced:
        // 3.14159 gives 3.14, and 2 gives 2.00.
        DecimalFormat df = new DecimalFormat("#####0.00");
        return df.format(value);
    }

    /**
     * 去除尾零的浮点数格式化
     */
    public static String formatTrimmed(double value) {
        DecimalFormat df = new DecimalFormat("##.######");
        return df.format(value);
    }

    /**
     * 有小数部分时保留三位小数, 否则按整数格式化
     */
    public static String formatPrice(double value) {
        // Adding 0.9999 and then truncating lifts any value with a fraction of about 0.0001 or
        // more above the floor. For 2.5 this gives 3 against 2, so three decimals are used
        // (2.500); 2.00005 gives 2 against 2 and prints as 2.
        int ceiling = (int) (value + 0.9999);
        int floor = (int) value;
        DecimalFormat format;

        if (ceiling > floor) {
            format = new DecimalFormat("#####0.000");
        } else {
            format = new DecimalFormat("######");
        }

        return format.format(value);
    }

    /**
     * 对输入价格进行截位处理
     * 0: 原样, 1: 舍去取整, 2: 舍去保留一位小数, 3: 四舍五入取整, 4: 四舍五入保留一位小数, 其他: 远离零取整
     */
    public static double roundTo(double value, String mode) {
        if (mode.equals("0")) {
            return value;
        }
        // Mode 2 keeps this ROUND_DOWN default with scale 1. For 2.56: mode 1 gives 2, mode 2
        // gives 2.5, mode 3 gives 3, mode 4 gives 2.6, and any other non-null mode rounds away
        // from zero to 3. mode must not be null.
        int roundingMode = BigDecimal.ROUND_DOWN;
        int scale = 0;
        if (mode.equals("1")) {
            roundingMode = BigDecimal.ROUND_DOWN;
        } else if (mode.equals("2")) {
            scale = 1;
        } else if (mode.equals("3")) {
            roundingMode = BigDecimal.ROUND_HALF_UP;
        } else if (mode.equals("4")) {
            roundingMode = BigDecimal.ROUND_HALF_UP;
            scale = 1;
        } else {
            roundingMode = BigDecimal.ROUND_UP;
        }
        value = BigDecimal.valueOf(value).setScale(scale, roundingMode)
                .doubleValue();
        return value;
    }

    /**
     * 判断是否为整数
     */
    public static boolean isWholeNumber(double value) {
        boolean result = true;

        String strDouble = String.valueOf(value);

        if (strDouble.contains(".")) {
            try {
                // Reads the digits after the point as an integer: 1.0 gives 0 and counts as whole,
                // while 1.5 gives 5 and does not. Text such as 1.0E10 fails to parse, so the
                // method returns false.
                Integer decimalPart = Integer.valueOf(strDouble.substring(
                        strDouble.indexOf(".") + 1, strDouble.length()));

                if (decimalPart > 0) {
                    result = false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return result;
    }

    /**
     * 精确加法
     */
    public static double add2(double v1, double v2) {
        BigDecimal b1 = BigDecimal.valueOf(v1);
        BigDecimal b2 = BigDecimal.valueOf(v2);
        // valueOf works from the double's decimal text, so 0.1 + 0.2 becomes exactly 0.3 before
        // converting back.
        return b1.add(b2).doubleValue();
    }

    /**
     * 精确乘法
     */
    public static double multiply2(double v1, double v2) {
        BigDecimal b1 = BigDecimal.valueOf(v1);
        BigDecimal b2 = BigDecimal.valueOf(v2);
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 字符串自动转成Double型, 无法解析时返回 0
     */
    public static double parseDouble(String value) {
        double result = 0.0d;
        try {
            result = Double.valueOf(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * 判断是否为数字字符串
     */
    public static boolean isDigits(String input) {
        // The star also matches the empty string, so "" counts as digits.
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(input);
        return m.matches();
    }
}
