/*
 * Keeps one Amazon slot id in a single shared instance; setAmazonSlotId overwrites it, and classes
 * in this package read the field directly.
 */
package com.applovin.mediation.adapters;

/**
 * Process-wide singleton that keeps the Amazon slot id for the Funclick banner.
 */
public final class FunclickAdsBannerManager
{
    public static final FunclickAdsBannerManager Instance = new FunclickAdsBannerManager();

    String amazonSlotId;

    private FunclickAdsBannerManager()
    {
    }

    public void setAmazonSlotId(final String slotId)
    {
        amazonSlotId = slotId;
    }
}
