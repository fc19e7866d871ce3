// Stand-in for Unity's IUnityPlayerSupport (the host engine, not served): an activity that holds a
// Unity player.
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayerForActivityOrService getUnityPlayerConnection();
}
