/*
 * Supplies code 'D'; toString yields "D", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * D key.
 */
public class KeyD extends Key {
    @Override
    public char getCode() {
        return 'D';
    }
}
