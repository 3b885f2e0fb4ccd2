/*
 * Decides on launch whether to skip to login or show the binding screen, and stores the scanned
 * master as the single row of the local facility_binding table. The scanner runs as a
 * result-returning activity; its JSON reply is parsed into a NetworkDevice, written in one
 * transaction, and then login opens and this screen finishes.
 */
package cn.dradeno.like3phone.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.NetworkDevice;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import com.google.gson.Gson;

/**
 * The launcher: binds the device to the shop's master by scanning the master's binding code. With
 * a saved binding and neither flag it goes straight on to login; "scan_code" opens the scanner at
 * once, "switch_user" stays on this screen to bind again.
 */
public class BindActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to tell the scanner's reply from any other.
     */
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean switchUser = getIntent().getBooleanExtra("switch_user", false);
        boolean scanCode = getIntent().getBooleanExtra("scan_code", false);
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        // Either flag forces the binding screen even when a binding is already saved.
        if (!switchUser && !scanCode && !PosDataQuery.loadFacilityBinding(database).isEmpty()) {
            openLogin();
            // Returns before setContentView, so no layout is inflated for a screen that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_bind);
        findViewById(R.id.bind_scan).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                openScanner();
            }
        });
        if (scanCode) {
            // Runs after the button is wired, so the screen is ready behind the scanner when it
            // returns.
            openScanner();
        }
    }

    private void openScanner() {
        startActivityForResult(new Intent(this, ScanCodeActivity.class), REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes leave the saved binding as it was.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) {
            return;
        }
        NetworkDevice device = new Gson().fromJson(data.getStringExtra("result"), NetworkDevice.class);
        // A reply that parses to nothing or has no IP shows a toast and stores nothing.
        if (device == null || device.getIp() == null) {
            ToastHelper.showToast(R.string.scan_err, this, getClass().getCanonicalName());
            return;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("shop_id", device.getId());
        values.put("shop_name", device.getName());
        values.put("ip", device.getIp());
        values.put("c_id", device.getChannelId());
        database.beginTransaction();
        try {
            // The old row is deleted in the same transaction as the insert, so the table keeps one
            // binding at a time.
            database.delete("facility_binding", null, null);
            database.insert("facility_binding", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        openLogin();
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes this screen from the back stack, so Back from login does not return
        // here.
        finish();
    }
}
