/*
 * Supplies code 'P'; toString yields "P", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * P key.
 */
public class KeyP extends Key {
    @Override
    public char getCode() {
        return 'P';
    }
}
