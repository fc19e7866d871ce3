/*
 * Checks that FrameRateBridge sets the frame rate on the Unity player's surface and does nothing
 * while Unity's current activity is a plain Activity. The player, its SurfaceView, holder and
 * surface are mocked, and the mocked player is written into the activity by reflection.
 */
package com.zenvano.game.android;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerForActivityOrService;
import com.zenvano.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Robolectric's SurfaceView has no Surface, so the player's surface chain is mocked. */
@RunWith(RobolectricTestRunner.class)
public class FrameRateBridgeTest {
    @Test
    public void frameRateIsSetOnTheUnityPlayersSurfaceOnly() throws Exception {
        UnityPlayerActivity activity = Host.start();
        UnityPlayerForActivityOrService player = mock(UnityPlayerForActivityOrService.class);
        SurfaceView view = mock(SurfaceView.class);
        SurfaceHolder holder = mock(SurfaceHolder.class);
        Surface surface = mock(Surface.class);
        when(player.getSurfaceView()).thenReturn(view);
        when(view.getHolder()).thenReturn(holder);
        when(holder.getSurface()).thenReturn(surface);
        // The surface reports itself valid, so when no call arrives below it can only be because
        // of the current activity.
        when(surface.isValid()).thenReturn(true);
        // post runs the task at once, so any setFrameRate call has happened before verify looks
        // for it.
        when(view.post(any())).thenAnswer(call -> {
            ((Runnable) call.getArgument(0)).run();
            return true;
        });
        Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        field.setAccessible(true);
        // Replaces the activity's own player in its private mUnityPlayer field, which is the
        // player the bridge reaches.
        field.set(activity, player);

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameRateBridge.requestFrameRate(30f);
        // With a plain Activity current, the request for 30 reaches no surface.
        verify(surface, never()).setFrameRate(anyFloat(), anyInt());

        UnityPlayer.currentActivity = activity;
        FrameRateBridge.requestFrameRate(60f);
        // With the Unity activity current, 60 is passed on with the default compatibility.
        verify(surface).setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
