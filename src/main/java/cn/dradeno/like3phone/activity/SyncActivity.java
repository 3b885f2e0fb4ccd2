/*
 * Runs a startup data sync as a chain of messages passed between a worker HandlerThread
 * (WorkHandler) and the main thread (UiHandler). The worker handles the blocking steps: 0 checks
 * the master service, 6 prepares the database, 5 syncs the schema and 8 syncs tables. After each
 * step it reports the outcome to the UI handler, which updates the text and posts the next step
 * back (1001 leads to 6, 7 leads to 8); initDatabase posts 5 straight to the worker. Failures end
 * in a toast and finish, an exception in table sync finishes with a result code instead, and
 * success ends at 99. dbConnection is read lazily on the worker, and the static logger gathers
 * lines until it is written out.
 */
package cn.dradeno.like3phone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.FileUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.MemberUtil;
import cn.dradeno.like3phone.member.SyncMasterTime;
import cn.dradeno.like3phone.member.object.DBProperties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SyncActivity extends BaseActivity {

    /**
     * These what codes share one space with the bare step numbers 0, 5, 7, 8 and 9 used by both
     * handlers, so a new code must avoid those as well as 1001, 2002 (base + 2), 2007 (base + 7),
     * 99 and 2008.
     */
    private static final int Handler_BASE = 2000;
    private static final int WHAT_SERVICE_IS_AVAILABLE = 1001;
    private static final int WHAT_SERVICE_NOT_AVAILABLE = Handler_BASE + 2;
    private static final int whatLoadDbFail = Handler_BASE + 7;
    private static final int whatCheckUIFinish = 99;
    private static final int WHAT_FINISH_ACTIVITY = 2008;

    /**
     * Static so the static UiHandler can write it at the end; each onCreate replaces it with a
     * fresh logger.
     */
    private static FileLogger logger;
    private TextView infoText;
    private TextView hintText;
    private HandlerThread workerThread;
    private UiHandler uiHandler;
    private WorkHandler workHandler;
    /**
     * Fetched from DatabaseManager on first use by syncSchema or syncTables and then reused; only
     * the worker thread touches it.
     */
    private DbHelper dbConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        // Together with the empty onBackPressed, this keeps a touch outside the window from
        // closing the screen before the chain ends.
        setFinishOnTouchOutside(false);
        logger = new FileLogger("LikePhone.SyncActivity");
        logger.appendLine("start sync data");

        infoText = (TextView) findViewById(R.id.tv_info);
        hintText = (TextView) findViewById(R.id.tv_hint);

        workerThread = new HandlerThread("cn.dradeno.LikePhone.activity.SyncActiivty.InitThread");
        // The thread must be started before getLooper, which waits for its looper; message 0 then
        // starts the chain.
        workerThread.start();
        uiHandler = new UiHandler(this);
        workHandler = new WorkHandler(this, workerThread.getLooper());
        workHandler.sendEmptyMessage(0);
    }

    /**
     * Used only when syncTables throws: it returns the launching intent with result code 13016
     * instead of taking the failure toast path.
     */
    private void finishWithResult() {
        setResult(13016, getIntent());
        finish();
    }

    // Runs the sync steps on the worker thread.
    private static class WorkHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a finished activity alive; once the
         * activity is collected, messages are dropped.
         */
        private WeakReference<SyncActivity> activityRef;

        public WorkHandler(SyncActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.checkMasterServer();
                        break;
                    case 6:
                        activity.initDatabase();
                        break;
                    case 8:
                        // An exception escaping table sync closes the screen with a result rather
                        // than through the data update failure path.
                        try {
                            activity.syncTables();
                        } catch (Exception e) {
                            activity.scheduleFinish();
                        }
                        break;
                    case 5:
                        activity.syncSchema();
                        break;
                }
            }
        }
    }

    /**
     * Reports step 5, then syncs the schema from the highest local schema id. Only on success does
     * it post 7, which the UI handler turns into table sync (8); on failure the screen reports
     * the failed update and closes.
     */
    private void syncSchema() {
        if (dbConnection == null) {
            dbConnection = DatabaseManager.getInstance().getDatabase();
        }
        uiHandler.obtainMessage(5).sendToTarget();
        int version = PosDataQuery.queryMaxSchemaId(dbConnection);
        if (MemberOper.syncMasterSchema(dbConnection, version, this)) {
            uiHandler.obtainMessage(7).sendToTarget();
        } else {
            uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
        }
    }

    private void scheduleFinish() {
        uiHandler.obtainMessage(WHAT_FINISH_ACTIVITY).sendToTarget();
    }

    private void syncTables() {
        if (dbConnection == null) {
            dbConnection = DatabaseManager.getInstance().getDatabase();
        }
        uiHandler.obtainMessage(8).sendToTarget();
        List<SyncMasterTime> masterSyncTimeMap = MemberOper.queryMasterSyncTimes();
        // A null list from the master counts as failure and reports the data update error.
        if (masterSyncTimeMap != null) {
            List<String> tables = Arrays.asList(getResources().getStringArray(R.array.sync_tables));

            // Local last-sync times for the configured tables are compared with the master's; the
            // resulting list names the tables to refresh and is passed to changeOrdersDiff before
            // the loop reads it.
            List<SyncMasterTime> dbTableLastSyncTimes = MemberUtil.getTableSyncMasterTimes(dbConnection, tables);
            List<NamedCount> diffTables = MemberUtil.compareSyncTimes(dbTableLastSyncTimes, masterSyncTimeMap, tables);
            MemberUtil.changeOrdersDiff(diffTables);
            int tableCount = diffTables.size();
            boolean ok = false;
            int i;
            for (i = 0; i < tableCount; i++) {
                // arg1 is tables done and arg2 the total, sent before and after each table; with 4
                // tables, finishing the second sends 2 and 4, shown as 50%.
                uiHandler.obtainMessage(9, i, tableCount).sendToTarget();
                // Each table gets its own cache directory named with the table name and current
                // millis, so a rerun does not reuse an old folder.
                File file = new File(getCacheDir(), diffTables.get(i).getName() + "-" + System.currentTimeMillis());
                if (file.exists() || file.mkdirs()) {
                    ok = MemberOper.syncMasterSingleTable(file, dbConnection, diffTables.get(i));
                    if (ok) {
                        // The directory is removed whether the table synced or not; a failed table
                        // stops the loop.
                        FileUtil.deleteRecursively(file);
                        uiHandler.obtainMessage(9, i + 1, tableCount).sendToTarget();
                    } else {
                        FileUtil.deleteRecursively(file);
                        break;
                    }
                } else {
                    break;
                }
            }

            // i equals tableCount only when the loop ran without a break; an empty diff list (0
            // tables) counts as success and goes straight to 99.
            if (i == tableCount) {
                uiHandler.obtainMessage(whatCheckUIFinish).sendToTarget();
            } else {
                uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
            }
        } else {
            uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
        }
    }

    /**
     * If no DatabaseManager exists yet, it is built from the properties the master reports. Mode 1
     * continues to schema sync. Mode 2 finishes without syncing. No answer or any other mode
     * reports the failed update and closes.
     */
    private void initDatabase() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        if (databaseManager == null) {
            DBProperties props = MemberOper.checkDBMode();
            if (props == null) {
                uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
                return;
            } else {
                DatabaseManager.saveProperties(getApplicationContext(), props);
                // The master address comes from the "ip" entry of the locally stored facility
                // binding, read after the master's properties are saved.
                String masterIp = PosDataQuery.loadFacilityBinding(
                        DatabaseHelper.getInstance().getWritableDatabase()).get("ip").toString();
                DatabaseManager.init(getApplicationContext(), masterIp);
                databaseManager = DatabaseManager.getInstance();
            }
        }
        // Covers init leaving no instance behind as well as the branch above.
        if (databaseManager == null) {
            showToast("这里是DBManager 为空");
            uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
        } else {
            int dbMode = databaseManager.getMode();
            if (dbMode == 1) {
                workHandler.obtainMessage(5).sendToTarget();
            } else if (dbMode == 2) {
                uiHandler.obtainMessage(whatCheckUIFinish).sendToTarget();
                // Mode 2 finishes here directly; the queued 99 still makes the UI thread write the
                // log.
                finish();
            } else {
                uiHandler.obtainMessage(whatLoadDbFail).sendToTarget();
            }
        }
    }

    // Updates the UI and forwards sync steps back to the worker thread.
    private static class UiHandler extends Handler {

        private WeakReference<SyncActivity> activityRef;

        /**
         * No looper is passed, so the handler binds to the thread that builds it; onCreate runs on
         * the main thread, which is where view updates must happen.
         */
        public UiHandler(SyncActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // These codes only change the progress text.
                    case 0:
                    case 5:
                    case 8:
                    case 9:
                        activity.updateProgress(msg);
                        break;
                    case 7:
                        // Schema sync succeeded, so table sync is queued on the worker.
                        activity.workHandler.obtainMessage(8).sendToTarget();
                        break;
                    case WHAT_SERVICE_IS_AVAILABLE:
                        // The master is reachable, so database setup is queued on the worker.
                        activity.workHandler.obtainMessage(6).sendToTarget();
                        break;
                    case WHAT_SERVICE_NOT_AVAILABLE:
                        activity.showErrorRes(R.string.splash_prepare_step_connect_master_failed);
                        activity.finish();
                        break;
                    case whatLoadDbFail:
                        activity.showErrorRes(R.string.splash_prepare_step_data_update_failed);
                        activity.finish();
                        break;
                    case whatCheckUIFinish:
                        // Success path: the log is written only here or in showErrorRes.
                        activity.finish();
                        logger.writeLog();
                        break;
                    case WHAT_FINISH_ACTIVITY:
                        activity.finishWithResult();
                        break;
                }
            }
        }
    }

    private void updateProgress(Message message) {
        int resId = 0;
        String outStr = null;
        switch (message.what) {
            case 5:
                logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_schema_update));
                resId = R.string.splash_prepare_step_check_schema_update;
                break;
            case 0:
                logger.appendLine(getResources().getString(R.string.splash_prepare_step_start_master));
                resId = R.string.splash_prepare_step_start_master;
                break;
            case 8:
                logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_data_update));
                resId = R.string.splash_prepare_step_check_data_update;
                break;
            case 9:
                int percent = 0;
                // Guards against division by zero; integer division truncates, so 1 of 3 tables
                // shows 33.
                if (message.arg2 != 0) {
                    percent = message.arg1 * 100 / message.arg2;
                }
                outStr = String.format(getResources().getString(R.string.splash_prepare_step_data_update), percent);
                // Percent values are appended without a line break, so a run logs something like
                // "0 25 50 ...".
                logger.append2(String.valueOf(percent) + " ");
                break;
        }
        if (resId != 0) {
            infoText.setText(resId);
        }
        // The percentage replaces the step text and hides the hint from then on.
        if (outStr != null) {
            infoText.setText(outStr);
            hintText.setVisibility(View.GONE);
        }
    }

    private void checkMasterServer() {
        uiHandler.obtainMessage(0).sendToTarget();
        // A blocking check, which is why this runs on the worker thread.
        if (MemberOper.checkMasterServiceAvailable()) {
            uiHandler.obtainMessage(WHAT_SERVICE_IS_AVAILABLE).sendToTarget();
        } else {
            uiHandler.obtainMessage(WHAT_SERVICE_NOT_AVAILABLE).sendToTarget();
        }
    }

    private void showErrorRes(int resId) {
        showToast(getResources().getString(resId));
        logger.appendLine(getResources().getString(resId));
        // Written at once, so every error path leaves a log even though 99 is never reached.
        logger.writeLog();
    }

    private void showToast(final String alertContent) {
        ToastHelper.showToast(alertContent, getApplication(), getClass().getCanonicalName());
    }

    /**
     * Back presses are ignored; the screen closes through the message chain.
     */
    @Override
    public void onBackPressed() {
    }
}
