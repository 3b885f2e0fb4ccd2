/*
 * Supplies code '7'; toString yields "7", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 7.
 */
public class Key7 extends Key {
    @Override
    public char getCode() {
        return '7';
    }
}
