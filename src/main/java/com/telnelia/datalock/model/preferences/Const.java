/*
 * App-wide constants: market-scheme and web store links for the free edition, plus a log tag.
 */
package com.telnelia.datalock.model.preferences;

public final class Const {
    public static final String MARKET_URL_FREE = "market://details?id=com.telnelia.datalockfree";
    public static final String HTTP_URL_FREE = "https://play.google.com/store/apps/details?id=com.telnelia.datalockfree";

    public static final String TAG = "com.telnelia.datalock";
}
