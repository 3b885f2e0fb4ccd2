/*
 * Supplies code 'Y'; toString yields "Y", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Y key.
 */
public class KeyY extends Key {
    @Override
    public char getCode() {
        return 'Y';
    }
}
