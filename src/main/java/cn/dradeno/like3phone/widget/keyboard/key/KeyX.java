/*
 * Supplies code 'X'; toString yields "X", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

public class KeyX extends Key {
    @Override
    public char getCode() {
        return 'X';
    }
}
