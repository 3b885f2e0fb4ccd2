/*
 * Scans a code, parses it as JSON describing a network device, and uses it to bind this device to
 * a master before returning the scanned text to the caller. handleDecode checks the text,
 * initialises MemberOper with the device id and IP, and compares subnets using the Wi-Fi IP and
 * the DHCP netmask. A subnet mismatch exits the whole app after two seconds. On a match,
 * checkMasterVersion fetches the master's module list on a worker thread and posts one message to
 * handler2, which dismisses the progress dialog and then returns the result, reports an error or
 * opens the upgrade path.
 */
package cn.dradeno.like3phone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.NetworkDevice;
import cn.dradeno.like3phone.bean.sysModule.SysModules;
import cn.dradeno.like3phone.bean.sysModule.SysModulesApp;
import cn.dradeno.like3phone.bean.sysModule.SysModulesData;
import cn.dradeno.like3phone.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.helper.ApkInstaller;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;

import com.google.zxing.Result;
import com.google.gson.Gson;
import com.lkl.cloudpos.aidl.AidlDeviceService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanCodeActivity extends CaptureActivity implements View.OnClickListener{

    /**
     * Holds the last decoded text; handler2 uses the copy carried in its message instead of this
     * field.
     */
    private String scanResult = "";
    /**
     * Filled by the worker thread in checkMasterVersion, and the same object is then handed to
     * handler2 as the MSG_UPGRADE payload.
     */
    private UpgradeInfo upgradeInfo = new UpgradeInfo();
    private ExecutorService executor = Executors.newCachedThreadPool();
    private ProgressDialog progressDialog;

    /**
     * Message codes posted by checkMasterVersion; any code other than the first, second and fourth
     * falls into handler2's upgrade branch.
     */
    private static int MSG_VERSION_ILLEGAL = 1;
    private static int MSG_RESULT_OK = 2;
    private static int MSG_UPGRADE = 3;
    private static int MSG_CHECK_FAILED = 4;
    /**
     * Built with the default constructor while the activity is created on the main thread, so
     * messages sent from the checkMasterVersion worker are handled on that thread, where UI calls
     * are allowed.
     */
    private Handler handler2 = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The dialog is dismissed before any branch runs, so it does not stay up after the
            // check; this step is skipped once the activity is finishing.
            if (progressDialog != null && progressDialog.isShowing() && isActivityAlive()) {
                progressDialog.dismiss();
            }

            if (msg.what == MSG_VERSION_ILLEGAL) {
                ToastHelper.showToast(R.string.version_illegal, getApplicationContext(), ScanCodeActivity.this.getClass().getCanonicalName());
                ScanCodeActivity.this.finish();
            } else if (msg.what == MSG_RESULT_OK) {
                String scanResult = (String)msg.obj;
                Intent info = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putString("result", scanResult);
                info.putExtras(mBundle);
                setResult(-1, info);
                ScanCodeActivity.this.finish();
            } else if (msg.what == MSG_CHECK_FAILED) {
                ToastHelper.showToast(R.string.error_check_master, getApplicationContext(), ScanCodeActivity.this.getClass().getCanonicalName());
                ScanCodeActivity.this.finish();
            } else {
                UpgradeInfo upgradeInfo = (UpgradeInfo) msg.obj;
                ScanCodeActivity.this.openUpgrade(upgradeInfo);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.binding_user_linear;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.findViewById(R.id.scan_back).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        PackageUtil.runInBackground(executor, "LikePhone.ScanCodeActivity.ActionListener - dismiss");
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_back:
                PackageUtil.runInBackground(executor, "LikePhone.ScanCodeActivity.ActionListener - dismiss");
                ScanCodeActivity.this.finish();
                break;
            default:break;
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        super.handleDecode(result, barcode);
        // An empty decode, or text without a comma (no binding JSON), ends the activity at once;
        // any other text goes on to JSON parsing, whose failure lands in the catch below.
        scanResult = result.getText();
        if("".equals(scanResult) || !scanResult.contains(",")){
            ToastHelper.showToast(R.string.scan_err, getApplication(), getClass().getCanonicalName());
            ScanCodeActivity.this.finish();
        }else{
            try{
                Gson gson = new Gson();
                // Malformed JSON makes Gson throw; that and any other exception raised before
                // checkMasterVersion starts lands in the catch below, which shows the scan error
                // toast but does not finish the activity.
                NetworkDevice networkDevice = gson.fromJson(scanResult, NetworkDevice.class);
                MemberOper.init(this, networkDevice.getId(), networkDevice.getIp());
                FileLogger.setSender("sid:" +networkDevice.getId());

                // A missing or empty IP on either side counts as a different subnet.
                if (!isSameSubnet(getLocalIp(), networkDevice.getIp())) {
                    ToastHelper.showToast(R.string.no_same_ip, getApplication(), getClass().getCanonicalName());

                    // The delay lets the toast show before ActivityStack.exitApp closes the app;
                    // this runs on a plain thread, not on the activity's executor.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                ActivityStack.getInstance().exitApp(ScanCodeActivity.this.getApplicationContext());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else {
                    checkMasterVersion(scanResult, networkDevice);
                }
            }catch(Exception e){
                ToastHelper.showToast(R.string.scan_err, getApplication(), getClass().getCanonicalName());
            }
        }
    }

    private void checkMasterVersion(final String code, final NetworkDevice networkDevice) {
        // The dialog is shown on the main thread before the worker starts, and handler2 dismisses
        // it whichever message arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.checking_app));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Message msg = handler2.obtainMessage();
                String currPosVersion = "";
                // Blocking call made off the main thread; an empty string is treated as a failed
                // check and nothing is parsed.
                String jsonString = MemberOper.getMasterModules();
                if (jsonString.isEmpty()) {
                    msg.what = MSG_CHECK_FAILED;
                    msg.sendToTarget();
                } else {
                    SysModules sysModules = JsonUtil.fromJson(jsonString, SysModules.class);
                    SysModulesData sysModulesData = sysModules.getData();
                    upgradeInfo.setUrlPrefix(sysModulesData.getUrlPrefix());
                    // The entry with module id LK3_APP_POS_PLUS supplies the version and SHA-1. If
                    // several entries match, the last one wins; if none match, currPosVersion
                    // stays empty.
                    for (SysModulesApp sysModulesApp : sysModulesData.getApps()) {
                        if (sysModulesApp.getModuleId().equals("LK3_APP_POS_PLUS")) {
                            currPosVersion = sysModulesApp.getVersion();
                            upgradeInfo.setVersion(currPosVersion);
                            upgradeInfo.setSha1(sysModulesApp.getSha1());
                        }
                    }
                    if (currPosVersion.isEmpty()) {
                        msg.what = MSG_VERSION_ILLEGAL;
                    } else {
                        // Only an exact match with this fixed version string lets the scan result
                        // through; any other non-empty version, older or newer, takes the upgrade
                        // branch.
                        if ("1.0.840".equals(currPosVersion)) {
                            msg.what = MSG_RESULT_OK;
                            msg.obj = code;
                        } else {
                            msg.what = MSG_UPGRADE;
                            msg.obj = upgradeInfo;
                        }
                    }

                    msg.sendToTarget();
                }
            }
        }).start();
    }

    public void openUpgrade(UpgradeInfo upgradeInfo) {
        // When the device service is bound, ApkInstaller.launchApp is called with this app's
        // package id. Otherwise DownloadActivity receives the upgrade info, which must be
        // Serializable or Parcelable for putExtra to accept it.
        if (isServiceBound()) {
            ApkInstaller.setAppId("cn.dradeno.like3phone");
            ApkInstaller.launchApp(getApplicationContext());
        } else {
            Intent it = new Intent(this, DownloadActivity.class);
            it.putExtra("upgradeinfo", upgradeInfo);
            startActivity(it);
        }
    }

    public boolean isSameSubnet(String ip, String anotherIP) {
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(anotherIP)) {
            return false;
        }

        ip = ip.trim();
        anotherIP = anotherIP.trim();

        String netmask = getNetmask().trim();

        String[] ips = new String[4];
        String[] anotherIPs = new String[4];

        // The split takes a regex, so the dot is escaped. A non-numeric part throws
        // NumberFormatException and more than four parts throws ArrayIndexOutOfBoundsException;
        // handleDecode catches both.
        String[] ipParts = ip.split("\\.");
        String[] anotherIPParts = anotherIP.split("\\.");
        String[] netmasks = netmask.split("\\.");

        for (int i = 0; i < ipParts.length; i++) {
            int ip_int = Integer.parseInt(ipParts[i]);
            int mask_int = Integer.parseInt(netmasks[i]);
            ips[i] = String.valueOf(ip_int & mask_int);
        }

        for (int i = 0; i < anotherIPParts.length; i++) {
            int ip_int = Integer.parseInt(anotherIPParts[i]);
            int mask_int = Integer.parseInt(netmasks[i]);
            anotherIPs[i] = String.valueOf(ip_int & mask_int);
        }

        String ip_net = ips[0] + "." + ips[1] + "." + ips[2] + "." + ips[3];
        String anotherIP_net = anotherIPs[0] + "." + anotherIPs[1] + "." + anotherIPs[2] + "." + anotherIPs[3];
        if (ip_net != null && anotherIP_net != null && ip_net.equals(anotherIP_net)) {
            return true;
        } else {
            return false;
        }
    }

    private String getLocalIp() {

        //获取wifi服务
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //判断wifi是否开启
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
        return ip;
    }

    private String getNetmask() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // DhcpInfo.netmask uses the same low-byte-first order as the IP, so intToIp decodes it the
        // same way.
        return intToIp(dhcpInfo.netmask);
    }

    /**
     * Same byte order as getLocalIp: 0x00FFFFFF yields 255.255.255.0.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    private boolean isActivityAlive() {
        return this != null && !this.isFinishing();
    }

    @Override
    public void onServiceReady(AidlDeviceService deviceService) {

    }

    /**
     * Delegates to CaptureActivity; openUpgrade uses the result to choose between ApkInstaller and
     * DownloadActivity.
     */
    @Override
    public boolean isServiceBound() {
        return super.isServiceBound();
    }
}
