/*
 * Returns the part of a member number before its first '@', or the whole string when there is
 * none. Null or empty input gives an empty string.
 */
package cn.dradeno.like3phone.helper;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;

public class AtSegmentUtil {

    private static final Splitter atSplitter = Splitter.on('@');

    public static String firstSegment(String memberNo) {
        if (Strings.isNullOrEmpty(memberNo)) {
            return "";
        }

        // The splitter keeps empty parts, so "@abc" yields an empty first segment.
        List<String> segments = atSplitter.splitToList(memberNo);
        return segments != null && !segments.isEmpty() ?
                segments.get(0) : "";
    }
}
