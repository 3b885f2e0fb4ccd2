/*
 * Callback for taps on a CommonEditText's display text; it receives that widget.
 */
package cn.dradeno.like3phone.widget.editable;

/**
 * 输入点击事件
 */
public interface EditTextClickListener {
    void onTextClick(CommonEditText editText);
}
