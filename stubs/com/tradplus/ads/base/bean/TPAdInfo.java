// Stand-in for TradPlus (not served): what a loaded banner reports, its eCPM as text.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String ecpm;
}
