/*
 * Supplies code '\b' (Back per Key's doc), repeat count 1 rather than Key's 0, and the back_space
 * icon.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

import cn.dradeno.like3phone.R;

/**
 * Backspace keys.
 */
public class BackspaceKey extends Key {
    @Override
    public char getCode() {
        return '\b';
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public int getIconRes() {
        return R.drawable.back_space;
    }
}
