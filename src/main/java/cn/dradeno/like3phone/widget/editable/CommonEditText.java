/*
 * Stacks a read-only TextView and an EditText that hold the same text, and setEditMode shows one
 * and hides the other. A custom keyboard types into the EditText through the KeyboardTarget
 * methods. The system soft keyboard is kept from opening on focus, and the text selection action
 * menu is blocked. Taps on the TextView go to an EditTextClickListener, and most styling setters
 * apply to both views so a mode switch keeps the look.
 */
package cn.dradeno.like3phone.widget.editable;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.keyboard.KeyboardTarget;

import java.lang.reflect.Method;

/**
 * 自定义输入框（可拦截系统软键盘弹出）
 */
public class CommonEditText extends LinearLayout implements ActionMode.Callback, View.OnClickListener, KeyboardTarget {

    private TextView textView;

    private EditText editText;
    /**
     * Last value passed to setInputType; setEditMode reads it to restore the password mask.
     */
    private int inputType = 0;
    private EditTextClickListener touchListener;
    private Context context;

    public CommonEditText(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.common_edit_text, this, true);
        textView = view.findViewById(R.id.common_text);
        editText = view.findViewById(R.id.common_edit);
        // Sends the EditText's selection action mode through the callbacks below, which refuse to
        // start it.
        editText.setCustomSelectionActionModeCallback(this);
        textView.setOnClickListener(this);

        // Walks up from the EditText's class until it finds a declared
        // setShowSoftInputOnFocus(boolean), then calls it with false so focus does not open the
        // system keyboard. Any reflection failure is ignored and leaves the default behaviour.
        try {
            Class<?> cls = editText.getClass();
            Method method = null;
            while (cls != Object.class)
            {
                try {
                    method = cls.getDeclaredMethod("setShowSoftInputOnFocus", boolean.class);
                }catch (NoSuchMethodException ignored){ }
                if(null!=method)
                    break;
                cls = cls.getSuperclass();
            }
            if(null!=method)
                method.invoke(editText,false);
        } catch (Exception e) {
        }
    }

    @Override
    public void setGravity(int gravity) {
        textView.setGravity(gravity);
        editText.setGravity(gravity);
    }

    public void setHintText(String hint){
        textView.setHint(hint);
        editText.setHint(hint);
    }

    public void setTextSize(float size){
        textView.setTextSize(size);
        editText.setTextSize(size);
    }

    public void setTextColorHint(int color){
        textView.setHintTextColor(color);
        editText.setHintTextColor(color);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
        editText.setTextColor(color);
    }

    public void setMaxEms(int ems){
        textView.setEms(ems);
        editText.setMaxEms(ems);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void addTextWatcher(TextWatcher watcher){
        editText.addTextChangedListener(watcher);
    }

    public void setMaxLength(int maxLength) {
        textView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Reads from the EditText, which holds the editable copy of the text.
     */
    @Override
    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void setText(CharSequence text) {
        textView.setText(text);
        editText.setText(text);
    }

    @Override
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    @Override
    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setText(String text) {
        textView.setText(text);
        editText.setText(text);
    }

    // type 1 shows the text as a password
    public void setInputType(int type) {
        inputType = type;
        if (type == 1) {
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            textView.setTransformationMethod(null);
            editText.setTransformationMethod(null);
        }
    }

    public void setOnItemTouchListener(EditTextClickListener listener) {
        this.touchListener = listener;
    }

    public void setEditMode(boolean on) {
        if (on) {
            textView.setVisibility(GONE);
            editText.setVisibility(VISIBLE);
            // Restores a text input class after TYPE_NULL was set when edit mode was off.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // A single-line text class can replace the transformation method, so the password mask
            // is reapplied right after it.
            if (inputType == 1) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            editText.requestFocus();
            // Selects the whole text, for example the range 0 to 3 for "abc".
            editText.setSelection(0, editText.length());
            editText.setCursorVisible(true);
        } else {
            textView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
            // TYPE_NULL keeps input methods from editing the hidden field while the TextView is
            // shown.
            editText.setInputType(InputType.TYPE_NULL);
            editText.clearFocus();
            editText.setCursorVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Passes this widget, not the tapped TextView, so the listener can call setEditMode or
        // read the text.
        if (touchListener != null) {
            touchListener.onTextClick(this);
        }
    }
}
