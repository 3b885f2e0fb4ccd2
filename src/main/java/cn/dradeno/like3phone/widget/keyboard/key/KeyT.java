/*
 * Supplies code 'T'; toString yields "T", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * T key.
 */
public class KeyT extends Key {
    @Override
    public char getCode() {
        return 'T';
    }
}
