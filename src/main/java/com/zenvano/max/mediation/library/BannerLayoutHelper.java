/*
 * Positions one banner view as an overlay on the current activity's content, placed by a position
 * code and pushed inward by per-edge margins and display-cutout safe insets. preparedView stores
 * the view and its size and hides it. attachWindow then adds it to the activity, or refreshes its
 * layout if it already has a parent, and makes it visible. A layout-change listener on the
 * window's root view re-applies the layout whenever the root bounds change while the banner is
 * shown. detachWindow removes the view, and destroy also unregisters the listener and drops the
 * view reference.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.zenvano.utils.KiwiUtils;

import java.util.Locale;

final class BannerLayoutHelper {

    /**
     * Registered on the root view at most once, in attachWindow, and removed only by destroy.
     */
    private View.OnLayoutChangeListener mLayoutChangeListener;

    private View mBannerView;
    /**
     * Reused and changed in place by getLatestMargins, so it keeps the last parsed values in
     * pixels.
     */
    private Margins mMargins = new Margins();
    /**
     * Raw comma-separated "left,top,right,bottom" margins in dp, parsed lazily when layout params
     * are built.
     */
    private String marginValues;
    /**
     * Copy of the marginValues string that mMargins was last parsed from, so unchanged input is
     * not parsed again.
     */
    private String parsedMarginValues;
    private int mPositionCode;
    private int mWidth;
    private int mHeight;

    /**
     * Set by detachWindow and cleared by attachWindow; while true, layout changes do not move the
     * banner.
     */
    private boolean mHidden;

    /**
     * Silently drops the runnable when there is no valid activity, so posted work may never run.
     */
    void runOnUiThread(Runnable runnable) {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) return;
        activity.runOnUiThread(runnable);
    }

    void setMargins(String values) {
        marginValues = values;
    }

    void preparedView(View view, int width, int height, int position) {
        // Removes the previously prepared view from its parent before replacing it, so an old
        // banner is not left on screen.
        detachView(mBannerView);
        mBannerView = view;
        mWidth = width;
        mHeight = height;
        mPositionCode = position;
        // Kept hidden until attachWindow makes it visible.
        view.setVisibility(View.GONE);
    }

    private static void detachView(View view) {
        if (null != view) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (null != parent) {
                parent.removeView(view);
            }
        }
    }

    void attachWindow() {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity))
            return;
        // Cleared before the null check, so a banner prepared later is not blocked by the hidden
        // flag.
        mHidden = false;
        if (null == mBannerView)
            return;
        // Listening system view position
        if (null == mLayoutChangeListener) {
            mLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only real changes in the root bounds trigger an update, so layout passes that
                // leave the bounds the same do not re-apply the params.
                if (left != oldLeft || right != oldRight || bottom != oldBottom || top != oldTop) {
                    if (!mHidden) {
                        updatePosition();
                    }
                }
            };
            activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(mLayoutChangeListener);
        }
        // The first attach adds the view through addContentView with fresh params; after that it
        // only needs its params recomputed.
        if (null == mBannerView.getParent()) {
            activity.addContentView(mBannerView, getLayoutParams());
        } else {
            updatePosition();
        }
        mBannerView.setVisibility(View.VISIBLE);
    }

    void detachWindow() {
        mHidden = true;
        if (null == mBannerView) return;
        mBannerView.setVisibility(View.GONE);
        detachView(mBannerView);
    }

    /**
     * If the activity is no longer valid this returns before anything is cleared, so the listener
     * and view stay referenced.
     */
    void destroy() {
        Activity activity = KiwiUtils.getActivity();
        if (KiwiUtils.invalidActivity(activity)) return;
        detachWindow();
        if (null != mLayoutChangeListener) {
            activity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mLayoutChangeListener = null;
        mBannerView = null;
    }

    private void updatePosition() {
        if (null == mBannerView || mHidden || KiwiUtils.invalidActivity(KiwiUtils.getActivity()))
            return;
        // The check above runs now, but the params are built and set later on the UI thread.
        runOnUiThread(() -> mBannerView.setLayoutParams(getLayoutParams()));
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        AdSize size = KiwiUtils.transformAdSize(mWidth, mHeight);
        KiwiMaxAdsManager.log("Banner", String.format(Locale.ENGLISH, "BannerLayoutHelper AdSizeInDp:%d_%d,AdSizeInPx:%.1f_%.1f,", size.getWidth(), size.getHeight(), KiwiUtils.convertDpToPixel(size.getWidth()), KiwiUtils.convertDpToPixel(size.getHeight())));
        // The dp height is converted and rounded up; at a scale of 2.625, 50 dp gives 131.25 px,
        // which becomes 132.
        int adViewHeightPx = (int) Math.ceil(KiwiUtils.convertDpToPixel(size.getHeight()));
        // A height of zero or less falls back to WRAP_CONTENT; the width always wraps the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adViewHeightPx > 0 ? adViewHeightPx : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = PluginUtils.getLayoutGravityForPositionCode(mPositionCode);
        params.setMargins(0, 0, 0, 0);
        Margins margins = getLatestMargins();
        Insets safeInsets = getSafeInsets();
        // Each edge is the cutout inset plus the user margin; a 40 px top inset with a 30 px top
        // margin gives topMargin 70.
        params.leftMargin = safeInsets.left + margins.left;
        params.topMargin = safeInsets.top + margins.top;
        params.rightMargin = safeInsets.right + margins.right;
        params.bottomMargin = safeInsets.bottom + margins.bottom;
        return params;
    }

    private Margins getLatestMargins() {
        // An empty string keeps whatever was parsed before, which is all zeros if nothing has been
        // parsed yet.
        if (TextUtils.isEmpty(marginValues)) return mMargins;
        if (marginValues.equals(parsedMarginValues)) return mMargins;
        // Exactly four integer fields are read; non-numeric text makes Integer.parseInt throw, and
        // fewer than four parts throws an index exception.
        String[] margins = marginValues.split(",");
        mMargins.left = (int) KiwiUtils.convertDpToPixel(Integer.parseInt(margins[0]));
        mMargins.top = (int) KiwiUtils.convertDpToPixel(Integer.parseInt(margins[1]));
        mMargins.right = (int) KiwiUtils.convertDpToPixel(Integer.parseInt(margins[2]));
        mMargins.bottom = (int) KiwiUtils.convertDpToPixel(Integer.parseInt(margins[3]));
        parsedMarginValues = marginValues;
        return mMargins;
    }

    /**
     * Returns all zeros below API 28, or when the activity, window, root insets or cutout is
     * missing.
     */
    private Insets getSafeInsets() {
        Insets insets = new Insets();
        // DisplayCutout was introduced in API 28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = KiwiUtils.getActivity();
            if (KiwiUtils.invalidActivity(activity)) return insets;
            Window window = activity.getWindow();
            if (null == window) return insets;
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            if (null == windowInsets) return insets;
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (null == displayCutout) return insets;
            insets.top = displayCutout.getSafeInsetTop();
            insets.left = displayCutout.getSafeInsetLeft();
            insets.bottom = displayCutout.getSafeInsetBottom();
            insets.right = displayCutout.getSafeInsetRight();
        }
        return insets;
    }

    private static class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }

    private static class Margins {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        @Override
        public String toString() {
            return String.format("%d,%d,%d,%d", left, top, right, bottom);
        }
    }

    private static class PluginUtils {

        /**
         * Top center.
         */
        public static final int POSITION_TOP = 0;

        /**
         * Bottom center.
         */
        public static final int POSITION_BOTTOM = 1;

        /**
         * Top-left.
         */
        public static final int POSITION_TOP_LEFT = 2;

        /**
         * Top-right.
         */
        public static final int POSITION_TOP_RIGHT = 3;

        /**
         * Bottom-left.
         */
        public static final int POSITION_BOTTOM_LEFT = 4;

        /**
         * Bottom-right.
         */
        public static final int POSITION_BOTTOM_RIGHT = 5;

        /**
         * Center.
         */
        public static final int POSITION_CENTER = 6;


        /**
         * Maps codes 0 to 6 to FrameLayout gravity; any other code throws IllegalArgumentException
         * out of getLayoutParams and so out of attachWindow or the layout listener.
         */
        public static int getLayoutGravityForPositionCode(int positionCode) {
            switch (positionCode) {
                case POSITION_TOP:
                    return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                case POSITION_BOTTOM:
                    return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                case POSITION_TOP_LEFT:
                    return Gravity.TOP | Gravity.LEFT;
                case POSITION_TOP_RIGHT:
                    return Gravity.TOP | Gravity.RIGHT;
                case POSITION_BOTTOM_LEFT:
                    return Gravity.BOTTOM | Gravity.LEFT;
                case POSITION_BOTTOM_RIGHT:
                    return Gravity.BOTTOM | Gravity.RIGHT;
                case POSITION_CENTER:
                    return Gravity.CENTER;
                default:
                    throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
            }
        }
    }
}
