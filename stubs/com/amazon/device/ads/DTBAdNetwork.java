// Stand-in for Amazon APS bidding (not served): the mediation network a bid is for.
package com.amazon.device.ads;

/**
 * Only MAX is listed, while the Amazon SDK's enum names other mediation networks too.
 */
public enum DTBAdNetwork { MAX }
