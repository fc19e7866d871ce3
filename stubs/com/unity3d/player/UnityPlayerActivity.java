// Stand-in for Unity's UnityPlayerActivity (the host engine, not served): the host's activity. It
// creates the player, shows the player's SurfaceView and becomes UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity implements IUnityPlayerSupport {
    protected UnityPlayerForActivityOrService mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayerForActivityOrService(this);
        setContentView(mUnityPlayer.getSurfaceView());
        UnityPlayer.currentActivity = this;
    }

    @Override
    public UnityPlayerForActivityOrService getUnityPlayerConnection() {
        return mUnityPlayer;
    }
}
