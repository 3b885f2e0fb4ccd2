/*
 * Shows a dialog that cannot be dismissed by tapping outside it; its message and button label come
 * from the "hint" and "buttonHint" extras, and tapping the button, the only registered click
 * target, closes it.
 */
package cn.dradeno.like3phone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

public class ErrorPrintActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_activity);
        setFinishOnTouchOutside(false);
        String hint = getIntent().getStringExtra("hint");
        String buttonHint = getIntent().getStringExtra("buttonHint");
        ((TextView)findViewById(R.id.alert_hint)).setText(hint);
        findViewById(R.id.alert_positive).setOnClickListener(this);
        ((TextView)findViewById(R.id.alert_positive)).setText(buttonHint);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
