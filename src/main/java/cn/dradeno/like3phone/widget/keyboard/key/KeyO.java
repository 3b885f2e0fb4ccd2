/*
 * Supplies code 'O'; toString yields "O", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * O Key.
 */
public class KeyO extends Key{
    @Override
    public char getCode() {
        return 'O';
    }
}
