/*
 * Drives InputDialog's on-screen numpad key by key through Keys.press and checks the text field,
 * the callbacks the dialog reports and its control row. openNumberDialog builds each test's dialog
 * on a bare activity and records callbacks in events. That list is fresh for each test because
 * JUnit makes a new instance for each test method.
 */
package cn.dradeno.like3phone.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.Keys;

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
        // Besides the digits, the numpad gets clear, cancel and confirm as its control keys; the
        // third test repeats this call to check the row is not doubled.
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
        // Runs the work that show posted to the main looper before any key is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }



    @Test
    public void numpadTypesDigitsDeletesAndClearsTheField() {
        InputDialog dialog = openNumberDialog();
        MyKeyboard keyboard = dialog.getKeyboard();
        CommonEditText field = dialog.findViewById(R.id.input_edit);

        Keys.press(keyboard, KeyDefinitions.KEY_1);
        Keys.press(keyboard, KeyDefinitions.KEY_2);
        Keys.press(keyboard, KeyDefinitions.DOT_KEY);
        Keys.press(keyboard, KeyDefinitions.KEY_5);
        assertEquals("12.5", field.getText());

        // Backspace drops the last character, so 12.5 becomes 12., and on the empty field further
        // down it changes nothing.
        Keys.press(keyboard, KeyDefinitions.BACKSPACE_KEY);
        assertEquals("12.", field.getText());

        Keys.press(keyboard, KeyDefinitions.CLEAR_KEY);
        assertEquals("", field.getText());

        Keys.press(keyboard, KeyDefinitions.BACKSPACE_KEY);
        assertEquals("", field.getText());
    }

    @Test
    public void confirmKeySendsTheEnteredTextAndBlankKeyIsDropped() {
        InputDialog dialog = openNumberDialog();
        MyKeyboard keyboard = dialog.getKeyboard();

        Keys.press(keyboard, KeyDefinitions.KEY_7);
        Keys.press(keyboard, KeyDefinitions.CANCEL_KEY);
        Keys.press(keyboard, KeyDefinitions.CONFIRM_KEY);

        // The confirm key reports through onEnter with the field's text rather than through
        // onConfirm, and the cancel key pressed before it adds no event.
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
        // After two showNumpad calls the control bar still holds one child.
        assertEquals(1, bar.getChildCount());
        // setRightKeyText relabels the confirm key's view, which Keys.find locates within the bar.
        android.widget.TextView right = (android.widget.TextView) Keys.find(bar, KeyDefinitions.CONFIRM_KEY);
        assertEquals("搜索", right.getText().toString());
    }
}
