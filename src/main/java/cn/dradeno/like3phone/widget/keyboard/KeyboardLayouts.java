/*
 * Fills a MyKeyboard with key pages and its three-key bottom row. Each page is a KeyGroup whose
 * row index is used as keys per row, so the 12-key numpad (row index 3) draws as 4 rows of 3 and
 * the 30-key letter page (row index 10) as 3 rows of 10. Both methods set the pages before the
 * bottom keys, and setKeys ignores any list that does not hold exactly three keys.
 */
package cn.dradeno.like3phone.widget.keyboard;

import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.key.KeyGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyboardLayouts {

    private static final Key[] qwertyKeys = new Key[]{
            KeyDefinitions.KEY_Q, KeyDefinitions.KEY_W, KeyDefinitions.KEY_E, KeyDefinitions.KEY_R, KeyDefinitions.KEY_T, KeyDefinitions.KEY_Y, KeyDefinitions.KEY_U, KeyDefinitions.KEY_I, KeyDefinitions.KEY_O, KeyDefinitions.KEY_P,
            KeyDefinitions.KEY_A, KeyDefinitions.KEY_S, KeyDefinitions.KEY_D, KeyDefinitions.KEY_F, KeyDefinitions.KEY_G, KeyDefinitions.KEY_H, KeyDefinitions.KEY_J, KeyDefinitions.KEY_K, KeyDefinitions.KEY_L, KeyDefinitions.BACKSPACE_KEY,
            KeyDefinitions.CANCEL_KEY, KeyDefinitions.KEY_Z, KeyDefinitions.KEY_X, KeyDefinitions.KEY_C, KeyDefinitions.KEY_V, KeyDefinitions.KEY_B, KeyDefinitions.KEY_N, KeyDefinitions.KEY_M, KeyDefinitions.UNDERSCORE_KEY, KeyDefinitions.CANCEL_KEY
    };
    private static final Key[] numpadKeys = new Key[]{
            KeyDefinitions.KEY_7, KeyDefinitions.KEY_8, KeyDefinitions.KEY_9,
            KeyDefinitions.KEY_4, KeyDefinitions.KEY_5, KeyDefinitions.KEY_6,
            KeyDefinitions.KEY_1, KeyDefinitions.KEY_2, KeyDefinitions.KEY_3,
            KeyDefinitions.KEY_0, KeyDefinitions.DOT_KEY, KeyDefinitions.BACKSPACE_KEY
    };

    /**
     * One page only, so the keyboard hides its page dots.
     */
    public static void showNumpad(MyKeyboard keyboard, List<Key> keys) {
        KeyGroup numpad = new KeyGroup();
        numpad.setRowIndex(3);
        numpad.setKeys(Arrays.asList(numpadKeys));

        List<KeyGroup> keyGroups = new ArrayList<>();
        keyGroups.add(numpad);
        keyboard.setPages(keyGroups);
        keyboard.setKeys(keys);
    }

    /**
     * Builds fresh KeyGroups on every call, and setPages swaps in the new list, so the pager
     * rebuilds its pages from scratch.
     */
    public static void showNumpadAndQwerty(MyKeyboard keyboard, List<Key> keys, int keyboardMode) {
        KeyGroup numpad = new KeyGroup();
        numpad.setRowIndex(3);
        numpad.setKeys(Arrays.asList(numpadKeys));

        KeyGroup qwerty = new KeyGroup();
        qwerty.setRowIndex(10);
        qwerty.setKeys(Arrays.asList(qwertyKeys));

        // Two pages, so the dots are shown with the first page highlighted.
        List<KeyGroup> groups = new ArrayList<>();
        // mode 150002 shows the letter page first
        if (keyboardMode == 150002) {
            groups.add(qwerty);
            groups.add(numpad);
        } else {
            groups.add(numpad);
            groups.add(qwerty);
        }

        keyboard.setPages(groups);
        keyboard.setKeys(keys);
    }
}
