/*
 * Exposes the AppLog analytics and A/B-testing SDK to Unity through methods that take and return
 * only strings and primitives. Either initialize or init must run first. Both find the current
 * Unity activity by reflection and throw a NullPointerException when it cannot be found.
 * initialize fixes most options itself and forwards the SDK's id and config notifications to a
 * KiwiAppLogCallback. init takes channel, A/B, encryption, logging and domain from the caller and
 * registers no observer. The remaining methods pass JSON text, header pairs and ids straight to
 * the static AppLog API, and malformed JSON is dropped silently.
 */
package com.zenvano.applog.library;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.UriConfig;

import java.lang.reflect.Field;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlugin {

    /**
     * Uses a fixed channel and custom domain, turns automatic tracking off and A/B testing on, and
     * ties SDK logging to isDebug. It also clears the A/B cache when the user changes and stops
     * repeated exposure events. Encryption and compression are switched on globally before init.
     */
    public void initialize(String appKey, boolean isDebug, final KiwiAppLogCallback callback) {
        InitConfig config = new InitConfig(appKey, "android_channel");
        UriConfig customUriConfig = UriConfig.createByDomain("https://snssdk.example", null);
        config.setUriConfig(customUriConfig);
        config.setAutoTrackEnabled(false);
        config.setAbEnable(true);
        config.setLogEnable(isDebug);
        config.clearABCacheOnUserChange(true);
        config.setAbTestExposureEventRepeatEnabled(false);
        AppLog.setEncryptAndCompress(true);

        // getActivity returns null when the Unity player class or its field is absent.
        // requireNonNull turns that into an immediate NullPointerException before AppLog.init
        // runs.
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        Context applicationContext = activity.getApplicationContext();
        AppLog.init(applicationContext, config, activity);

        // 注册回调监听
        AppLog.addDataObserver(new IDataObserver() {
            @Override
            public void onIdLoaded(String did, String iid, String ssid) {
                callback.onIdLoaded(did, iid, ssid);
            }

            @Override
            public void onRemoteIdGet(boolean changed, String oldDid, String newDid, String oldIid, String newIid, String oldSsid, String newSsid) {
                callback.onRemoteIdGet(changed, oldDid, newDid, oldIid, newIid, oldSsid, newSsid);
            }

            // Only the changed flag reaches the callback, not the config JSON itself; the A/B
            // config notification below works the same way.
            @Override
            public void onRemoteConfigGet(boolean changed, JSONObject config) {
                callback.onRemoteConfigGet(changed);
            }

            @Override
            public void onRemoteAbConfigGet(boolean changed, JSONObject abConfig) {
                callback.onRemoteAbConfigGet(changed);
            }

            @Override
            public void onAbVidsChange(String vids, String extVids) {
                callback.onAbVidsChange(vids, extVids);
            }
        });
    }

    /**
     * valueType picks the type that the default is parsed to and the stored value is read as: 1
     * int, 2 float, 3 double, 4 boolean, 5 long, and anything else a plain string. The value comes
     * back as text, or as defaultValue when the SDK returns null. For valueType 1 and default "3",
     * the SDK is called with int 3. A default such as "abc" throws NumberFormatException for types
     * 1, 2, 3 and 5. Type 4 turns any text other than "true" (case ignored) into false.
     */
    public String getAbConfig(String key, String defaultValue, int valueType){
        switch (valueType){
            case 1:{
                Integer value = AppLog.getAbConfig(key, Integer.parseInt(defaultValue));
                if(value != null){
                    return value.toString();
                }
                break;
            }
            case 2:{
                Float value = AppLog.getAbConfig(key, Float.parseFloat(defaultValue));
                if(value != null){
                    return value.toString();
                }
                break;
            }
            case 3:{
                Double value = AppLog.getAbConfig(key, Double.parseDouble(defaultValue));
                if(value != null){
                    return value.toString();
                }
                break;
            }
            case 4:{
                Boolean value = AppLog.getAbConfig(key, Boolean.parseBoolean(defaultValue));
                if(value != null){
                    return value.toString();
                }
                break;
            }
            case 5:{
                Long value = AppLog.getAbConfig(key, Long.parseLong(defaultValue));
                if(value != null){
                    return value.toString();
                }
                break;
            }
            default:
            {
                return AppLog.getAbConfig(key, defaultValue);
            }
        }
        return defaultValue;
    }
    
    public void pullAbTestConfigs() {
        AppLog.pullAbTestConfigs();
    }

    /**
     * Receives the notifications forwarded by initialize. The boolean passed to each remote
     * callback is the observer's changed flag.
     */
    public interface KiwiAppLogCallback {
        void onIdLoaded(String deviceId, String iid, String ssid);
        void onRemoteIdGet(boolean isSucceedRemoteIdGet, String oldDeviceId, String newDeviceId, String oldInstallId, String newInstallId, String oldSsid, String newSsid);
        void onRemoteConfigGet(boolean isSucceedRemoteConfigGet);
        void onRemoteAbConfigGet(boolean isSucceedRemoteAbConfigGet);
        void onAbVidsChange(String vids, String extVids);
    }

    private Activity getActivity() {
        try {
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = clazz.getDeclaredField("currentActivity");
            // The field is static, so the object argument to get is ignored. A missing class or
            // field, or denied access, yields null.
            return (Activity) field.get(clazz);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * eventData must be a JSON object string. If it does not parse, the event is dropped without
     * any log or error.
     */
    public void onEventV3(String event, String eventData){
        try {
            AppLog.onEventV3(event, new JSONObject(eventData));
        } catch (JSONException e) {
        }
    }

    /**
     * Unlike initialize, this registers no data observer and passes the activity itself, not its
     * application context, to AppLog.init. An empty or null domain leaves the URI config unset.
     */
    public void init(String appId, String channel,  boolean isAbEnable, boolean enableEncryptAndCompress, boolean showDebug, String domain) {
        final InitConfig config = new InitConfig(appId, channel);
        config.setAbEnable(isAbEnable);
        AppLog.setEncryptAndCompress(enableEncryptAndCompress);
        // With showDebug set, SDK log messages go to Logcat under the tag "AppLog"; otherwise no
        // logger is set.
        if(showDebug) {
            config.setLogger(new ILogger() {
                @Override
                public void log(String msg, Throwable throwable) {
                    Log.d("AppLog", msg, throwable);
                }
            });
        }
        if(!TextUtils.isEmpty(domain)) {
            config.setUriConfig(UriConfig.createByDomain(domain, null));
        }
        AppLog.init(Objects.requireNonNull(getActivity()), config);
    }

    public void setCustomHeaderInfo(String key, String value) {
        AppLog.setHeaderInfo(key, value);
    }

    public void removeCustomHeaderInfo(String key) {
        AppLog.removeHeaderInfo(key);
    }

    /**
     * Invalid JSON is swallowed here, so the call has no effect and the caller gets no signal.
     * profileAppend, profileSetOnce and profileIncrement behave the same way.
     */
    public void profileSet(String profile) {
        try {
            AppLog.profileSet(new JSONObject(profile));
        } catch (JSONException e) {
        }
    }

    public void profileAppend(String profile) {
        try {
            AppLog.profileAppend(new JSONObject(profile));
        } catch (JSONException e) {
        }
    }

    public void profileSetOnce(String profile) {
        try {
            AppLog.profileSetOnce(new JSONObject(profile));
        } catch (JSONException e) {
        }
    }

    /**
     * Passes the string through unparsed, unlike the other profile methods.
     */
    public void profileUnset(String profile) {
        AppLog.profileUnset(profile);
    }

    public void profileIncrement(String profile) {
        try {
            AppLog.profileIncrement(new JSONObject(profile));
        } catch (JSONException e) {
        }
    }

    public String getAbSdkVersion() {
        return AppLog.getAbSdkVersion();
    }

    /**
     * Serializes the whole A/B config object to a JSON string for the caller.
     */
    public String getAllAbTestConfigs() {
        return AppLog.getAllAbTestConfigs().toString();
    }

    public String getAbConfig(String key, String defaultValue) {
        return AppLog.getAbConfig(key, defaultValue);
    }

    public void setExternalAbVersion(String value) {
        AppLog.setExternalAbVersion(value);
    }

    public String getDeviceId() {
        return AppLog.getDid();
    }

    public String getSsid() {
        return AppLog.getSsid();
    }

    public String getIid() {
        return AppLog.getIid();
    }

    public void flush() {
        AppLog.flush();
    }

    public void setUserUniqueID(String uuid) {
        AppLog.setUserUniqueID(uuid);
    }

    public String getUserUniqueID() {
        return AppLog.getUserUniqueID();
    }

    public String getAid() {
        return AppLog.getAid();
    }

}
