/*
 * Supplies code '%'; toString yields "%", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Percent key.
 */
public class PercentKey extends Key {
    @Override
    public char getCode() {
        return '%';
    }
}
