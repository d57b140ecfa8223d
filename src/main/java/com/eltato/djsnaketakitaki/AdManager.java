package com.eltato.djsnaketakitaki;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The app's ad network is "none": no ad is loaded, the content-ad
 * layout stays empty and there is no interstitial timer to reset.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void resetInterstitialTimer() {
    }
}
