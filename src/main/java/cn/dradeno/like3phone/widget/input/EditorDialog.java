/*
 * Shows a text field with the system soft keyboard forced visible and passes the text to an
 * InputHandler when the Done action fires. A clear button empties the field and shows only while
 * there is text. Tapping the empty area dismisses the dialog. Done closes the dialog only after
 * validate accepts the text and submit has run.
 */
package cn.dradeno.like3phone.widget.input;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

/**
 * 输入框弹框（使用系统软键盘）
 */
public class EditorDialog extends Dialog implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    private ImageView clearButton;
    private EditText editText;
    private InputHandler handler;

    public EditorDialog(Context context) {
        super(context, R.style.dialog);
        // Asks for the system keyboard to be shown whenever the dialog window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.input_dialog2, null));
        editText = findViewById(R.id.input_edit);
        clearButton = findViewById(R.id.input_delete);
        findViewById(R.id.empty_view).setOnClickListener(this);
        clearButton.setOnClickListener(this);

        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
    }

    public void setHandler(InputHandler handler) {
        this.handler = handler;
    }

    public void setHint(String label) {
        editText.setHint(label);
    }

    /**
     * text must not be null, since isEmpty is called on it.
     */
    public void setText(String text) {
        editText.setText(text);
        if (!text.isEmpty()) {
            editText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.empty_view) {
            dismiss();
        } else if (id == R.id.input_delete) {
            // Fires onTextChanged with an empty value, which hides the clear button.
            editText.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including setText; for example "a" shows the clear button and ""
        // hides it.
        if (s.toString().isEmpty()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions, such as Next, return false and get the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String text = editText.getText().toString();
            if (handler != null) {
                // validate decides whether the dialog closes; with no handler set, Done never
                // closes it.
                if (handler.validate(text)) {
                    handler.submit(text);
                    InputMethodManager imm = (InputMethodManager) ((getContext()).getSystemService(Context.INPUT_METHOD_SERVICE));
                    // Hides the system keyboard using the window token of the view that sent Done,
                    // then closes the dialog.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dismiss();
                    return false;
                }
            }
            // keep the editor open when the input is not accepted
            return true;
        }
        return false;
    }
}
