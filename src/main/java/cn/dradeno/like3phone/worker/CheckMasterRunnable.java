package cn.dradeno.like3phone.worker;

import android.os.Handler;

import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.PingMasterResult;

/**
 * Watches the master from the handler's (background) looper: pings it, sends message 13004 to the
 * handler when it does not answer, and checks again after a while.
 */
public class CheckMasterRunnable implements Runnable {

    private static final long INTERVAL_MS = 10000L;

    private final Handler handler;

    public CheckMasterRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        PingMasterResult result = MemberOper.pingMaster();
        if (!result.isSuccess()) {
            handler.sendEmptyMessage(13004);
        }
        // Reposted after every check, answered or not, so the watch runs every 10 seconds until
        // this runnable is removed from the handler.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
