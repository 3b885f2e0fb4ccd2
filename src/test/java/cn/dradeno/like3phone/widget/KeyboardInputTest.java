package cn.dradeno.like3phone.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardInputTest {

    private final List<String> events = new ArrayList<>();

    private InputDialog openNumberDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputDialog dialog = new InputDialog(activity);
        dialog.setText("");
        KeyboardLayouts.showNumpad(dialog.getKeyboard(), Arrays.asList(
                KeyDefinitions.CLEAR_KEY, KeyDefinitions.CANCEL_KEY, KeyDefinitions.CONFIRM_KEY));
        dialog.setListener(new InputDialog.Callback() {
            @Override
            public void onConfirm() {
                events.add("confirm");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onEnter(CommonEditText editText) {
                events.add("enter:" + editText.getText());
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void press(MyKeyboard keyboard, Key key) {
        View view = findKey(keyboard, key);
        if (view == null) {
            throw new AssertionError("no view for key " + key);
        }
        view.performClick();
    }

    private static View findKey(View view, Key key) {
        if (view.getTag() == key) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findKey(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void numpadTypesDigitsDeletesAndClearsTheField() {
        InputDialog dialog = openNumberDialog();
        MyKeyboard keyboard = dialog.getKeyboard();
        CommonEditText field = dialog.findViewById(R.id.input_edit);

        press(keyboard, KeyDefinitions.KEY_1);
        press(keyboard, KeyDefinitions.KEY_2);
        press(keyboard, KeyDefinitions.DOT_KEY);
        press(keyboard, KeyDefinitions.KEY_5);
        assertEquals("12.5", field.getText());

        press(keyboard, KeyDefinitions.BACKSPACE_KEY);
        assertEquals("12.", field.getText());

        press(keyboard, KeyDefinitions.CLEAR_KEY);
        assertEquals("", field.getText());

        press(keyboard, KeyDefinitions.BACKSPACE_KEY);
        assertEquals("", field.getText());
    }

    @Test
    public void confirmKeySendsTheEnteredTextAndBlankKeyIsDropped() {
        InputDialog dialog = openNumberDialog();
        MyKeyboard keyboard = dialog.getKeyboard();

        press(keyboard, KeyDefinitions.KEY_7);
        press(keyboard, KeyDefinitions.CANCEL_KEY);
        press(keyboard, KeyDefinitions.CONFIRM_KEY);

        assertEquals(Arrays.asList("enter:7"), events);
    }

    @Test
    public void showingTheDialogAgainKeepsOneControlRow() {
        InputDialog dialog = openNumberDialog();
        MyKeyboard keyboard = dialog.getKeyboard();
        KeyboardLayouts.showNumpad(keyboard, Arrays.asList(
                KeyDefinitions.CLEAR_KEY, KeyDefinitions.CANCEL_KEY, KeyDefinitions.CONFIRM_KEY));
        keyboard.setRightKeyText("搜索");

        ViewGroup bar = keyboard.findViewById(R.id.keyboard_control_bar);
        assertEquals(1, bar.getChildCount());
        android.widget.TextView right = (android.widget.TextView) findKey(bar, KeyDefinitions.CONFIRM_KEY);
        assertEquals("搜索", right.getText().toString());
    }
}
