/*
 * Checks that SlotSchedule.statusAt maps times of one fixed day to slot ids and that hours before
 * dawn count as the previous night. Times come from at(), which uses the default time zone, and
 * the results are compared in milliseconds and seconds.
 */
package cn.dradeno.like3phone.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The day's slots by which orders are stamped and goods hidden: with the default times, 06:00
 * dawn (10) … 22:00 night (60); the small hours belong to the night before.
 */
public class SlotScheduleTest {

    private static long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 13, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void eachTimeOfDayFallsInItsSlot() {
        SlotSchedule schedule = new SlotSchedule();
        // 06:00 exactly falls in slot 10, 12:30 in slot 30 and 23:00 in slot 60.
        assertEquals(10, schedule.statusAt(at(6, 0)).getSlotId());
        assertEquals(30, schedule.statusAt(at(12, 30)).getSlotId());
        assertEquals(60, schedule.statusAt(at(23, 0)).getSlotId());
    }

    @Test
    public void theSmallHoursBelongToTheNightBefore() {
        SlotStatus status = new SlotSchedule().statusAt(at(3, 0));
        assertEquals(60, status.getSlotId());
        assertTrue(status.isSwitchOn());
        // getWindowEnd is in seconds, so it is scaled by 1000 to compare with at()'s milliseconds.
        assertTrue(status.getWindowEnd() * 1000L <= at(3, 0));
    }

    @Test
    public void theNightEndsAtTheNextDawn() {
        SlotSchedule schedule = new SlotSchedule();
        long dawn = at(6, 0) / 1000;
        // At 03:00 the night ends at 06:00 the same date. At 23:00 it ends at the next 06:00, 24 ×
        // 60 × 60 = 86400 seconds later.
        assertEquals(dawn, schedule.statusAt(at(3, 0)).getCurrentTime());
        assertEquals(dawn + 24 * 60 * 60, schedule.statusAt(at(23, 0)).getCurrentTime());
    }
}
