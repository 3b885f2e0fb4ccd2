/*
 * One time slot with its id, name, alias, switch state and start time. The static lookups map the
 * six period keys and their _switch keys to ids 10 to 60 by position and return 0 for an unknown
 * key.
 */
package cn.dradeno.like3phone.slot;

public class SlotItem {
    public static final String[] PERIOD_NAMES = {"dawn", "morning", "noon", "afternoon", "evening", "night"};
    public static final String[] SWITCH_KEYS = {"dawn_switch", "morning_switch", "noon_switch", "afternoon_switch", "evening_switch", "night_switch"};

    int id;
    String name;
    String alias;
    boolean enabled;
    String timeText;
    /**
     * Seconds after the start of the slot's day; normalizeTimes can push it past 86400.
     */
    int timeSeconds;

    public static int idOfPeriod(String period) {
        int id = 0;
        for (int i = 0; i < SlotItem.PERIOD_NAMES.length; i++) {
            if (SlotItem.PERIOD_NAMES[i].equals(period)) {
                id = (i + 1) * 10;
                break;
            }
        }
        return id;
    }

    public static int idOfSwitch(String key) {
        int id = 0;
        for (int i = 0; i < SlotItem.SWITCH_KEYS.length; i++) {
            if (SlotItem.SWITCH_KEYS[i].equals(key)) {
                id = (i + 1) * 10;
                break;
            }
        }
        return id;
    }

    public SlotItem(int id) {
        this.id = id;
    }
}
