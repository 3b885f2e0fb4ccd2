/*
 * Parses JSON into a type given by a class or a Gson TypeToken, building a new Gson with a date
 * pattern on each call. Blank input or any parse failure gives null instead of an exception. The
 * shorter overloads pass a null pattern, and false for serializeNulls, to the full ones.
 */
package cn.dradeno.like3phone.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class JsonUtil {

    public static <T> T fromJson(String json, TypeToken<T> token, String datePattern) {
        T instance = null;
        if (!isBlank(json)) {
            GsonBuilder builder = new GsonBuilder();

            String pattern = datePattern;
            if (isBlank(pattern)) {
                // Default date format, down to milliseconds, used when the pattern is blank.
                pattern = "yyyy-MM-dd HH:mm:ss SSS";
            }

            builder.setDateFormat(pattern);
            Gson gson = builder.create();

            try {
                // Catching Exception also covers Gson's syntax and type errors, so malformed JSON
                // and mismatched types both return null.
                instance = gson.fromJson(json, token.getType());
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public static <T> T fromJson(String json, TypeToken<T> token) {
        return fromJson(json, token, null);
    }

    public static <T> T fromJson(String json, Class<T> type, String datePattern, boolean serializeNulls) {
        T instance = null;
        if (!isBlank(json)) {
            GsonBuilder builder = new GsonBuilder();

            // Adds Gson's serializeNulls setting to the builder when the flag is set.
            if (serializeNulls) {
                builder.serializeNulls();
            }

            String pattern = datePattern;
            if (isBlank(pattern)) {
                pattern = "yyyy-MM-dd HH:mm:ss SSS";
            }
            builder.setDateFormat(pattern);

            Gson gson = builder.create();
            try {
                instance = gson.fromJson(json, type);
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public static <T> T fromJson(String json, Class<T> type, String datePattern) {
        return fromJson(json, type, datePattern, false);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, type, null);
    }

    /**
     * A whitespace-only string counts as blank, so "  " returns null without parsing.
     */
    private static boolean isBlank(String string) {
        return string == null || "".equals(string.trim());
    }
}
