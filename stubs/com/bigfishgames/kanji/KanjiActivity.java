/*
 * Stand-in for the Kanji game engine's activity, which is not rebuilt here: it creates the game's
 * view in onCreate and shows it.
 */
package com.bigfishgames.kanji;

import android.app.Activity;
import android.os.Bundle;

public class KanjiActivity extends Activity {
    protected KanjiGLSurfaceView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new KanjiGLSurfaceView(this);
        setContentView(view);
    }
}
