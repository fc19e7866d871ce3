// Stand-in for the RangersAppLog analytics SDK and its server (not served): a small working
// replacement in memory. init keeps the config and makes the ids, which observers hear on the main
// thread; headers and the user id go with each event; onEventV3 queues events and flush writes them,
// and the profile, to the log (tag "AppLog"); pullAbTestConfigs fetches the A/B configs from the
// seam, remoteAbConfigs, and getAbConfig reads them with the default's type.
package com.bytedance.applog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

public final class AppLog {
    private static final String TAG = "AppLog";
    /**
     * The seam: the server's A/B configs, each key to {"val": value, "vid": version id}. Null, so the
     * server answers nothing, until a test or the example sets it.
     */
    public static JSONObject remoteAbConfigs;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<IDataObserver> observers = new ArrayList<>();
    private static final List<JSONObject> queue = new ArrayList<>();
    private static final JSONObject headers = new JSONObject();
    private static final JSONObject profile = new JSONObject();
    private static JSONObject abConfigs = new JSONObject();
    private static InitConfig config;
    private static boolean encryptAndCompress;
    private static String did;
    private static String iid;
    private static String ssid;
    private static String userUniqueId;
    private static String externalAbVersion;

    private AppLog() {
    }

    private static void debug(String msg) {
        if (config == null) return;
        if (config.logger != null) config.logger.log(msg, null);
        else if (config.logEnable) Log.d(TAG, msg);
    }

    /**
     * The flag only shows in flush's log line; this stub neither encrypts nor compresses anything,
     * unlike the real SDK, which does both to the events it uploads.
     */
    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        String oldDid = did == null ? "" : did;
        String oldIid = iid == null ? "" : iid;
        String oldSsid = ssid == null ? "" : ssid;
        // The ids are random UUIDs made on the device here, where the real SDK gets them by
        // registering the device with its server.
        if (did == null) did = UUID.randomUUID().toString();
        iid = UUID.randomUUID().toString();
        ssid = UUID.randomUUID().toString();
        debug("init aid=" + config.aid + " channel=" + config.channel);
        mainHandler.post(() -> {
            for (IDataObserver observer : new ArrayList<>(observers)) {
                observer.onIdLoaded(did, iid, ssid);
                observer.onRemoteIdGet(!oldIid.equals(iid), oldDid, did, oldIid, iid, oldSsid, ssid);
            }
        });
    }

    public static void init(Context context, InitConfig initConfig, android.app.Activity activity) {
        init(context, initConfig);
    }

    public static void addDataObserver(IDataObserver observer) {
        observers.add(observer);
    }

    public static void onEventV3(String event, JSONObject params) {
        try {
            queue.add(new JSONObject().put("event", event).put("params", params));
        } catch (JSONException e) {
            debug("event dropped: " + event);
        }
    }

    /** Writes the queued events with the headers, then the profile, to the log, and empties the queue. */
    public static void flush() {
        // Nothing leaves the device in this stub, which only logs the queued events, while the
        // real flush uploads them to the report server.
        String domain = config == null || config.uriConfig == null ? "" : config.uriConfig.domain;
        try {
            JSONObject header = new JSONObject(headers.toString())
                    .put("aid", config == null ? null : config.aid)
                    .put("channel", config == null ? null : config.channel)
                    .put("user_unique_id", userUniqueId)
                    .put("ab_sdk_version", getAbSdkVersion());
            for (JSONObject event : queue) {
                Log.i(TAG, "event to " + domain + " encrypted=" + encryptAndCompress + ": "
                        + event.put("header", header));
            }
            Log.i(TAG, "profile: " + profile);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue.clear();
    }

    public static void setHeaderInfo(String key, Object value) {
        try {
            headers.put(key, value);
        } catch (JSONException e) {
            debug("header dropped: " + key);
        }
    }

    public static void removeHeaderInfo(String key) {
        headers.remove(key);
    }

    public static void setUserUniqueID(String id) {
        boolean changed = userUniqueId == null ? id != null : !userUniqueId.equals(id);
        userUniqueId = id;
        if (changed && config != null && config.clearAbCacheOnUserChange) abConfigs = new JSONObject();
    }

    public static String getUserUniqueID() {
        return userUniqueId;
    }

    public static String getDid() {
        return did;
    }

    public static String getIid() {
        return iid;
    }

    public static String getSsid() {
        return ssid;
    }

    public static String getAid() {
        return config == null ? null : config.aid;
    }

    /** One change to a profile property. */
    private interface ProfileUpdate {
        void apply(String key, Object value) throws JSONException;
    }

    private static void update(JSONObject values, ProfileUpdate update) {
        try {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                update.apply(key, values.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The profile changes only in memory here and reaches nothing but flush's log line, while the
     * real SDK reports each profile call to its server.
     */
    public static void profileSet(JSONObject values) {
        update(values, profile::put);
    }

    public static void profileSetOnce(JSONObject values) {
        update(values, (key, value) -> {
            if (!profile.has(key)) profile.put(key, value);
        });
    }

    /** Adds each value, or each value of an array, to the property's list. */
    public static void profileAppend(JSONObject values) {
        update(values, (key, value) -> {
            JSONArray list = profile.optJSONArray(key);
            if (list == null) profile.put(key, list = new JSONArray());
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) list.put(((JSONArray) value).get(i));
            } else {
                list.put(value);
            }
        });
    }

    /** Adds each number to the property, which starts at 0. */
    public static void profileIncrement(JSONObject values) {
        update(values, (key, value) -> {
            Object sum = profile.opt(key);
            Number by = (Number) value;
            profile.put(key, sum instanceof Integer && by instanceof Integer
                    ? (Integer) sum + (Integer) by
                    : (sum instanceof Number ? ((Number) sum).doubleValue() : 0) + by.doubleValue());
        });
    }

    public static void profileUnset(String key) {
        profile.remove(key);
    }

    /** Asks the server (the seam) for the A/B configs and tells the observers on the main thread. */
    public static void pullAbTestConfigs() {
        if (config == null || !config.abEnable) return;
        final JSONObject answer = remoteAbConfigs;
        final String oldVids = getAbSdkVersion();
        if (answer != null) abConfigs = answer;
        final String vids = getAbSdkVersion();
        mainHandler.post(() -> {
            for (IDataObserver observer : new ArrayList<>(observers)) {
                observer.onRemoteConfigGet(answer != null, answer);
                observer.onRemoteAbConfigGet(answer != null, answer);
                if (!vids.equals(oldVids)) observer.onAbVidsChange(vids, externalAbVersion);
            }
        });
    }

    /**
     * The config's value in the default's type (Integer, Long, Float, Double, Boolean or String), or
     * the default when the key is missing or A/B testing is off.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getAbConfig(String key, T defaultValue) {
        JSONObject entry = config != null && config.abEnable ? abConfigs.optJSONObject(key) : null;
        if (entry == null || !entry.has("val")) return defaultValue;
        String value = String.valueOf(entry.opt("val"));
        Object typed;
        if (defaultValue instanceof Integer) typed = Integer.valueOf(value);
        else if (defaultValue instanceof Long) typed = Long.valueOf(value);
        else if (defaultValue instanceof Float) typed = Float.valueOf(value);
        else if (defaultValue instanceof Double) typed = Double.valueOf(value);
        else if (defaultValue instanceof Boolean) typed = Boolean.valueOf(value);
        else typed = value;
        return (T) typed;
    }

    public static JSONObject getAllAbTestConfigs() {
        return abConfigs;
    }

    /** The version ids of the configs, sorted, then the external version, comma-separated. */
    public static String getAbSdkVersion() {
        TreeSet<String> vids = new TreeSet<>();
        for (Iterator<String> keys = abConfigs.keys(); keys.hasNext(); ) {
            String vid = abConfigs.optJSONObject(keys.next()).optString("vid");
            if (!vid.isEmpty()) vids.add(vid);
        }
        if (externalAbVersion != null && !externalAbVersion.isEmpty()) vids.add(externalAbVersion);
        return String.join(",", vids);
    }

    public static void setExternalAbVersion(String version) {
        externalAbVersion = version;
    }
}
