package cn.dradeno.like3phone.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops a click that comes within the interval of the last accepted click on this listener; one
 * listener may serve several views, and they share the interval.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private final long interval;

    private long lastClickTime;

    /**
     * clicked lets the first click through whatever elapsedRealtime reads, since lastClickTime
     * starts at 0.
     */
    private boolean clicked;

    public DebouncedClickListener() {
        this(1000L);
    }

    public DebouncedClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View view) {
        // elapsedRealtime does not jump when the wall clock is changed.
        long now = SystemClock.elapsedRealtime();
        // Example: with interval 1000 and a click accepted at 5000, a click at 5999 is dropped and
        // one at 6000 goes through. Dropped clicks do not move the window.
        if (clicked && now - lastClickTime < interval) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onDebouncedClick(view);
    }

    public abstract void onDebouncedClick(View view);
}
