// Stand-in for SafeDK's DetectTouchUtils (injected by a build plugin, not served): it reports
// touches to a monitoring service, so it does nothing here.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {
    }

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
