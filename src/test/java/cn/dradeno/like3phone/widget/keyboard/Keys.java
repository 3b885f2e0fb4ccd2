package cn.dradeno.like3phone.widget.keyboard;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.widget.keyboard.key.Key;

/**
 * Presses the keys of a MyKeyboard as a finger does: the key's view (tagged with its Key) is
 * clicked and the main looper run.
 */
public final class Keys {

    private Keys() {
    }

    public static void press(MyKeyboard keyboard, Key... keys) {
        for (Key key : keys) {
            View view = find(keyboard, key);
            // A key the keyboard does not show fails here with its name, not with a
            // NullPointerException.
            assertNotNull("key " + key, view);
            view.performClick();
            // Whatever a click posts is run before the next key is pressed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view of the key in view's tree, or null. */
    public static View find(View view, Key key) {
        // Compared by identity, so the tag must be the very Key instance, such as a KeyDefinitions
        // constant. The search is depth-first, the root is checked first, and the first match
        // wins.
        if (view.getTag() == key) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
