/*
 * Carries one result of SlotSchedule.statusAt; every field is filled there, while only some fields
 * have getters.
 */
package cn.dradeno.like3phone.slot;

public class SlotStatus {
    long timestamp; // 请求的时间戳
    int date; // 请求的日期
    int weekDay; // 星期
    int slotId;
    boolean switchOn;
    /**
     * Epoch seconds of the first slot start on the slot's day.
     */
    int windowStart;
    /**
     * Epoch seconds at which the current slot started.
     */
    int windowEnd;
    /**
     * Epoch seconds at which the current slot ends, not the requested moment.
     */
    int currentTime;

    /**
     * yyyyMMdd of the slot's day; it is one day before date when the moment comes before the first
     * slot.
     */
    int dayDate;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setDayDate(int day) {this.dayDate = day;}

    public void setWeekDay(int day) {
        this.weekDay = day;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }

    public void setWindowStart(int windowStart) {
        this.windowStart = windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }

    public void setWindowEnd(int windowEnd) {
        this.windowEnd = windowEnd;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }
}
