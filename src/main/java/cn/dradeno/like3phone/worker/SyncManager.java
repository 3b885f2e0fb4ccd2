/*
 * Runs sync requests one at a time on a single worker thread and delivers their outcomes on the
 * main thread. submit takes a recycled SyncRequest from a pool or makes a new one, fills it with
 * the database, request id and device id, and queues its task. The task posts 0 for success or 1
 * for failure back through postResult. The main-thread handler then broadcasts the result bytes on
 * success and returns the request to the pool for either code. The context and database captured
 * on the first submit are reused by every later one.
 */
package cn.dradeno.like3phone.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.database.DatabaseManager;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncManager {

    private static final SyncManager instance = new SyncManager();

    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Bound to the main looper, so handling, broadcasting and recycling run on the UI thread
     * whichever thread posts.
     */
    private ResultHandler handler = new ResultHandler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;
    /**
     * Pool of finished requests; recycle is the only place that fills it.
     */
    private final Queue<SyncRequest> pendingRequests;

    private static Context appContext;
    private static DbHelper config;


    private SyncManager() {
        pendingRequests = new LinkedBlockingQueue<SyncRequest>();
        // An unbounded queue, so submissions wait their turn and are never rejected.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        // Force the syncing request to process one by one
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, workQueue);
    }

    void postResult(SyncRequest request, int what) {
        handler.obtainMessage(what, request).sendToTarget();
    }

    /**
     * The returned request is already queued. A recycled request keeps the context and cache
     * directory it was first built with, not the context passed here.
     */
    public static SyncRequest submit(Context context, String requestId,
                                     String deviceId) {
        if (appContext == null) {
            appContext = context;
        }

        if (config == null) {
            config = DatabaseManager.getInstance().getDatabase();
        }

        SyncRequest syncRequest = instance.pendingRequests.poll();
        if (syncRequest == null) {
            syncRequest = new SyncRequest(context,
                    context.getCacheDir());
        }

        // setup clears any old result before the task runs again.
        syncRequest.setup(config, requestId, deviceId);
        instance.executor.execute(syncRequest.getTask());
        return syncRequest;
    }

    private static class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncRequest request = (SyncRequest) msg.obj;
            if (request == null) {
                return;
            }

            switch (msg.what) {
                case 0: // success
                    broadcastNotify(request);
                    recycle(request);
                    break;
                case 1: // fail
                    recycle(request);
                    break;
                default:
                    // Any other code goes to the default Handler handling, and the request is not
                    // recycled.
                    super.handleMessage(msg);
            }
        }
    }

    private static void broadcastNotify(SyncRequest request) {
        // SyncTableRunnable leaves the result null for a request from this same device, which
        // suppresses the broadcast.
        if (request.getResult() == null) {
            return;
        }

        // The packed bytes go to every receiver of this action as the "data" extra.
        Intent intent = new Intent("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED");
        intent.putExtra("data", request.getResult());
        appContext.sendBroadcast(intent);
    }

    private static void recycle(SyncRequest request) {
        // reset is called before the request goes back to the pool. The next submit overwrites its
        // fields through setup.
        request.reset();
        instance.pendingRequests.offer(request);
    }
}
