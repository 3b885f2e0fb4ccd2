package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * Key.
 */
public abstract class Key {
    /**
     * Get the key code.
     * 0x1b is Escape
     * 0x08 is Back
     * @return the key code
     */
    public abstract char getCode();
    /**
     * Get the span.
     * @return the span.
     */
    public int getSpan() {return 0;}

    /**
     * Get the repeat count.
     * @return the repeat count
     */
    public int getRepeatCount() {return 0;}

    @Override
    public String toString() {
        // For modal keys this yields the character with code 0, not "0".
        return String.valueOf(getCode());
    }

    /**
     * Get the label string res id.
     * @return the label string res id
     */
    public int getLabelRes() {
        // The base value 0 is kept by keys that do not override this.
        return 0;
    }

    /**
     * The base value 0 is kept by every key except BackspaceKey.
     */
    public int getIconRes() {return 0;}
}
