/*
 * Builds a SlotSchedule for a shop from its slot rows in shop_config. Rows are read in id order
 * and passed to a RowParser, which applies only the first usable row for each key. Switch keys set
 * a slot's enabled flag and period keys set its start time. Keys with no row keep the constructor
 * defaults, and normalizeTimes runs last so start times never decrease from slot to slot.
 */
package cn.dradeno.like3phone.slot;

import android.database.Cursor;

import cn.dradeno.db.api.DbHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 从shop_config表中读取slot时间及开关设置
public class SlotConfigLoader {
    public static SlotSchedule loadSchedule(DbHelper dbHelper, int shopId) {
        SlotSchedule schedule = new SlotSchedule();

        Cursor cursor = null;
        // With ORDER BY id and the parser's seen-key check, the lowest-id row wins when a key
        // appears more than once.
        String sql = "SELECT cfg_key,cfg_value,id FROM shop_config WHERE namespace='slot' AND shop_id=? AND deleted=0 AND cfg_key in (" +
                "'dawn','morning','noon','afternoon','evening','night'," +
                "'dawn_switch','morning_switch','noon_switch','afternoon_switch','evening_switch','night_switch'" +
                ") ORDER BY id;";
        String[] selectArgs = new String[] { String.valueOf(shopId) };
        RowParser parser = new RowParser(schedule);

        try {
            cursor = dbHelper.rawQuery(sql, selectArgs);
            // An empty result leaves every slot at its default.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    parser.readRow(cursor);
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        schedule.normalizeTimes();
        return schedule;
    }

    /**
     * Maps one key and value onto the schedule. A switch value of exactly "0" enables the slot and
     * any other text disables it. In loadSchedule the third column is id, so alias receives that
     * row's id text.
     */
    private static void applyRow(SlotSchedule schedule, Pattern timePattern, String alias, String key, String text) {
        int id = SlotItem.idOfSwitch(key);
        if (id > 0) {   // 处理开关配置
            int slot = schedule.slotIndexOf(id);
            if (alias == null) {
                schedule.setEnabled(slot, "0".equals(text));
            } else {
                schedule.setAliasAndEnabled(slot, alias, "0".equals(text));
            }

        } else { // 处理时间配置
            Matcher matcher = timePattern.matcher(text);
            // find() accepts a match anywhere in the text and ignores the rest; text with no match
            // leaves the slot unchanged. Example: "07：30" gives 7 * 3600 + 30 * 60 = 27000. Hours
            // and minutes are not range-checked.
            if (!matcher.find()) {
                return;
            }

            // 将时、分转换为一天中的秒数
            int hour = Integer.valueOf(matcher.group(1));
            int minute = Integer.valueOf(matcher.group(2));
            int seconds = hour * 60 * 60 + minute * 60;
            id = SlotItem.idOfPeriod(key);

            if (id > 0) {
                int slot = schedule.slotIndexOf(id);
                if (alias == null) {
                    schedule.setTime(slot, text, seconds);
                } else {
                    // setSlotInfo stores alias in the slot's name field.
                    schedule.setSlotInfo(slot, alias, text, seconds);
                }
            }
        }
    }

    /**
     * Remembers the keys already applied; readRow returns false in every case. A null key or value
     * is skipped without being marked seen, so a later row for that key can still apply.
     */
    static class RowParser {
        SlotSchedule schedule;
        private Map<String, Boolean> seenKeys = new HashMap<String, Boolean>();
        /**
         * Accepts an ASCII or a full-width colon between the hour and minute digits.
         */
        Pattern timePattern = Pattern.compile("(\\d+)[:：](\\d+)");

        RowParser(SlotSchedule schedule) {
            this.schedule = schedule;
        }

        public boolean readRow(Cursor cursor) {
            String key = cursor.getString(0);
            if (key == null || seenKeys.containsKey(key))
                return false;

            String text = cursor.getString(1);
            if (text == null)
                return false;

            String alias = null;
            if (cursor.getColumnCount() > 2)
                alias = cursor.getString(2);

            seenKeys.put(key, null);
            applyRow(schedule, timePattern, alias, key, text);

            return false;
        }
    }
}
