/*
 * Supplies code 'C'; toString yields "C", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * C key.
 */
public class KeyC extends Key {
    @Override
    public char getCode() {
        return 'C';
    }
}
