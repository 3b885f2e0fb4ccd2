package cn.dradeno.like3phone.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.dradeno.like3phone.application.ActivityStack;

/**
 * Every screen is kept on ActivityStack from onCreate to onDestroy, so the stack knows the top
 * screen and can finish screens by class.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed once the framework has created the screen.
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        // Popped before the framework tears the screen down, so the stack drops it first.
        ActivityStack.getInstance().pop(this);
        super.onDestroy();
    }
}
