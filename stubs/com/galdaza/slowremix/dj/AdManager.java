package com.galdaza.slowremix.dj;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: it loads no ads and leaves
 * the content ad layout empty, so the screens run as they would with no ad to show.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void resetTimer() {
    }
}
