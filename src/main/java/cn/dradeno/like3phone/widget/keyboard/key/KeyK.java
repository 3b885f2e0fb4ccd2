/*
 * Supplies code 'K'; toString yields "K", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * K Key.
 */
public class KeyK extends Key {
    @Override
    public char getCode() {
        return 'K';
    }
}
