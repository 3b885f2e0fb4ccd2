/*
 * Supplies code 'V'; toString yields "V", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * V key.
 */
public class KeyV extends Key {
    @Override
    public char getCode() {
        return 'V';
    }
}
