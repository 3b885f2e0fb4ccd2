/*
 * Shows an editable reason field whose title and hint come from the launching intent's extras, and
 * returns what the user typed to the caller as an activity result. Confirm finishes with result
 * code 14009 and the text under "refuse_value". The back icon and the system back key both finish
 * with 14010 and the original intent. Startup and each dismiss also pass a tag string to
 * PackageUtil.runInBackground on this activity's own cached pool.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomRefuseEditActivity extends BaseActivity {
    private TextView titleView;
    private EditText reasonEdit;

    /**
     * Pool owned by this activity, used only to hand the show and dismiss tag strings to
     * PackageUtil.
     */
    private ExecutorService kThreadPool = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_edit_refuse_view);
        // getExtras() is used without a null check, so the activity must be started with an intent
        // carrying extras or onCreate throws; a missing "title" or "hint" key just leaves that
        // text empty.
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title");
        String hint = bundle.getString("hint");

        reasonEdit = (EditText) findViewById(R.id.refuse_reason);
        reasonEdit.setHint(hint);
        titleView = (TextView) findViewById(R.id.refuse_title);
        titleView.setText(title);
        reasonEdit.setOnClickListener(clickListener);

        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_confirm).setOnClickListener(clickListener);
        PackageUtil.runInBackground(kThreadPool, "LikePhone.CustomRefuseEditActivity.ActionListener - show");
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener(1500L) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    PackageUtil.runInBackground(kThreadPool, "LikePhone.CustomRefuseEditActivity.ActionListener - dismiss");
                    // Cancelling hands back the launching intent unchanged, so the caller receives
                    // the same title and hint extras it sent.
                    setResult(14010, getIntent());
                    finish();
                    break;
                case R.id.iv_confirm:
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The field is read only at confirm time, so whatever it holds then, including
                    // an empty string, is what the caller receives.
                    bundle.putString("refuse_value", reasonEdit.getText().toString());
                    intent.putExtras(bundle);
                    setResult(14009, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        PackageUtil.runInBackground(kThreadPool, "LikePhone.CustomRefuseEditActivity.ActionListener - dismiss");
        setResult(14010, getIntent());
        finish();
        super.onBackPressed();
    }
}
