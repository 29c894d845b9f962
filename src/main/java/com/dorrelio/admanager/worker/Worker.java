package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * A part of the library that follows the activity lifecycle. Each hook does nothing by default, so
 * subclasses override only the ones they need.
 */
public abstract class Worker {
    public void onActivityCreate(Activity activity) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    /** Returns true when the back press was handled. */
    public boolean onActivityBackPressed(Activity activity) {
        return false;
    }
}
