// Stand-in for Amazon APS bidding (not served): a bid, which this stand-in never makes.
package com.amazon.device.ads;

/**
 * Has no members, unlike the Amazon SDK's bid response, which carries the bid.
 */
public class DTBAdResponse {
}
