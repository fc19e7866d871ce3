/*
 * Lets Unity code ask Android to run the game's surface at a given frame rate. The request hops to
 * the UI thread and finds the SurfaceView of the Unity player behind the current activity. It then
 * posts to that view so the rate is applied to its surface. Any unmet condition ends the request
 * silently with no retry: an older Android version, the wrong activity or player type, no view, or
 * an invalid surface.
 */
package com.zenvano.game.android;

import android.app.Activity;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;

import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForActivityOrService;

public final class FrameRateBridge {
    private FrameRateBridge() {
    }

    public static void requestFrameRate(final float frameRate) {
        // Surface.setFrameRate exists only from API level 30 (Android 11), so earlier devices
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (!(activity instanceof IUnityPlayerSupport)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final IUnityPlayerSupport unityPlayer = (IUnityPlayerSupport) activity;
                if (!(unityPlayer.getUnityPlayerConnection() instanceof UnityPlayerForActivityOrService)) {
                    return;
                }

                final UnityPlayerForActivityOrService player = (UnityPlayerForActivityOrService) unityPlayer.getUnityPlayerConnection();
                final SurfaceView surfaceView = player.getSurfaceView();
                if (surfaceView == null) {
                    return;
                }

                // Posting queues the call behind the view's pending work. If the surface is still
                // not valid at that point, the requested rate is not applied.
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        final Surface surface = surfaceView.getHolder().getSurface();
                        if (surface.isValid()) {
                            surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                        }
                    }
                });
            }
        });
    }
}
