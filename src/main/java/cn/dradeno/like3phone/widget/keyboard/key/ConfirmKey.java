/*
 * Modal key with mode 2 and keyboard_confirm label, inheriting code 0 and span 1.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

import cn.dradeno.like3phone.R;

public class ConfirmKey extends ModalKey {
    @Override
    public int getMode() {
        return 2;
    }

    @Override
    public int getLabelRes() {
        return R.string.keyboard_confirm;
    }
}
