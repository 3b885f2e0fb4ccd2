/*
 * Modal key with mode 1, inheriting code 0 and span 1.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * 1 mode key.
 */
public class OneModeKey extends ModalKey {
    @Override
    public int getMode() {
        return 1;
    }
}
