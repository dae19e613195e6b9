/*
 * Two market choices: Google Play, or an unspecified market.
 */
package com.galbetix.whocall.util;

public enum Markets {
    GOOGLE_PLAY_MARKET,
    UNSPECIFIED_MARKET;
}
