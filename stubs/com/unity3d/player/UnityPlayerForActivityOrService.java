// Stand-in for Unity's UnityPlayerForActivityOrService (the host engine, not served): the player,
// which renders into its SurfaceView.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;

public class UnityPlayerForActivityOrService {
    private final SurfaceView surfaceView;

    public UnityPlayerForActivityOrService(Context context) {
        surfaceView = new SurfaceView(context);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }
}
