/*
 * Supplies code '_'; toString yields "_", other Key values stay zero.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

public class UnderscoreKey extends Key{
    @Override
    public char getCode() {
        return '_';
    }
}
