/*
 * Supplies code '1'; toString yields "1", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 1.
 */
public class Key1 extends Key {
    @Override
    public char getCode() {
        return '1';
    }
}
