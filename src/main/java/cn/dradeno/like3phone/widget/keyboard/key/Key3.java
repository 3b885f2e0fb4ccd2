/*
 * Supplies code '3'; toString yields "3", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 3.
 */
public class Key3 extends Key {
    @Override
    public char getCode() {
        return '3';
    }
}
