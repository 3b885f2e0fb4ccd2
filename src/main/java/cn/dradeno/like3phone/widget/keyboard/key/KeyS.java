/*
 * Supplies code 'S'; toString yields "S", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * S key.
 */
public class KeyS extends Key {
    @Override
    public char getCode() {
        return 'S';
    }
}
