/*
 * Supplies code 'Q'; toString yields "Q", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Q key.
 */
public class KeyQ extends Key {
    @Override
    public char getCode() {
        return 'Q';
    }
}
