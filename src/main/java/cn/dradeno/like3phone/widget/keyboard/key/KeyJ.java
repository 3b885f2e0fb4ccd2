/*
 * Supplies code 'J'; toString yields "J", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * J key.
 */
public class KeyJ extends Key{
    @Override
    public char getCode() {
        return 'J';
    }
}
