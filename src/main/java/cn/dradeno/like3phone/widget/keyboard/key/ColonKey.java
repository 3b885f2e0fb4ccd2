/*
 * Supplies code ':'; toString yields ":", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Colon key.
 */
public class ColonKey extends Key{
    @Override
    public char getCode() {
        return ':';
    }
}
