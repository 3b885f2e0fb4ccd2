/*
 * Supplies code '6'; toString yields "6", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key 6.
 */
public class Key6 extends Key {
    @Override
    public char getCode() {
        return '6';
    }
}
