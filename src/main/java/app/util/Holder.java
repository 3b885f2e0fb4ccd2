/*
 * Mutable box for one value, left null by the no-argument constructor; toString then prints
 * "null".
 */
package app.util;

public class Holder<V> {

    private V value;

    public Holder(V value) {
        this.value = value;
    }

    public Holder() {
    }

    public final V getValue() {
        return value;
    }

    public final void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "null" : value.toString();
    }
}
