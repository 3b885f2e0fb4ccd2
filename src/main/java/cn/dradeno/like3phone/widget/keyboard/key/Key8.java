/*
 * Supplies code '8'; toString yields "8", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 8.
 */
public class Key8 extends Key {
    @Override
    public char getCode() {
        return '8';
    }
}
