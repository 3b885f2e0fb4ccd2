/*
 * Supplies code 'G'; toString yields "G", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * G key.
 */
public class KeyG extends Key{
    @Override
    public char getCode() {
        return 'G';
    }
}
