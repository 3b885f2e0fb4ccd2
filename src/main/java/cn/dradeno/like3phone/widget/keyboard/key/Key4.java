/*
 * Supplies code '4'; toString yields "4", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 4.
 */
public class Key4 extends Key {
    @Override
    public char getCode() {
        return '4';
    }
}
