/*
 * Supplies code '.'; toString yields ".", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Dot Key.
 */
public class DotKey extends Key {
    @Override
    public char getCode() {
        return '.';
    }
}
