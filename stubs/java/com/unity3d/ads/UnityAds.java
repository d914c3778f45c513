// Stand-in for the Unity Ads SDK: initialize only records the game id; no placement is ever
// ready, so show is never reached and does nothing.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    /** The game id given to the last initialize call, or null if never started. */
    public static volatile String gameId;

    private UnityAds() {
    }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INTERNAL_ERROR }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
                                  boolean testMode) {
        UnityAds.gameId = gameId;
    }

    public static boolean isInitialized() {
        return gameId != null;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
    }
}
