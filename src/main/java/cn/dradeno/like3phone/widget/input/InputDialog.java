/*
 * Shows a CommonEditText in edit mode with the dialog's own MyKeyboard, while the system keyboard
 * stays hidden. EditKeyHandler binds the keyboard to the field as its KeyboardTarget and reports
 * special key codes through onCode, which maps them to Callback methods. A clear button shows only
 * while there is text, and tapping the empty area dismisses the dialog.
 */
package cn.dradeno.like3phone.widget.input;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;

/**
 * 自定义输入框弹框（带软键盘）
 */
public class InputDialog extends Dialog implements TextWatcher, View.OnClickListener, KeyHandler.CodeListener {

    private ImageView clearButton;
    private EditKeyHandler keyboardBinder;
    private CommonEditText editText;
    private MyKeyboard keyboard;
    public Callback listener;

    public InputDialog(Context context) {
        super(context, R.style.dialog);
        // Keeps the system soft keyboard hidden so only the dialog's own keyboard is used.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.input_dialog, null));
        editText = findViewById(R.id.input_edit);
        clearButton = findViewById(R.id.input_delete);
        keyboard = findViewById(R.id.key_board);
        findViewById(R.id.empty_view).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        keyboardBinder = new EditKeyHandler(keyboard);
        keyboardBinder.setTarget(editText);
        // Edit mode shows the inner EditText, focused with its text selected, ready for keys
        // routed by the binder.
        editText.setEditMode(true);
        // The size is in scaled pixels, the TextView default unit.
        editText.setTextSize(20);
        editText.addTextWatcher(this);
        keyboardBinder.setCodeListener(this);
    }

    public void setHint(String label) {
        editText.setHintText(label);
    }

    /**
     * text must not be null; an empty string leaves the current visibility and mode unchanged.
     */
    public void setText(String text) {
        editText.setText(text);
        if (!text.isEmpty()) {
            editText.setVisibility(View.VISIBLE);
            editText.setEditMode(true);
        }
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.empty_view) {
            dismiss();
        } else if (id == R.id.input_delete) {
            // The String overload clears both views, and the watcher then hides the clear button.
            editText.setText("");
        }
    }

    @Override
    public void onCode(MyKeyboard keyboard, int code) {
        // listener must be set before the keyboard sends code 0, 1 or 2, since it is called with
        // no null check; other codes are ignored.
        if (code == 0) {
            listener.onConfirm();
        } else if (code == 1) {
            listener.onCancel();
        } else if (code == 2) {
            listener.onEnter(editText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().isEmpty()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface Callback {

        void onConfirm();

        void onCancel();

        void onEnter(CommonEditText editText);

    }
}
