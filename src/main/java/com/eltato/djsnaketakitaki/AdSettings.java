package com.eltato.djsnaketakitaki;

import android.app.Activity;

/**
 * Stand-in for the ad service's settings. The app's ad network is "none", so there is no ad
 * configuration and getConfig always answers null.
 */
final class AdSettings {
    private AdSettings() {
    }

    static Object getConfig(Activity activity) {
        return null;
    }
}
