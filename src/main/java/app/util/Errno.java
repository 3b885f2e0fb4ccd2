/*
 * Holds an integer code per thread, starting at zero; every Errno instance reads and writes the
 * same static thread-local, so instances are only handles to it.
 */
package app.util;

public final class Errno {
    private static final ThreadLocal<Integer> current = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return defaultValue();
        }

        protected Integer defaultValue() {
            return 0;
        }
    };

    public int get() {
        return current.get();
    }

    public void set(int newValue) {
        current.set(newValue);
    }

    public boolean matches(int c) {
        return get() == c;
    }

    @Override
    public String toString() {
        return "Errno[" + get() + "]";
    }
}
