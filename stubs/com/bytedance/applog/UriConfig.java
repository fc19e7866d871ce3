// Stand-in for the RangersAppLog analytics SDK (not served): the server the SDK reports to.
package com.bytedance.applog;

public class UriConfig {
    final String domain;

    private UriConfig(String domain) {
        this.domain = domain;
    }

    public static UriConfig createByDomain(String domain, String[] extraReportUrls) {
        return new UriConfig(domain);
    }
}
