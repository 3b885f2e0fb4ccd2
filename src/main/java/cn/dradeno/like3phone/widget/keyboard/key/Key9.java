/*
 * Supplies code '9'; toString yields "9", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 9.
 */
public class Key9 extends Key {
    @Override
    public char getCode() {
        return '9';
    }
}
