/*
 * Supplies code 'M'; toString yields "M", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * M key.
 */
public class KeyM extends Key{
    @Override
    public char getCode() {
        return 'M';
    }
}
