/*
 * Supplies code 'R'; toString yields "R", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * R key.
 */
public class KeyR extends Key {
    @Override
    public char getCode() {
        return 'R';
    }
}
