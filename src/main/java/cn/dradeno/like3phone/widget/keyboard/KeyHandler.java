/*
 * Base listener that the keyboard calls for each tapped key: keys with a span of 1 are cast to
 * ModalKey and their mode goes to the CodeListener, while other keys become clear, backspace, dash
 * or text edits that subclasses implement. Constructing a handler registers it as the keyboard's
 * only key listener, replacing any earlier one.
 */
package cn.dradeno.like3phone.widget.keyboard;

import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.key.ModalKey;

public abstract class KeyHandler implements MyKeyboard.KeyListener {
    private CodeListener codeListener;
    private MyKeyboard keyboard;
    protected KeyboardTarget target;

    public interface CodeListener {
        void onCode(MyKeyboard keyboard, int code);
    }

    public KeyHandler(MyKeyboard keyboard) {
        this(keyboard, null);
    }

    public KeyHandler(MyKeyboard keyboard, KeyboardTarget target) {
        this.keyboard = keyboard;
        keyboard.setOnKeyPressListener(this);

        this.target = target;
    }

    public void setTarget(KeyboardTarget target) {
        this.target = target;
    }

    public void setCodeListener(CodeListener listener) {
        codeListener = listener;
    }

    @Override
    public void onKey(MyKeyboard keyboard, Key key) {
        // a span of 1 marks a mode key
        if (key.getSpan() == 1) {
            ModalKey modalKey = (ModalKey) key;
            sendCode(modalKey.getMode());
        } else if (target != null) {
            // Edit keys are ignored while no target is set; the escape character clears, '\b'
            // deletes, '-' has its own hook, and anything else inserts the key's toString().
            char code = key.getCode();
            if (code == '\u001b') {
                clear();
            } else if (code == '\b') {
                backspace();
            } else if (code == '-') {
                insertDash();
            } else {
                insertText(key.toString());
            }
        }
    }

    protected void sendCode(int code) {
        if (codeListener != null) {
            codeListener.onCode(keyboard, code);
        }
    }

    protected abstract void clear();

    protected abstract void insertText(String text);

    protected abstract void backspace();

    protected abstract void insertDash();
}
