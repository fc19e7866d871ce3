/*
 * Stateless static helpers; the private constructor keeps the class from being instantiated.
 */
package com.zenvano.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;
import com.zenvano.max.mediation.library.AdSize;

/**
 * Helpers shared by the MAX managers: Unity's current activity, string and activity checks, and
 * ad sizes in dp.
 */
public final class KiwiUtils {
    private KiwiUtils() {
    }

    public static Activity getActivity() {
        // Returns whatever Unity last stored, which may be null.
        return UnityPlayer.currentActivity;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean invalidActivity(Activity activity) {
        // The null test comes first, so isFinishing and isDestroyed are never called on null; any
        // one of the three conditions marks the activity unusable.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static AdSize transformAdSize(MaxAdFormat format) {
        AppLovinSdkUtils.Size size = format.getSize();
        return transformAdSize(size.getWidth(), size.getHeight());
    }

    public static AdSize transformAdSize(int width, int height) {
        return new AdSize(width, height);
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display density, not an activity's configuration; a 50 dp banner at
        // density 2.0 gives 100 pixels.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
