/*
 * Supplies code 'E'; toString yields "E", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * E key.
 */
public class KeyE extends Key{
    @Override
    public char getCode() {
        return 'E';
    }
}
