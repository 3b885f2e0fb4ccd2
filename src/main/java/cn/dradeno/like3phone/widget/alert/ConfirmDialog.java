/*
 * Shows a message dialog with positive and negative buttons. Builder collects the message and
 * listener in Options, writes them onto a new dialog and makes it non-cancelable. Either button
 * dismisses the dialog, and only the positive one reports to the listener, with which set to 1.
 */
package cn.dradeno.like3phone.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

/**
 * 提示弹框
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView hintView;

    private TextView positiveButton;
    private TextView negativeButton;
    private ClickListener listener;

    /**
     * Inflates the layout with no title bar and a transparent window background. Outside touches
     * cancel the dialog unless build() turns that off later.
     */
    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(true);
        View root = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        setContentView(root);
        hintView = (TextView) root.findViewById(R.id.alert_hint);
        positiveButton = (TextView) root.findViewById(R.id.alert_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (TextView) root.findViewById(R.id.alert_negative);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The negative button skips the listener and only dismisses.
        if (v == positiveButton) {
            if (listener != null) {
                listener.onChoose(this, 1);
            }
        }
        dismiss();
    }

    /**
     * Holds the builder's values until build() writes them straight onto the dialog's private
     * fields.
     */
    private static class Options {

        final Context context;
        CharSequence message;
        ClickListener listener;

        Options(Context context) {
            this.context = context;
        }

        void applyTo(ConfirmDialog dialog) {
            dialog.hintView.setText(message);
            dialog.listener = listener;
        }
    }

    public static class Builder {

        private final Options options;

        public Builder(Context context) {
            options = new Options(context);
        }

        public Builder setMessage(CharSequence message) {
            options.message = message;
            return this;
        }

        public Builder setListener(ClickListener listener) {
            options.listener = listener;
            return this;
        }

        public ConfirmDialog build() {
            final ConfirmDialog dialog = new ConfirmDialog(options.context);
            options.applyTo(dialog);
            // Overrides the constructor's outside-touch setting, so after build() back press and
            // outside touch no longer close the dialog; only a button does.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public interface ClickListener {
        /**
         * which is 1 for the positive button, the only value this dialog sends.
         */
        void onChoose(ConfirmDialog dialog, int which);
    }
}
