/*
 * Tracks live activities as a stack, oldest at the bottom. It finds the current or a given
 * activity and finishes activities above a target or all of them. Every method locks the one
 * instance, so lookups from other threads see a consistent stack.
 */
package com.brabefen.baselibrary.manager;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity栈管理，socket线程也会读取，所以方法都同步
 */
public class AppManager {

    /**
     * Created eagerly when the class loads, so getAppManager needs no locking.
     */
    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 当前（最后加入且未结束的）Activity，没有时返回null
     */
    public synchronized Activity currentActivity() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            // Activities already finishing are passed over, so a screen being closed is not
            // returned as current.
            if (!activityStack.get(i).isFinishing()) {
                return activityStack.get(i);
            }
        }
        return null;
    }

    /**
     * 查找该类未结束的Activity，没有时返回null
     */
    public synchronized Activity findActivity(Class<?> cls) {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            // The class must match exactly; a subclass of cls is not found.
            if (activity.getClass().equals(cls) && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 结束该类Activity之上的所有Activity，该类本身保留
     */
    public synchronized void finishActivityAfter(Class<?> cls) {
        Activity target = findActivity(cls);
        if (target == null) {
            return;
        }
        int index = activityStack.indexOf(target);
        // Pops from the top until the target is on top, e.g. for [A, B, C, D] with target B at
        // index 1, D and then C are finished. Each one's later removeActivity finds nothing to
        // remove.
        while (activityStack.size() > index + 1) {
            activityStack.pop().finish();
        }
    }

    /**
     * 结束所有Activity
     */
    public synchronized void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            // Empties the stack first; each activity's onDestroy then calls removeActivity, which
            // has no effect.
            activityStack.pop().finish();
        }
    }
}
