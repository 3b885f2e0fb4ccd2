/*
 * Supplies code 'U'; toString yields "U", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * U key.
 */
public class KeyU extends Key {
    @Override
    public char getCode() {
        return 'U';
    }
}
