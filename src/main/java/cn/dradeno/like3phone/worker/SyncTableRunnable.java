/*
 * Carries out one sync request on the worker thread. It compares per-table sync times from the
 * master with those in the local database, syncs each table that differs, and reports the outcome.
 * If either time list is null, the run ends early as a failure. Each differing table is synced
 * into its own temporary cache directory, which is removed afterwards, and the first table that
 * fails stops the loop. On success, and only for a request whose device serial differs from this
 * device's, the names of the differing tables are packed with MessagePack as the result. finish
 * then posts success or failure to the manager.
 */
package cn.dradeno.like3phone.worker;

import android.os.Build;
import android.os.Process;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.TagBundle;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.like3phone.helper.FileUtil;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.MemberUtil;
import cn.dradeno.like3phone.member.SyncMasterTime;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.msgpack.template.Templates;

public class SyncTableRunnable implements Runnable {

    /**
     * A request keeps its runnable, so one logger serves every run and is cleared at the start of
     * each.
     */
    private final FileLogger log = new FileLogger("LikePhone.SyncTableRunnable.run");

    private final SyncRequest request;

    public SyncTableRunnable(SyncRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Lowers the worker thread's priority so syncing yields to the UI.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        request.setThread(Thread.currentThread());

        log.clear();

        // The table names come from the sync_tables resource array and limit both the local query
        // and the comparison.
        String[] tableArray = request.getContext().getResources().getStringArray(R.array.sync_tables);
        List<String> tables = Arrays.asList(tableArray);

        DbHelper config = request.getConfig();
        List<NamedCount> diffs = new ArrayList<NamedCount>();
        // Becomes true only once both time lists load, and goes back to false if a table sync
        // fails.
        boolean finished = false;

        log.appendLine("begin process sync request: " + request.getRequestId());

        //与主机比对
        List<SyncMasterTime> masterSyncTimes = MemberOper.queryMasterSyncTimes();
        if (masterSyncTimes == null) {
            log.appendFormatted(
                    "process sync request with null other time, exit\n",
                    request.getDeviceSerial()
            );
            finish(false);
            return;
        } else {
            log.appendLine("dump other: {");
            for (SyncMasterTime syncTime : masterSyncTimes) {
                log.appendFormatted(
                        "  %s:%d, %d\n", syncTime.getTable(), syncTime.getSaved(), syncTime.getCount());
            }
            log.appendLine("}");
            log.appendLine("");

            // 获取本地同步时间
            List<SyncMasterTime> localSyncTimes = null;
            try {
                // Any exception from the local query is handled like a null result.
                localSyncTimes = MemberUtil.getTableSyncMasterTimes(config, tables);
            } catch (Exception e) {
            }

            if (localSyncTimes == null) {
                log.appendFormatted(
                        "process sync request with null self time, exit\n",
                        request.getDeviceSerial()
                );
                finish(false);
                return;
            } else {
                log.appendLine("dump self: {");
                for (SyncMasterTime syncTime : localSyncTimes) {
                    log.appendFormatted(
                            "  %s:%d, %d\n", syncTime.getTable(), syncTime.getSaved(), syncTime.getCount());
                }
                log.appendLine("}");
                log.appendLine("");

                diffs = MemberUtil.compareSyncTimes(localSyncTimes, masterSyncTimes, tables);
                // changeOrdersDiff is applied to the same list before it is logged and synced.
                MemberUtil.changeOrdersDiff(diffs);
                log.appendLine("dump diff: {");
                for (NamedCount diff : diffs) {
                    log.appendFormatted("  %s:%d\n", diff.getName(), diff.getCount());
                }
                log.appendLine("}");
                log.appendLine("");

                // Set before the loop, so an empty diff list counts as success.
                finished = true;
                for (NamedCount diff : diffs) {
                    File cacheDir = request.getCacheDir();
                    // The millisecond suffix gives each run its own directory, named table name, a
                    // dash, then the current millis.
                    File tableDir = new File(cacheDir,
                            diff.getName() + "-" + System.currentTimeMillis());
                    if (!tableDir.exists()) {
                        tableDir.mkdirs();
                    }

                    // On failure the directory is removed too, and the break leaves the remaining
                    // tables unsynced.
                    if (!MemberOper.syncMasterSingleTable(tableDir, config, diff)) {
                        FileUtil.deleteRecursively(tableDir);
                        finished = false;
                        break;
                    }
                    FileUtil.deleteRecursively(tableDir);
                }
            }
        }

        byte[] result = null;
        // Three outcomes: failure with no result, success for another device with a packed result,
        // or success for this device with a null result, which SyncManager does not broadcast.
        if (!finished) {
            log.appendLine("sync with master failed...");
        } else if (!Build.SERIAL.equals(request.getDeviceSerial())) {
            // Only requests from another device produce a notification
            List<TagBundle> bundles = new ArrayList<TagBundle>(diffs.size());
            for (NamedCount diff : diffs) {
                TagBundle bundle = new TagBundle();
                bundle.setTitle(diff.getName());
                bundles.add(bundle);
            }
            // Packed as a MessagePack list through TagBundleTemplate. Only the title of each
            // bundle is set.
            result = MessagePackHelper.pack(
                    bundles, Templates.tList(new TagBundleTemplate()));
            log.appendLine("process sync request succeed...");
        } else {
            log.appendLine("duplicated notify, omitted...");
        }

        // Set before finish posts the message, so the handler sees this result.
        request.setResult(result);
        log.writeLog();
        finish(finished);
    }

    /**
     * Clears the request's thread, posts 0 on success or 1 on failure, then clears the current
     * thread's interrupt flag before the worker thread goes back to the executor.
     */
    private void finish(boolean finished) {
        request.setThread(null);
        if (finished) {
            request.postResult(0);
        } else {
            request.postResult(1);
        }
        Thread.interrupted();
    }
}
