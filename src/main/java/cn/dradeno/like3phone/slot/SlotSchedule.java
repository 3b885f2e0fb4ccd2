/*
 * Holds six slots that divide each day by their start times and finds which slot covers a given
 * moment. The constructor creates slots 10 to 60 with default times; SlotConfigLoader then
 * overrides them through the setters and calls normalizeTimes. statusAt rebuilds the boundary
 * array from the slot times on every call and searches it, so the times must not decrease from one
 * slot to the next.
 */
package cn.dradeno.like3phone.slot;

import java.util.Calendar;

// SlotSchedule: 处理当天时间与槽位的关系
public class SlotSchedule {
    private SlotItem slots[];
    // 区间边界: 0, 各槽位时间, 24:00 + 第一个槽位时间
    private int boundaries[];

    public SlotStatus getCurrentStatus() {
        return statusAt(System.currentTimeMillis());
    }

    public SlotStatus statusAt(long timeMillis) {
        SlotStatus status = new SlotStatus();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        // Seconds since local midnight of the requested moment.
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        // d packs the requested day into an int as yyyyMMdd and is never shifted, unlike dayDate.
        int d = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

        int queueSize = slots.length;
        for (int i = 0; i < queueSize; i++) {
            boundaries[i + 1] = slots[i].timeSeconds;
        }
        boundaries[0] = 0;
        boundaries[queueSize + 1] = 24 * 60 * 60 + slots[0].timeSeconds;

        // A moment at or after the last slot's start falls in interval i = 6, which ends at the
        // next day's first slot start.
        int slotIdx = 6;
        int i = 0;
        for (; i <= queueSize; i++) {
            if (boundaries[i] <= currentTime && currentTime < boundaries[i + 1]) {
                slotIdx = i;
                break;
            }
        }

        int end = boundaries[i + 1];
        int nextSlotId = 0;

        // Before the first slot of the day, the moment belongs to the previous day's last slot.
        // Example with defaults at 03:00: slotId becomes 60, the date and midnight move back one
        // day, and end becomes 21600 + 86400 = 108000, which is today's 06:00.
        if (slotIdx == 0) { // 00:00 ~ [0]
           // 今天属于昨天的最后一个Slot
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            end += 24 * 60 * 60;
            slotIdx = queueSize - 1;
            nextSlotId = idOfSlot(slotIdx);
        } else if (slotIdx == 7) { // >= [queueSize, 24:00)
// 今天属于明天的第一个Slot
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            slotIdx = 0;
            nextSlotId = 10;
        } else {
            // Interval i lies between the starts of slots i - 1 and i, so the slot is i - 1.
            // Example with defaults at 10:00: i = 2, slot 1, slotId 20, end 39600.
            slotIdx -= 1;
            nextSlotId = idOfSlot(slotIdx);
        }

        int dayDate = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        // Maps Sunday to 7, so Monday is 1 and Sunday is 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0, ...
        day = day == 0 ? 7 : day;

        // Midnight of the slot's day in the default time zone; MILLISECOND is not reset, but the
        // division by 1000 drops it.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long minTimestamp = calendar.getTimeInMillis() / 1000;
        int start = (int)minTimestamp + slots[0].timeSeconds;
        // windowStart is the day's first slot start and windowEnd the current slot's start, both
        // in epoch seconds; currentTime below holds where the current slot ends.
        int windowEnd = (int)minTimestamp + slots[slotIdx].timeSeconds;

        status.setTimestamp(timeMillis);
        status.setDate(d);
        status.setDayDate(dayDate);
        status.setWeekDay(day);
        status.setSlotId(nextSlotId);
        status.setSwitchOn(slots[slotIdx].enabled);
        status.setWindowStart(start);
        status.setWindowEnd(windowEnd);
        status.setCurrentTime((int)minTimestamp + end);

        return status;
    }

    /**
     * Resets every slot to enabled with start times 06:00, 09:00, 11:00 (39600 seconds), 15:00,
     * 17:00 and 22:00.
     */
    public void applyDefaults() {
        slots[0].enabled = true;
        slots[0].timeText = "06:00";
        slots[0].timeSeconds = 6 * 3600;

        slots[1].enabled = true;
        slots[1].timeText = "09:00";
        slots[1].timeSeconds = 9 * 3600;

        slots[2].enabled = true;
        slots[2].timeText = "11:00";
        slots[2].timeSeconds = 39600;

        slots[3].enabled = true;
        slots[3].timeText = "15:00";
        slots[3].timeSeconds = 15 * 3600;

        slots[4].enabled = true;
        slots[4].timeText = "17:00";
        slots[4].timeSeconds = 17 * 3600;

        slots[5].enabled = true;
        slots[5].timeText = "22:00";
        slots[5].timeSeconds = 22 * 3600;
    }

    public SlotSchedule() {
        slots = new SlotItem[6];
        // Two more entries than slots: the leading 0 and the wrapped end, which is 24:00 plus the
        // first start.
        boundaries = new int[7 + 1];

        slots[0] = new SlotItem(10);
        slots[1] = new SlotItem(20);
        slots[2] = new SlotItem(30);
        slots[3] = new SlotItem(40);
        slots[4] = new SlotItem(50);
        slots[5] = new SlotItem(60);

        this.applyDefaults();
    }

    /**
     * Moves each slot forward by whole days until it is not earlier than the slot before it.
     * Example: 17:00 followed by 01:00 turns 3600 into 90000.
     */
    public void normalizeTimes() {
        for (int i = 1; i < slots.length; i++) {
            while (slots[i].timeSeconds < slots[i - 1].timeSeconds) {
                slots[i].timeSeconds += 24 * 60 * 60;
            }
        }
    }

    /**
     * An out-of-range slot index is ignored silently, here and in the other three setters.
     */
    public void setTime(int slot, String timeText, int timeSeconds) {
        if (slot < 0 || slot >= slots.length)
            return;
        slots[slot].timeText = timeText;
        slots[slot].timeSeconds = timeSeconds;
    }

    public void setEnabled(int slot, boolean enabled) {
        if (slot < 0 || slot >= slots.length)
            return;
        slots[slot].enabled = enabled;
    }

    public void setSlotInfo(int slot, String name, String timeText, int timeSeconds) {
        if (slot < 0 || slot >= slots.length)
            return;
        slots[slot].name = name;
        slots[slot].timeText = timeText;
        slots[slot].timeSeconds = timeSeconds;
    }

    public void setAliasAndEnabled(int slot, String name, boolean enabled) {
        if (slot < 0 || slot >= slots.length)
            return;
        slots[slot].alias = name;
        slots[slot].enabled = enabled;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (i > 0)
                builder.append(", ");
            builder.append(slots[i].id).append(" ").append(slots[i].enabled ? "open" : "close").append("(")
                    .append(slots[i].alias).append(") ").append(slots[i].timeText)
                    .append("(").append(slots[i].name).append(")");
        }
        return builder.toString();
    }

    public int idOfSlot(int slot) {
        return (slot + 1) * 10;
    }

    /**
     * 10 maps to 0 and 60 to 5; 70 wraps to 0 through the modulo. idOfSlot reverses this for
     * indexes 0 to 5.
     */
    public int slotIndexOf(int id) {
        return (id / 10 - 1) % slots.length;
    }
}
