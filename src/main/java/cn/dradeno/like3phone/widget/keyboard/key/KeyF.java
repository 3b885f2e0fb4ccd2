/*
 * Supplies code 'F'; toString yields "F", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * F key.
 */
public class KeyF extends Key {
    @Override
    public char getCode() {
        return 'F';
    }
}
