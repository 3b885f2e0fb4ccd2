/*
 * Supplies code 'I'; toString yields "I", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * 按键I
 */
public class KeyI extends Key {
    @Override
    public char getCode() {
        return 'I';
    }
}
