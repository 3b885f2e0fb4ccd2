package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Modal key.
 */
public abstract class ModalKey extends Key {
    @Override
    public char getCode() {
        // Every modal key reports code 0; getMode tells them apart instead.
        return 0;
    }

    @Override
    public int getSpan() {
        // Modal keys report span 1, while the base Key reports 0.
        return 1;
    }

    /**
     * Get the mode code.
     * @return the mode code
     */
    public abstract int getMode();
}
