/*
 * Checks that DebouncedClickListener passes a click on only when 600 ms have gone by since the
 * last click it passed, counting clicks on any view it serves; time moves by idling the main
 * looper.
 */
package cn.dradeno.like3phone.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebouncedClickListenerTest {

    @Test
    public void dropsClicksWithinTheIntervalOfTheLastAcceptedOne() {
        final int[] clicks = new int[1];
        DebouncedClickListener listener = new DebouncedClickListener(600L) {
            @Override
            public void onDebouncedClick(View view) {
                clicks[0]++;
            }
        };
        View first = new View(RuntimeEnvironment.getApplication());
        View second = new View(RuntimeEnvironment.getApplication());

        listener.onClick(first);
        assertEquals(1, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        listener.onClick(second);
        assertEquals("a second view shares the interval", 1, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        listener.onClick(first);
        // The clock is now at 700 ms; had the dropped click at 300 ms reset the interval, only 400
        // ms would have passed and this click would be lost.
        assertEquals("the dropped click does not restart the interval", 2, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        listener.onClick(first);
        // 599 ms after the click accepted at 700 ms is still inside the interval.
        assertEquals(2, clicks[0]);
    }
}
