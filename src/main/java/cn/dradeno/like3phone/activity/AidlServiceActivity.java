/*
 * Binds to the device service that answers the "lkl_cloudpos_mid_service" action each time the
 * activity resumes, and hands the resulting AidlDeviceService to the subclass through
 * onServiceReady. resolvePaymentService turns the implicit action intent into an explicit one when
 * exactly one service matches. serviceBound records whether that resolution succeeded, not what
 * bindService returned. The shared ServiceConnection is unbound in onDestroy.
 */
package cn.dradeno.like3phone.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.lkl.cloudpos.aidl.AidlDeviceService;

import java.util.ArrayList;
import java.util.List;

public abstract class AidlServiceActivity extends BaseActivity {
	/**
	 * Set on each bind attempt: true when a single matching service was resolved, false otherwise;
	 * true does not mean bindService itself succeeded.
	 */
	public boolean serviceBound;
    private static String packageInfoTag = "PACKAGEINFO";
    /**
     * Static, so "label:package" entries pile up across calls and across activity instances;
     * nothing shown here clears it.
     */
    private static ArrayList<String> paymentServices = new ArrayList<>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("aaa", "AidlService服务断开了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 绑定成功后取得deviceService实例.
            Log.d("aaa", "aidlService服务连接成功");
            // onServiceReady is called only with a non-null binder, converted to the AIDL
            // interface.
            if (service != null) {
                AidlDeviceService deviceService = AidlDeviceService.Stub.asInterface(service);
                onServiceReady(deviceService);// 获取到服务之后的回调
            }
        }
    };

    /**
     * 获取到服务之后的回调方法
     */
    public abstract void onServiceReady(AidlDeviceService deviceService);

    @Override
    protected void onResume() {
        super.onResume();
        bindPaymentService();
    }

    public void bindPaymentService() {
        try {
            Intent intent = new Intent();
            intent.setAction("lkl_cloudpos_mid_service");// 目标服务Service中配置的action
            Intent eintent = AidlServiceActivity.resolvePaymentService(this, intent);
            if (eintent == null) {
                serviceBound = false;
            } else {
                serviceBound = true;
            }
            Intent intent2 = new Intent(eintent);
            Log.d("packageName", intent2.toString());

            // BIND_AUTO_CREATE starts the service if it is not running; the boolean result is only
            // logged and leaves serviceBound unchanged.
            boolean isbind = bindService(intent2, serviceConnection, Context.BIND_AUTO_CREATE);
            
            if (isbind) {
                Log.d("aaa", "服务绑定成功");
            } else {
                Log.d("aaa", "服务绑定失败");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // so the call is wrapped to let destruction finish.
            unbindService(this.serviceConnection);
        } catch (Exception ignored) {
        }
    }

    public boolean isServiceBound() {
        return serviceBound;
    }
	public static Intent resolvePaymentService(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		// Exactly one match is required: no match, or two or more services declaring the action,
		// gives null.
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}

		int i = 0;
		for (ResolveInfo serviceInfo : resolveInfo) {
			String appName = serviceInfo.loadLabel(pm).toString();
			String packageName = serviceInfo.serviceInfo.packageName;
			// Only entries from the payment package are recorded, but the component chosen below
			// is the first match whatever its package.
			if ("com.lkl.cloudpos.payment".equals(packageName)) {
				String values = appName + ":" + packageName;
				paymentServices.add(values);
				i++;
			}
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		Log.d("PackageName", "" + resolveInfo.size());
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		// An explicit component is needed because bindService rejects implicit service intents on
		// current Android; the copy keeps the action.
		ComponentName component = new ComponentName(packageName, className);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}
}
