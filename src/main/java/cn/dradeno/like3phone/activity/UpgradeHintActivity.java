/*
 * Shows an upgrade prompt with text from the "hint" extra. With type 1 the cancel button is
 * hidden, and because back presses and outside touches are ignored, the user cannot leave except
 * by upgrading. Through AidlServiceActivity it tries to bind the device service on resume, and
 * only the resulting bound flag is used. When the flag is set, upgrade launches the app through
 * ApkInstaller; otherwise the "upgradeinfo" extra is forwarded to DownloadActivity and this screen
 * closes.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.helper.ApkInstaller;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import com.lkl.cloudpos.aidl.AidlDeviceService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpgradeHintActivity extends AidlServiceActivity {

	private TextView upgradeButton;
	private TextView cancelButton;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Any other clicked view, the cancel button, dismisses the prompt.
			if (v.getId() == R.id.upgrade) {
				onUpgradeClick();
			} else {
				PackageUtil.runInBackground(executor, "LikePhone.UpgradeHintActivity.ActionListener - dismiss");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_hint_activity);
		setFinishOnTouchOutside(false);
		String hint = getIntent().getStringExtra("hint");
		int upType = getIntent().getIntExtra("type", 0);
		TextView hintText = (TextView) findViewById(R.id.alert_hint);
		hintText.setText(hint);
		upgradeButton = (TextView) findViewById(R.id.upgrade);
		upgradeButton.setOnClickListener(clickListener);
		cancelButton = (TextView) findViewById(R.id.cancel_upgrade);
		cancelButton.setOnClickListener(clickListener);
		if (upType == 1) {
			cancelButton.setVisibility(View.GONE);
		}
		PackageUtil.runInBackground(executor, "LikePhone.UpgradeHintActivity.ActionListener - show");
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * Required by the parent; the service object itself is not used here.
	 */
	@Override
	public void onServiceReady(AidlDeviceService deviceService) {

	}

	public void onUpgradeClick() {
		// Reflects whether bindPaymentService resolved the payment service on the last resume.
		if (isServiceBound()) {
			ApkInstaller.setAppId("cn.dradeno.like3phone");
			ApkInstaller.launchApp(getApplicationContext());
		} else {
			Intent downloadIntent = new Intent(UpgradeHintActivity.this, DownloadActivity.class);
			downloadIntent.putExtra("upgradeinfo", getIntent().getSerializableExtra("upgradeinfo"));
			startActivity(downloadIntent);
			finish();
		}
	}
}
