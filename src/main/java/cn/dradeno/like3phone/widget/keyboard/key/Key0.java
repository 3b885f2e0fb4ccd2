/*
 * Supplies code '0'; toString yields "0", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 0.
 */
public class Key0 extends Key {
    @Override
    public char getCode() {
        return '0';
    }
}
