/*
 * Modal key with mode 0, inheriting code 0 and span 1.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

/**
 * 0 mode key.
 */
public class ZeroModeKey extends ModalKey {
    @Override
    public int getMode() {
        return 0;
    }
}
