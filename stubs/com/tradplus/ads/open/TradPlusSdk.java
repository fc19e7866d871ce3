// Stand-in for TradPlus (not served): the SDK's set-up. initSdk completes and tells the init
// listener on the main thread.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TradPlusSdk {
    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    private static TradPlusInitListener initListener;
    private static boolean isInit;

    private TradPlusSdk() {
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        initListener = listener;
    }

    /**
     * Both arguments are ignored here, while TradPlus starts its SDK for that app id.
     */
    public static void initSdk(Context context, String appId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            isInit = true;
            if (initListener != null) initListener.onInitSuccess();
        });
    }

    public static boolean getIsInit() {
        return isInit;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
