// Stand-in for the Facebook Audience Network SDK: an interstitial that never loads, so it is
// never shown. loadAd(config) only keeps the config; no listener is ever called.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    private final String placementId;
    /** The last config passed to loadAd(config), or null. */
    public volatile InterstitialLoadAdConfig loadAdConfig;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }

    public void loadAd() {
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        loadAdConfig = config;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public static final class InterstitialLoadAdConfig {
        public final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
