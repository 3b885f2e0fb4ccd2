/*
 * Supplies code 'A'; toString yields "A", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * A key.
 */
public class KeyA extends Key {
    @Override
    public char getCode() {
        return 'A';
    }
}
