/*
 * Shows a progress dialog with a default or given message that neither outside taps nor back
 * presses can close.
 */
package cn.dradeno.like3phone.widget.loading;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载loading弹框
 */

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context){
        this(context, "数据加载中");
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        setCanceledOnTouchOutside(false);
        setMessage(message);
    }

    @Override
    public void onBackPressed() {
        //force wait
    }

    /**
     * Can be called while the dialog is shown to change the text.
     */
    public void updateMessage(String message){
        setMessage(message);
    }
}
