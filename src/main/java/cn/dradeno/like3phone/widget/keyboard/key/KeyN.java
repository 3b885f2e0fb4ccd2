/*
 * Supplies code 'N'; toString yields "N", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * N key.
 */
public class KeyN extends Key {
    @Override
    public char getCode() {
        return 'N';
    }
}
