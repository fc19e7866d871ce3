// Stand-in for the RangersAppLog analytics SDK (not served): the settings that AppLog.init keeps.
package com.bytedance.applog;

public class InitConfig {
    final String aid;
    final String channel;
    UriConfig uriConfig;
    boolean abEnable;
    boolean logEnable;
    boolean clearAbCacheOnUserChange;
    ILogger logger;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(UriConfig uriConfig) {
        this.uriConfig = uriConfig;
    }

    /** This stand-in tracks no page or click by itself, so the switch changes nothing. */
    public void setAutoTrackEnabled(boolean enabled) {
    }

    public void setAbEnable(boolean enabled) {
        abEnable = enabled;
    }

    public void setLogEnable(boolean enabled) {
        logEnable = enabled;
    }

    public void clearABCacheOnUserChange(boolean clear) {
        clearAbCacheOnUserChange = clear;
    }

    /** This stand-in sends no exposure events, so the switch changes nothing. */
    public void setAbTestExposureEventRepeatEnabled(boolean enabled) {
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }
}
