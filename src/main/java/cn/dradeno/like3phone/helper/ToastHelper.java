/*
 * Shows short or timed toasts with a custom layout and records each shown message to a file log
 * tagged by its caller. The overloads that take a string resource or leave out the duration
 * resolve the text and default to Toast.LENGTH_SHORT. All of them then pass into
 * showToastWithDuration, which alone builds the view and starts the logging. getScreenWidth is a
 * separate helper for the display width.
 */
package cn.dradeno.like3phone.helper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.log.FileLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ToastHelper {
    /**
     * Width in pixels of the default display, read from WindowManager metrics.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static void showToast(String message, Context context, String from) {
        if (context != null) {
            ToastHelper.showToastWithDuration(message, context, Toast.LENGTH_SHORT, from);
        }
    }

    public static void showToast(int resId, Context context, String from) {
        if (context != null) {
            ToastHelper.showToast(resId, context, Toast.LENGTH_SHORT, from);
        }
    }

    /**
     * getString throws Resources.NotFoundException when stringId is not a string resource.
     */
    public static void showToast(int stringId, Context context, int duration, String from) {
        if (context != null) {
            ToastHelper.showToastWithDuration(context.getResources().getString(stringId), context, duration, from);
        }
    }

    public static void showToastWithDuration(String message, Context context, int duration, String from) {
        // A null context or message returns silently, so nothing is shown and nothing is logged.
        if (context == null || message == null) {
            return;
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.layout_message, null);
        TextView text = layout.findViewById(R.id.txt_toast_message);
        text.setText(message);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 16sp.
        text.setTextSize(2, 16.0f);
        android.widget.Toast toast = new android.widget.Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
        logToast(from, message);
    }

    private static void logToast(String from, final String message) {
        // Each call creates its own cached thread pool so the file write runs off the calling
        // thread, after the toast has already been shown.
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The logger name is "LikePhone.Toast." plus from; a null from gives a name ending
                // in "null".
                FileLogger logger = new FileLogger("LikePhone.Toast." + from);
                logger.appendLine(message);
                logger.writeLog();
            }
        });
    }
}
