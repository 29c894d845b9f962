/*
 * Stand-in for the Kanji game engine's native library, which is not rebuilt here: it logs under the
 * tag "Kanji" each ad event code that the game would receive.
 */
package com.bigfishgames.kanji;

import android.util.Log;

public class KanjiGameLib {
    public static void onAdsorbEvent(int code) {
        Log.i("Kanji", "onAdsorbEvent " + code);
    }
}
