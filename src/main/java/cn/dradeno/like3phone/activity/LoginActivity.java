/*
 * Runs staff login for a bound shop. onCreate loads the shop binding from the local database,
 * starts the upgrade and member services, and asks MemberOper for the database mode on a worker.
 * Login hashes the password with MD5 and sends it through MemberOper.performLogin on the cached
 * pool. It stores the returned token and API endpoint in ApiConfig, then checks the staff row
 * locally. Each background outcome returns as a numeric code on messageHandler, which shows toasts
 * or opens SyncActivity or MainActivity. A HandlerThread runs CheckMasterRunnable, and
 * ForwardingHandler copies its messages to messageHandler, where 13004 becomes the broadcast that
 * opens CheckMasterActivity.
 */
package cn.dradeno.like3phone.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.request.ApiConfig;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.JobInfo;
import cn.dradeno.like3phone.bean.JobInfoTemplate;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.NetworkHelper;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.like3phone.service.CheckUpgradeService;
import cn.dradeno.like3phone.service.MemberService;
import cn.dradeno.like3phone.worker.CheckMasterRunnable;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import com.google.common.hash.Hashing;
import com.lkl.cloudpos.aidl.AidlDeviceService;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

/**
 * 用户登录
 */
public class LoginActivity extends AidlServiceActivity implements TextView.OnEditorActionListener {
    private FileLogger logger;
    private SQLiteDatabase database;
    private int shopId;
    private EditText staffNumberEdit;
    private EditText staffPwdEdit;
    private TextView shopNameView;
    private TextView deviceNoView;
    /**
     * This binding is loaded in onCreate, and the keys shopName, shopId, ip and cId must all be
     * present there or onCreate throws. It is cleared when leaving for BindActivity, which makes
     * later 13004 messages be ignored.
     */
    private Map<String, Object> shopConfig;
    private TextView switchUserView;
    /**
     * Runs on backgroundThread's looper. It hosts pollTask and relays every message it receives to
     * messageHandler.
     */
    private ForwardingHandler forwardHandler;
    private HandlerThread backgroundThread;
    private CheckMasterRunnable pollTask;
    private LoadingDialog loadingDialog;
    private ConnectFailReceiver connectFailReceiver;
    /**
     * Makes onResume post pollTask and register the receiver only once per instance, and tells
     * onDestroy whether there is a receiver to unregister.
     */
    private boolean receiverRegistered = false;

    private Intent checkUpgradeIntent;
    //memberService
    private Intent memberServiceIntent;
    private String masterIp = "";
    private String brand = "";

    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * This handler is given to DbTool in onCreate. Every message it gets opens ErrorPrintActivity
     * with msg.obj as the hint, so senders must put a String there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(LoginActivity.this, ErrorPrintActivity.class);
            intent.putExtra("hint", (String) msg.obj);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DatabaseHelper.getInstance().getWritableDatabase();
        setContentView(R.layout.activity_login);
        shopConfig = PosDataQuery.loadFacilityBinding(database);//查询本地各种联网信息
        shopNameView = (TextView) findViewById(R.id.shop_name);
        switchUserView = (TextView) findViewById(R.id.switch_user);
        deviceNoView = (TextView) findViewById(R.id.device_no);
        switchUserView.setOnClickListener(clickListener);
        staffNumberEdit = (EditText) findViewById(R.id.staff_number);
        staffPwdEdit = (EditText) findViewById(R.id.staff_pwd);
        staffPwdEdit.setOnEditorActionListener(this);
        this.brand = Build.BRAND;


        deviceNoView.setText(getResources().getString(R.string.serial_version, Build.SERIAL,
                "1.0.840"));
        ((TextView) findViewById(R.id.ip_add)).setText(NetworkHelper.getLocalIp());

        switchUserView.setVisibility(View.VISIBLE);
        shopNameView.setText(shopConfig.get("shopName").toString());

        // shopId must parse as an int. It feeds the upgrade service extra, MemberOper, the log
        // sender tag and the login record.
        shopId = Integer.parseInt(shopConfig.get("shopId").toString());
        masterIp = shopConfig.get("ip").toString();
        String cId = shopConfig.get("cId").toString();
        FileLogger.setSender("sid:" + shopId);

        // Both services are started only after shopId and masterIp are read, because their intents
        // carry these values.
        bindUpgradeService();
        startMemberService();
        logger = new FileLogger("LikePhone.LoginActivity");
        logger.appendLine("deviceName = " + brand);
        logger.appendLine("VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        MemberOper.init(this, shopId, masterIp);

        logger.appendLine("master ipAddress = " + masterIp + ", shopId = " + shopId + ", c_id = " +
                cId);

        findViewById(R.id.login_tv).setOnClickListener(clickListener);
        findViewById(R.id.scan_code).setOnClickListener(clickListener);
        DbTool.setHandler(uiHandler);
        //show
        PackageUtil.runInBackground(executor, "LikePhone.LoginActivity.ActionListener - show");


        // Asks MemberOper for the database mode off the main thread. A null result sends 13006;
        // otherwise 13005 carries the DBProperties to messageHandler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = messageHandler.obtainMessage();
                DBProperties props = MemberOper.checkDBMode();

                if (props == null) {
                    msg.what = 13006;
                } else {
                    msg.what = 13005;
                    msg.obj = props;
                }
                msg.sendToTarget();
            }
        });


        //connection failure
        connectFailReceiver = new ConnectFailReceiver();
        // This background-priority thread is created last; pollTask is posted to it only later, in
        // onResume. It is quit in onDestroy, or earlier when leaving through scan_code.
        backgroundThread = new HandlerThread("BackGround", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        forwardHandler = new ForwardingHandler(backgroundThread.getLooper(), messageHandler);
        pollTask = new CheckMasterRunnable(forwardHandler);
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.login_tv:
                    attemptLogin();
                    break;
                case R.id.switch_user: {
                    // Clearing the binding makes messageHandler's 13004 case stop broadcasting
                    // connection failures once this screen is left.
                    shopConfig.clear();
                    Intent intent = new Intent(LoginActivity.this, BindActivity.class);
                    intent.putExtra("switch_user", true);
                    startActivity(intent);
                    finish();
                }
                break;
                case R.id.scan_code: {
                    if (forwardHandler != null) {
                        // Stops the poll thread's looper before handing over to the scan flow.
                        backgroundThread.quit();
                    }

                    shopConfig.clear();
                    Intent intent = new Intent(LoginActivity.this, BindActivity.class);
                    intent.putExtra("scan_code", true);
                    startActivity(intent);
                    finish();
                }
                break;
                default:

                    break;
            }
        }
    };

    /**
     * Checks the input on the main thread, then performs the network login on the pool. An empty
     * staff number or password shows a toast and returns before the dialog appears.
     */
    private void attemptLogin() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // The dialog is created once and reused across attempts. Its message is set before
        // validation, but it is shown only after both fields pass.
        loadingDialog.setMessage(getResources().getString(R.string.logining));
        logger.appendLine(TimeUtil.currentSeconds() + " start Login");
        String staffNumber = staffNumberEdit.getText().toString().trim();
        String staffPwd = staffPwdEdit.getText().toString().trim();
        if (staffNumber.isEmpty()) {
            ToastHelper.showToast(getResources().getString(R.string.input_login_num), getApplicationContext(),
                    getClass().getCanonicalName());
            return;
        }
        if (staffPwd.isEmpty()) {
            ToastHelper.showToast(getResources().getString(R.string.input_login_pwd), getApplicationContext(),
                    getClass().getCanonicalName());
            return;
        }

        loadingDialog.show();
        //开启一个线程去mater 去获取登录信息 userId,userPwd
        final String password = Hashing.md5().hashString(staffPwd, Charset.forName("UTF-8")).toString();
        // PrintRecord is reused as the login payload: the page count carries the shop id, the
        // title the staff number, and the message the MD5 hex of the trimmed password encoded in
        // UTF-8.
        final PrintRecord record = new PrintRecord();
        record.setPageCount(shopId);
        record.setTitle(staffNumber);
        record.setMessage(password);
        logger.appendLine("login staffNum = " + staffNumber);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = messageHandler.obtainMessage();
                try {
                    String ipAddress = NetworkHelper.getLocalIp();
                    logger.appendLine("ip address = " + ipAddress);
                    Response2 rsp = MemberOper.performLogin(record);
                    MessagePack messagePack = new MessagePack();
                    // The response payload is unpacked as a JobInfo whose title holds the API
                    // token and whose message holds the API address.
                    JobInfo job = MessagePackHelper.unpack(messagePack, rsp.getData(), new JobInfoTemplate());
                    if (job != null) {
                        ApiConfig.getInstance().setToken(job.getTitle());
                        String addr = job.getMessage();
                        if (addr != null) {
                            String[] splits = addr.split(":");
                            String scheme = splits[0];
                            String host = splits[1].replace("//", "");
                            String port = splits[2];
                            Endpoint endpoint = new Endpoint(scheme, host, port);
                            ApiConfig.getInstance().setHost(endpoint);
                        }
                    }
                    // The client id is set whatever errno says, so it is set even when the login
                    // fails.
                    ApiConfig.getInstance().setClientId("mob:" + Build.SERIAL);
                    // Errno 0 only clears the credentials. The staff row must also exist locally
                    // (else 13002) with a non-empty hostname (else 13003) and be allowed on mobile
                    // (else 13015) to reach 13000.
                    if (rsp.getErrno() == 0) {
                        DeviceInfo staff =
                                PosDataQuery.loadStaffByNum(staffNumber, shopId);
                        if (staff == null) {
                            msg.what = 13002; // SYNC_TABLE_ERR
                            logger.appendLine("SYNC_TABLE_ERR");
                        } else {
                            if (TextUtils.isEmpty(staff.getHostname())) {
                                msg.what = 13003; // SYNC_TABLE_STAFF_ERR
                                logger.appendLine("SYNC_TABLE_STAFF_ERR");
                            } else {
                                if (PosDataQuery.allowsMobile(staff.getHostname())) {
                                    msg.obj = staff;
                                    msg.what = 13000; // LOGIN_OK_PWD
                                    logger.appendLine("LOGIN_OK_PWD and staff_id = "
                                            + staff.getHostname());
                                } else {
                                    msg.what = 13015;//NOT_ALLOW_MOBILE
                                    logger.appendLine("NOT_ALLOW_MOBILE and staff_id = "
                                            + staff.getHostname());
                                }
                            }

                        }
                    } else {
                        logger.appendLine("LOGIN_ERR_PWD");
                        msg.what = 13001; // LOGIN_ERR_PWD
                    }
                } catch (Exception e) {
                    // Any exception, including a failed unpack or a malformed address, becomes
                    // 11006 with a fixed retry text as msg.obj.
                    logger.appendException(e);
                    msg.obj = "检测登录信息失败，请重新登录!";
                    msg.what = 11006;
                } finally {
                    // The finally block flushes the log and sends exactly one result message per
                    // attempt, whichever branch ran.
                    logger.appendLine(TimeUtil.currentSeconds() + " end login");
                    logger.writeLog();
                    msg.sendToTarget();
                }
            }
        });

    }

    /**
     * Registered in onResume for the connect-failed action, which messageHandler broadcasts on
     * 13004. It opens CheckMasterActivity.
     */
    public class ConnectFailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "cn.dradeno.LikePhone.ACTION.CONNECT_MASTER_FAILED".equals(intent.getAction())) {
                openCheckMaster();
            }
        }
    }

    private void bindUpgradeService() {
        checkUpgradeIntent = new Intent(this, CheckUpgradeService.class);
        checkUpgradeIntent.putExtra("EXTRA_SHOP", shopId);
        // BIND_AUTO_CREATE creates the service on bind. The connection callbacks do nothing with
        // the binder, and onDestroy unbinds whenever the intent was set.
        this.bindService(checkUpgradeIntent, upgradeConnection, Context.BIND_AUTO_CREATE);
    }

    private void startMemberService() {
        // Starts the service at most once per instance. It is skipped when masterIp is empty or
        // the intent already exists, and onBackPressed stops it.
        if (!this.masterIp.isEmpty() && memberServiceIntent == null) {
            memberServiceIntent = new Intent(this, MemberService.class);
            memberServiceIntent.putExtra("EXTRA_NETWORK_IPADD", this.masterIp);
            startService(memberServiceIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            forwardHandler.post(pollTask);

            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.dradeno.LikePhone.ACTION.CONNECT_MASTER_FAILED");
            registerReceiver(connectFailReceiver, filter);
            receiverRegistered = true;

        }
    }

    @Override
    public void onServiceReady(AidlDeviceService s) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The upgrade connection is unbound only if bindUpgradeService set its intent.
        if (checkUpgradeIntent != null) {
            this.unbindService(upgradeConnection);
        }
        if (backgroundThread != null) {
            backgroundThread.quit();
        }
        // Drops any pollTask run still queued after the looper was told to quit.
        forwardHandler.removeCallbacks(pollTask);

        // The receiver is unregistered only if onResume registered it, because unregistering a
        // receiver that was never registered throws.
        if (connectFailReceiver != null && receiverRegistered) {
            this.unregisterReceiver(connectFailReceiver);
        }
    }

    @Override
    public boolean isServiceBound() {
        return super.isServiceBound();
    }

    private void dismissLoading() {
        // Dismisses only while the dialog exists and is showing and the activity is not finishing.
        if (loadingDialog != null && isActive() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 检测升级
     */
    private ServiceConnection upgradeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onBackPressed() {
        //退出整个程序
        if (checkUpgradeIntent != null) {
            stopService(checkUpgradeIntent);
        }

        if (memberServiceIntent != null) {
            stopService(memberServiceIntent);
        }

        PackageUtil.runInBackground(executor, "LikePhone.MainActivity.ActionListener - show");
        ActivityStack.getInstance().exitApp(this);
        super.onBackPressed();
    }

    /**
     * Created on the main thread, so every code from the workers and from ForwardingHandler is
     * handled where views may be touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 13005: {
                    // Saves the mode properties and initialises DatabaseManager with the master ip
                    // before any sync screen opens.
                    DBProperties props = (DBProperties) msg.obj;
                    DatabaseManager.saveProperties(getApplicationContext(), props);
                    DatabaseManager.init(getApplicationContext(), masterIp);
                    // The replica fills the staff that login looks up, so mode 1 syncs it first.
                    if (props.getMode() == 1) {
                        startActivity(new Intent(LoginActivity.this, SyncActivity.class));
                    }
                }
                break;
                case 13006:
                    ToastHelper.showToast("这里是props为空",
                            getApplicationContext(), LoginActivity.this.getClass().getCanonicalName());
                    break;
                case 13001:
                    dismissLoading();
                    ToastHelper.showToast(getResources().getString(R.string.num_pwd_error), LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                    break;
                case 13015:
                    dismissLoading();
                    ToastHelper.showToast(getResources().getString(R.string.not_allow_mob), LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                    break;
                case 13000:
                    dismissLoading();
                    // The staff's hostname, serial and model go to MainActivity as the staff id,
                    // name and number, together with the shop id and whether the device service is
                    // bound.
                    DeviceInfo staff = (DeviceInfo) msg.obj;
                    ToastHelper.showToast(getResources().getString(R.string.login_success), LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                    Intent startPrint = new Intent(LoginActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("staff_id", staff.getHostname());
                    bundle.putString("staff_name", staff.getSerial());
                    bundle.putString("staff_num", staff.getModel());
                    bundle.putBoolean("is_lkl", isServiceBound());
                    bundle.putInt("SHOP_ID", shopId);
                    startPrint.putExtras(bundle);
                    startActivityForResult(startPrint, 0);
                    break;
                case 13002:
                    dismissLoading();
                    ToastHelper.showToast(getResources().getString(R.string.table_not_sync), LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                    break;
                case 13003:
                    dismissLoading();
                    ToastHelper.showToast(getResources().getString(R.string.staff_not_sync), LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                    break;
                case 13004:
                    // Once the binding has been cleared by switching user or scanning, connection
                    // failures are no longer reported.
                    if (shopConfig == null || shopConfig.isEmpty()) {
                        break;
                    }
                    Intent intent = new Intent("cn.dradeno.LikePhone.ACTION.CONNECT_MASTER_FAILED");
                    sendBroadcast(intent);
                    break;
                case 11006:
                    dismissLoading();
                    // Shows the text carried in msg.obj, which the login catch block sets.
                    String text = (String) msg.obj;
                    ToastHelper.showToast(text, LoginActivity.this,
                            LoginActivity.this.getClass().getCanonicalName());
                default:
            }
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME search action on the password field triggers the same login as the button;
        // returning false lets the default editor handling run as well.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            attemptLogin();
        }
        return false;
    }

    private boolean isActive() {
        return this != null && !isFinishing();
    }

    /**
     * Static, so it holds no reference to the activity. The received Message belongs to this
     * looper and is recycled after handling, so a fresh copy of what, arg1, arg2 and obj is sent
     * to target.
     */
    private static class ForwardingHandler extends Handler {
        private final Handler target;

        private ForwardingHandler(Looper looper, Handler target) {
            super(looper);
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            if (target != null) {
                target.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
            }
        }
    }

    private void openCheckMaster() {
        // Reached only through ConnectFailReceiver, each time a connect-failed broadcast arrives
        // while it is registered.
        Intent intent = new Intent(this, CheckMasterActivity.class);
        startActivity(intent);
    }
}
