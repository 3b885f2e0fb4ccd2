/*
 * Supplies code '2'; toString yields "2", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 2.
 */
public class Key2 extends Key {
    @Override
    public char getCode() {
        return '2';
    }
}
