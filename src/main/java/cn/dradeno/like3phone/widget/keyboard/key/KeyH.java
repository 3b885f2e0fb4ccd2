/*
 * Supplies code 'H'; toString yields "H", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * H key.
 */
public class KeyH extends Key{
    @Override
    public char getCode() {
        return 'H';
    }
}
