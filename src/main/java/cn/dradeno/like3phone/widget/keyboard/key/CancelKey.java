/*
 * Supplies control character 24 as its code; other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Cancel key.
 */
public class CancelKey extends Key {
    @Override
    public char getCode() {
        return (char) 24;
    }
}
