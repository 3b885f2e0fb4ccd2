/*
 * Supplies code 0x1b (Escape per Key's doc), labeled by the keyboard_clear string resource.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

import cn.dradeno.like3phone.R;

public class ClearKey extends Key {
    @Override
    public char getCode() {
        return '\u001b';
    }

    @Override
    public int getLabelRes() {
        return R.string.keyboard_clear;
    }
}
