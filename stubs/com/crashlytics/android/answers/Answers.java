/* Stand-in for Answers, which is not served: it logs each custom event that it is given. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers s_instance = new Answers();

    public static Answers getInstance() {
        return s_instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "logCustom " + event);
    }
}
