/*
 * Supplies code 'Z'; toString yields "Z", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Z key.
 */
public class KeyZ extends Key{
    @Override
    public char getCode() {
        return 'Z';
    }
}
