/*
 * Supplies code '5'; toString yields "5", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 5.
 */
public class Key5 extends Key {
    @Override
    public char getCode() {
        return '5';
    }
}
