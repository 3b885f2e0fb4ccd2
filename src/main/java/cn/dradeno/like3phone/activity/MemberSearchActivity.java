/*
 * Lets the user key in a member search keyword on an on-screen numpad and hands it back to the
 * calling screen. initViews builds a numpad with clear, cancel and confirm keys and wires key
 * codes back to onCode. Tapping the text field points the keyboard helper at it so typed digits
 * land there. When code 2 arrives with a keyword of 1 to 32 characters after trimming, a loading
 * dialog is shown, a background timer is started, and the activity finishes with RESULT_OK and the
 * keyword in the "member" extra.
 */
package cn.dradeno.like3phone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.editable.EditTextClickListener;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberSearchActivity extends BaseActivity implements EditTextClickListener, KeyHandler.CodeListener {
    private CommonEditText searchEdit;
    /**
     * Cached pool; timerTask is submitted here for each search so its sleep loop stays off the
     * main thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private boolean searching;
    private int initState;
    private EditKeyHandler keyboardHelper;
    private  Handler timeoutHandler;
    /**
     * Shared between the main thread and the timer thread: the timer loops while it is true, while
     * the handler, the dialog key listener and onCode read or clear it.
     */
    private boolean running = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_search_activity);
        initViews();
        initHandler();
        initState = getInitState();
    }
    private void initViews() {
        MyKeyboard keyboard = (MyKeyboard) findViewById(R.id.my_keyboard);
        List<Key> exKeys = new ArrayList<Key>(3);
        exKeys.add(KeyDefinitions.CLEAR_KEY);
        exKeys.add(KeyDefinitions.CANCEL_KEY);
        exKeys.add(KeyDefinitions.CONFIRM_KEY);
        KeyboardLayouts.showNumpad(keyboard, exKeys);
        keyboardHelper = new EditKeyHandler(keyboard);
        keyboardHelper.setCodeListener(this);

        searchEdit = (CommonEditText) findViewById(R.id.member_edit);
        // Starts in display-only mode; onTextClick switches it to edit mode on the first tap.
        searchEdit.setEditMode(false);
        searchEdit.setTextColor(getResources().getColor(R.color.blue_51));
        searchEdit.setGravity(Gravity.CENTER);
        searchEdit.setOnItemTouchListener(this);
    }
    private void initHandler() {
          // Created on the main thread in onCreate, so handleMessage runs there; a message with
          // what 60 clears running, which ends the timer loop on its next pass.
          timeoutHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what){
                    case 60:
                        running =false;
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
    private int getInitState() {
        return initState;
    }


    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Counts whole seconds slept, and an interrupted sleep skips the increment. At 10
            // seconds it posts what 10 to timeoutHandler; at 60 it ends the loop itself.
            int seconds = 0;
            while (running){
                try {
                    Thread.sleep(1000);
                    seconds =seconds+1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(seconds==10){
                    timeoutHandler.sendEmptyMessage(10);
                }else if(seconds==60){
                    // give up after one minute
                    running = false;
                }
            }
        }
    };
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning false leaves the back key unconsumed, so the dialog still handles it after
            // onCancel runs.
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if (running) {
                    onCancel();

                }
            }
            return false;
        }
    };
    @Override
    public void onTextClick(CommonEditText editText) {
        searchEdit.setEditMode(true);
        // From here on, numpad input is routed into the search field.
        keyboardHelper.setTarget(searchEdit);

    }

    @Override
    public void onCode(MyKeyboard source, int code) {
        // Only code 2 is handled; every other key code falls through with no effect.
        switch (code) {
            case 2:
                // Blocks a second search while one is under way; searching is set true only below
                // and never cleared, since the activity finishes right after.
                if (searching) {
                    return;
                }
                String keyword = searchEdit.getText().trim();
                // The text is trimmed first, so input of only spaces counts as empty and shows the
                // prompt toast.
                if (TextUtils.isEmpty(keyword)) {
                    ToastHelper.showToast(R.string.input_member_condition, this, getClass().getCanonicalName());
                    return;
                }
                // A 33-character keyword is rejected with a toast, while exactly 32 passes.
                if (keyword.length() > 32) {
                    ToastHelper.showToast(R.string.max_member_search, this, getClass().getCanonicalName());
                    return;
                }
                searching = true;
                LoadingDialog dialog = new LoadingDialog(this,getResources().getString(R.string.please_wait));
                dialog.show();
                dialog.setOnKeyListener(dialogKeyListener);
                running = true;
                executor.execute(timerTask);
                // The member is looked up by the cash screen, which gets the keyword back.
                running = false;
                dialog.dismiss();
                // The trimmed keyword, not the raw text, goes back to the caller under the
                // "member" key.
                setResult(RESULT_OK, new Intent().putExtra("member", keyword));
                finish();

                break;
        }
    }

    private void onCancel() {
    }
}
