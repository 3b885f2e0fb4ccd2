/*
 * Supplies code 'B'; toString yields "B", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * B key.
 */
public class KeyB extends Key {
    @Override
    public char getCode() {
        return 'B';
    }
}
