/*
 * Process-wide registry of activities kept in push order. It lets callers finish chosen activity
 * classes, finish all of them, check whether a class is open, or end the process. The top is the
 * most recently pushed entry still present, so callers push on creation and pop on destruction to
 * keep it accurate.
 */
package cn.dradeno.like3phone.application;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Android 堆栈管理
 */
public class ActivityStack {

    /**
     * Created lazily on the first getInstance call. There is no synchronization.
     */
    private static ActivityStack instance = null;

    // activity堆栈
    private final Stack<Activity> activities = new Stack<Activity>();

    private ActivityStack() {
    }

    /**
     * 单例获取
     *
     * @return ActivityStack
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 入栈
     *
     * @param activity 当前activity
     */
    public void push(final Activity activity) {
        if (activity != null) {
            // Duplicates are allowed. The same activity pushed twice appears twice, and pop
            // removes only its first occurrence.
            activities.add(activity);
        }
    }

    /**
     * 出栈
     *
     * @param activity 当前activity
     */
    public void pop(final Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * 获取栈顶Activity
     *
     * @return top Activity
     */
    public Activity getTopActivity() {
        // Throws NoSuchElementException when the stack is empty.
        return activities.lastElement();
    }

    /**
     * 结束指定类名的所有Activity
     */
    public void finishActivities(final List<? extends Class> classes) {
        // Matches exact runtime classes only, so subclasses of the listed classes are not
        // finished. Matches are collected first so the stack is not modified while it is being
        // iterated. They are then finished newest first and removed.
        final List<Activity> finishing = new ArrayList<>();
        for (final Activity activity : activities) {
            if (classes.contains(activity.getClass())) {
                finishing.add(activity);
            }
        }
        for (int i = finishing.size() - 1; i >= 0; i--) {
            if (finishing.get(i) != null) {
                finishing.get(i).finish();
            }
        }
        activities.removeAll(finishing);
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivities() {
        // Finishes activities from newest to oldest, then clears the stack even for entries that
        // were null.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) != null) {
                activities.get(i).finish();
            }
        }
        activities.clear();
    }

    /**
     * 是否打开
     *
     * @param clz 要验证的Activity
     * @return true 是
     */
    public boolean hasActivity(final Class<?> clz) {
        boolean result = false;
        // Compares exact classes and keeps looping after a match. The result is true if any entry
        // matches.
        for (final Activity activity : activities) {
            if (activity.getClass().equals(clz)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 退出程序
     */
    public void exitApp(final Context context) {
        try {
            finishAllActivities();
            // Kills this process. System.exit only runs if the kill does not end the process at
            // once, and any exception is swallowed.
            Process.killProcess(Process.myPid());
            System.exit(1);
        } catch (final Exception ignored) {
        }
    }
}
