/*
 * Reports whether the list stored under a key in AppState's counts map contains an entry, by
 * equals. A missing map, key or list gives false.
 */
package cn.dradeno.like3phone.helper;

import java.util.List;
import java.util.Map;

import cn.dradeno.like3phone.state.AppState;

public class ConfigLookup {

    public static boolean containsEntry(String key, String entry) {
        boolean contained = false;
        Map<String, List<String>> counts = AppState.getInstance().counts();
        if (counts != null && counts.containsKey(key)) {
            List<String> values = counts.get(key);
            if (values != null) {
                contained = values.contains(entry);
            }
        }
        return contained;
    }

}
