/*
 * Supplies code 'L'; toString yields "L", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * L key.
 */
public class KeyL extends Key {
    @Override
    public char getCode() {
        return 'L';
    }
}
