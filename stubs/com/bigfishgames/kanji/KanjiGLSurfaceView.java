/*
 * Stand-in for the Kanji game engine's view, which is not rebuilt here: it draws nothing, and logs
 * under the tag "Kanji" each user event code that the game would receive.
 */
package com.bigfishgames.kanji;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class KanjiGLSurfaceView extends View {
    public KanjiGLSurfaceView(Context context) {
        super(context);
    }

    public void onUserEvent(int code) {
        Log.i("Kanji", "onUserEvent " + code);
    }
}
