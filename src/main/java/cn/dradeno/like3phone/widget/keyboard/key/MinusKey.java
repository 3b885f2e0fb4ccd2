/*
 * Supplies code '-'; toString yields "-", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Minus key.
 */
public class MinusKey extends Key {
    @Override
    public char getCode() {
        return '-';
    }
}
