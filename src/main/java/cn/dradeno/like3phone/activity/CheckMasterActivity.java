/*
 * Keeps the app behind a screen until the master answers or a new binding is started. Retry pings
 * the master on a background thread and posts the result to the main thread, which closes the
 * screen on success or shows a toast. Back is ignored and a touch outside the window does not
 * close it, so these two buttons are the only ways out.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shown when the master stops answering: the waiter can try the master again, which closes this
 * screen once it answers, or scan the binding code of another master.
 */
public class CheckMasterActivity extends BaseActivity {

    /**
     * One thread, so repeated retries queue and run one ping at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries ping results back to the main thread, where finish and toasts run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_master_activity);
        // Keeps a dialog-style window from closing on a touch outside it.
        setFinishOnTouchOutside(false);
        findViewById(R.id.check_retry).setOnClickListener(clickListener);
        findViewById(R.id.check_rescan).setOnClickListener(clickListener);
    }

    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == R.id.check_retry) {
                retry();
            } else if (view.getId() == R.id.check_rescan) {
                Intent intent = new Intent(CheckMasterActivity.this, BindActivity.class);
                intent.putExtra("scan_code", true);
                startActivity(intent);
                // The bind screen opens the scanner at once because of scan_code; this screen
                // finishes so it does not stay beneath it.
                finish();
            }
        }
    };

    private void retry() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The ping is a network call, so it runs on the executor, not on the main thread.
                final boolean answered = MemberOper.pingMaster().isSuccess();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answered) {
                            finish();
                        } else {
                            ToastHelper.showToast(R.string.splash_prepare_step_connect_master_failed,
                                    CheckMasterActivity.this, getClass().getCanonicalName());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The app cannot work without its master; only an answer or a new binding leaves.
    }

    @Override
    protected void onDestroy() {
        // Stops new pings; a ping already queued still runs and posts its result.
        executor.shutdown();
        super.onDestroy();
    }
}
