/*
 * Supplies code 'W'; toString yields "W", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * W key.
 */
public class KeyW extends Key{
    @Override
    public char getCode() {
        return 'W';
    }
}
