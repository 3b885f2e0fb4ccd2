/*
 * Supplies a space character as its code, shown with the keyboard_blank string resource as label.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

import cn.dradeno.like3phone.R;

/**
 * Space keys.
 */
public class SpaceKey extends Key {
    @Override
    public char getCode() {
        return ' ';
    }

    @Override
    public int getLabelRes() {
        return R.string.keyboard_blank;
    }
}
