package cn.dradeno.like3phone.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the start and sync tests read off the screens: the toasts ToastHelper shows and the
 * screens the app starts.
 */
public final class Screens {

    private Screens() {
    }

    /** The text of the last toast, null when none was shown. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's own layout, so only toasts whose view holds
        // R.id.txt_toast_message can be read; any other toast fails here.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }

    public static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The screen the app started last, if it is one of type, else null; it stays recorded. */
    public static Intent started(Class<? extends Activity> type) {
        // Peeking leaves the intent in place for a later read; the intent must name a component,
        // as an explicit intent does.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && type.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }
}
