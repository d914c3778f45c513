// Stand-in for the Google Mobile Ads SDK: initialize only records the app id it was started with.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /** The app id given to the last initialize call, or null if the SDK was never started. */
    public static volatile String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
