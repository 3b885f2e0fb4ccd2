/*
 * Editable text with a caret that EditKeyHandler reads, rewrites and repositions.
 */
package cn.dradeno.like3phone.widget.keyboard;

/**
 * 输入文本
 */
public interface KeyboardTarget {
    CharSequence getText();

    void setText(CharSequence text);

    void setSelection(int index);

    int getSelectionStart();

    int getSelectionEnd();
}
