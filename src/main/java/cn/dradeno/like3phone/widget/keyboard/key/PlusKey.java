/*
 * Supplies code '+'; toString yields "+", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Plus key.
 */
public class PlusKey extends Key {
    @Override
    public char getCode() {
        return '+';
    }
}
