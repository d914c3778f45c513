/*
 * Holds app-wide static helpers, and most of them read remote settings from
 * E_MyApplication.Companion.getMFreeMusic(). showAd is the main path: a random draw and an on/off
 * flag gate it, then the adSelect2 code picks which of three interstitial sources to try and in
 * what order. Unity needs the activity stored by init, and the Facebook ad is created lazily by
 * getInterstitialAd. initFacebookad attaches the listener that reloads that ad after each
 * dismissal. The other methods are independent checks: SIM state, region, adb, settings version
 * and title filters, plus a salted MD5 key, an OkHttp client factory and keyboard hiding.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnotra.bnewmusicplayer.E_MyApplication;
import com.calnotra.bnewmusicplayer.MainActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.unity3d.ads.UnityAds;

import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Constants {
    /**
     * The one Facebook interstitial, shared by showAd and initFacebookad and created on the first
     * getInterstitialAd call.
     */
    private static volatile InterstitialAd interstitialAd;
    /**
     * Passed to UnityAds.show; it stays null until init runs, so the Unity branches of showAd rely
     * on init having been called.
     */
    public static MainActivity activity;
    public static boolean isStartShow;

    public static void init(MainActivity context) {
        activity = context;
    }

    /**
     * Each call builds a separate client with 60-second connect, read and write timeouts.
     * Proxy.NO_PROXY makes it connect directly even when a system proxy is set.
     */
    public static OkHttpClient getOkhttp() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    public static void showAd() {
        // The popup probability from the remote settings goes to E_ProbabilityGenerateUtil for a
        // random draw, which is taken even when showAD is false.
        int newProbability = E_MyApplication.Companion.getMFreeMusic().getPopupProbability();

        boolean randomSuccess = E_ProbabilityGenerateUtil.INSTANCE.generateProbability(newProbability);

        // Nothing is shown unless the draw succeeds and showAD is true.
        if (!randomSuccess || !E_MyApplication.Companion.getMFreeMusic().getShowAD()) {
            return;
        }

        // adSelect2 lists sources in the order they are tried: "1" is E_MyApplication's
        // interstitial, "2" is the Unity placement "music18" and "3" is the Facebook interstitial
        // from getInterstitialAd. A value matching no branch shows nothing.
        if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("2")) {
            // Code "2" shows Unity only when it is ready and never loads anything.
            if (UnityAds.isReady("music18")) {
                UnityAds.show(activity, "music18");
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("1")) {
            // Code "1" shows the ad if it is loaded, otherwise starts a load so that a later call
            // can show it.
            if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                E_MyApplication.Companion.getInterstitialAd().show();
            } else {
                E_MyApplication.Companion.getInterstitialAd().loadAd(new AdRequest.Builder().build());
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("3")) {
            // Code "3" follows the same show-or-load rule with the Facebook ad.
            if (Constants.getInterstitialAd().isAdLoaded()) {
                Constants.getInterstitialAd().show();
            } else {
                Constants.getInterstitialAd().loadAd();
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("321")) {
            if (Constants.getInterstitialAd().isAdLoaded()) {
                Constants.getInterstitialAd().show();
            } else {
                // With "321" a Facebook load is started before falling back to Unity and then
                // E_MyApplication's ad, so the first choice may be ready on the next call.
                Constants.getInterstitialAd().loadAd();
                if (UnityAds.isReady("music18")) {
                    UnityAds.show(activity, "music18");
                } else {
                    if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                        E_MyApplication.Companion.getInterstitialAd().show();
                    }
                }
            }

        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("312")) {
            if (Constants.getInterstitialAd().isAdLoaded()) {
                Constants.getInterstitialAd().show();
            } else {
                Constants.getInterstitialAd().loadAd();
                if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                    E_MyApplication.Companion.getInterstitialAd().show();
                } else {
                    if (UnityAds.isReady("music18")) {
                        UnityAds.show(activity, "music18");
                    }
                }
            }

        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("123")) {
            // With "123" no source is reloaded here; when none is ready, the call does nothing.
            if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                E_MyApplication.Companion.getInterstitialAd().show();
            } else {
                if (UnityAds.isReady("music18")) {
                    UnityAds.show(activity, "music18");
                } else {
                    if (Constants.getInterstitialAd().isAdLoaded()) {
                        Constants.getInterstitialAd().show();
                    }
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("132")) {
            if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                E_MyApplication.Companion.getInterstitialAd().show();
            } else {
                if (Constants.getInterstitialAd().isAdLoaded()) {
                    Constants.getInterstitialAd().show();
                } else {
                    // With "132" a Facebook reload starts only when both interstitials are
                    // unavailable, and then Unity is tried.
                    Constants.getInterstitialAd().loadAd();
                    if (UnityAds.isReady("music18")) {
                        UnityAds.show(activity, "music18");
                    }
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("213")) {
            if (UnityAds.isReady("music18")) {
                UnityAds.show(activity, "music18");
            } else {
                if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                    E_MyApplication.Companion.getInterstitialAd().show();
                } else {
                    if (Constants.getInterstitialAd().isAdLoaded()) {
                        Constants.getInterstitialAd().show();
                    } else {
                        // With "213" the Facebook load is the last resort, and nothing is shown on
                        // this call.
                        Constants.getInterstitialAd().loadAd();
                    }
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("231")) {
            if (UnityAds.isReady("music18")) {
                UnityAds.show(activity, "music18");
            } else {
                if (Constants.getInterstitialAd().isAdLoaded()) {
                    Constants.getInterstitialAd().show();
                } else {
                    if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                        E_MyApplication.Companion.getInterstitialAd().show();
                    }
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("12")) {
            // The two-digit codes try two sources in order and never start a load. For example,
            // "12" shows E_MyApplication's ad if it is loaded, else Unity if it is ready, else
            // nothing.
            if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                E_MyApplication.Companion.getInterstitialAd().show();
            } else {
                if (UnityAds.isReady("music18")) {
                    UnityAds.show(activity, "music18");
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("13")) {
            if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                E_MyApplication.Companion.getInterstitialAd().show();
            } else {
                if (Constants.getInterstitialAd().isAdLoaded()) {
                    Constants.getInterstitialAd().show();
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("23")) {
            if (UnityAds.isReady("music18")) {
                UnityAds.show(activity, "music18");
            } else {
                if (Constants.getInterstitialAd().isAdLoaded()) {
                    Constants.getInterstitialAd().show();
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("21")) {
            if (UnityAds.isReady("music18")) {
                UnityAds.show(activity, "music18");
            } else {
                if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                    E_MyApplication.Companion.getInterstitialAd().show();
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("31")) {
            if (Constants.getInterstitialAd().isAdLoaded()) {
                Constants.getInterstitialAd().show();
            } else {
                if (E_MyApplication.Companion.getInterstitialAd().isLoaded()) {
                    E_MyApplication.Companion.getInterstitialAd().show();
                }
            }
        } else if (E_MyApplication.Companion.getMFreeMusic().getAdSelect2().equals("32")) {
            if (Constants.getInterstitialAd().isAdLoaded()) {
                Constants.getInterstitialAd().show();
            } else {
                if (UnityAds.isReady("music18")) {
                    UnityAds.show(activity, "music18");
                }
            }
        }
    }


    /**
     * Built with the application context rather than an activity; every later call returns the
     * same instance.
     */
    private static InterstitialAd getInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(E_MyApplication.Companion.getMApplicationContext(), "YOUR_FACEBOOK_PLACEMENT_ID");
        }
        return interstitialAd;
    }

    /**
     * Loads the shared Facebook interstitial with a listener whose dismissal callback starts the
     * next load, so isAdLoaded can be true at the next showAd.
     */
    public static void initFacebookad(Activity activity) {

        getInterstitialAd().loadAd(
                getInterstitialAd().buildLoadAdConfig()
                        .withAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {
                                // Interstitial displayed callback
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                // Interstitial dismissed callback
                                getInterstitialAd().loadAd();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                // Ad error callback
                                Log.e("广告显示", "Interstitial ad failed to load: " + adError.getErrorMessage());
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                // Interstitial ad is loaded and ready to be displayed
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                // Ad clicked callback
                                Log.d("广告显示", "Interstitial ad clicked!");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                // Ad impression logged callback
                            }
                        })
                        .build());

    }

    /**
     * True only for SIM_STATE_READY; a missing, PIN-locked or not-yet-ready SIM gives false.
     */
    public static boolean hasSim(Context context) {
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephony.getSimState();
        return simState == TelephonyManager.SIM_STATE_READY;
    }


    /**
     * Returns the lowercase hex MD5 of mid followed by a fixed salt, 32 characters long.
     * sk.getBytes() uses the platform default charset. If MD5 is unavailable, the trace is printed
     * and the initial empty key is returned.
     */
    public static String getKey(String mid) {
        String key = "";
        try {
            StringBuilder sb = new StringBuilder();

            //设置MD5加密类型
            MessageDigest md = MessageDigest.getInstance("MD5");

            //拼接
            String sk = mid + "YOUR_SIGN_SALT";

            //确定计算方法、把sk转成字节数组
            byte[] bs = md.digest(sk.getBytes());

            //遍历放进sb
            for (byte b : bs) {
                // Masking with 255 turns the signed byte into 0–255; for example, byte -1 becomes
                // 255 and prints as "ff" instead of a negative value.
                int temp = b & 255;
                String temp2 = Integer.toHexString(temp);
                // Pads one-digit results so that every byte takes two characters; for example, 10
                // gives "a", which becomes "0a".
                if (temp2.length() == 1) {
                    temp2 = "0" + temp2;
                }
                sb.append(temp2);
            }
            key = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Rejects a name only when it contains both "kismat" and "konnection", ignoring case. Any
     * other name returns true, including one with just "kismat". A null name throws.
     */
    public static boolean isMatchSinger(String name) {
        String newName = name.toLowerCase();

        if (newName.contains("kismat")) {

            if (newName.contains("konnection")) {


                return false;
            }
        }
        return true;

    }


    /**
     * Returns false when the lowercased name contains any blocked word or word group; checks run
     * in order and the first hit returns. For example, "Move Your Body (Remix)" contains "move",
     * "your" and "body", so it fails.
     */
    public static boolean isMatch(String name) {
        String newName = name.toLowerCase();

        if (newName.contains("paapi")) {
            return false;
        }

        if (newName.contains("pappi")) {
            return false;
        }

        if (newName.contains("kismat")) {
            return false;
        }

        // The parts of each group may appear anywhere in the name, not only as a phrase; "Papi
        // Chulo" passes because it has no "ai".
        if (newName.contains("ai")) {

            if (newName.contains("papi")) {

                return false;
            }
        }


        if (newName.contains("tips")) {

            if (newName.contains("official")) {

                return false;
            }
        }

        if (newName.contains("move")) {

            if (newName.contains("your")) {

                if (newName.contains("body")) {
                    return false;
                }
            }
        }


        if (newName.contains("ek")) {

            if (newName.contains("din")) {

                if (newName.contains("teri")) {
                    return false;
                }
            }
        }


        // Matches "baby" anywhere, so a word that only contains it, such as "crybaby", is rejected
        // too.
        if (newName.contains("baby")) {
            return false;
        }


        if (newName.contains("i'm jealous")) {
            return false;
        }

        return true;
    }

    /**
     * True when the region check, the adb check or the settings version check holds; evaluation
     * stops at the first true.
     */
    public static boolean isjmd(Context context) {
        return isCNorIN(context) || isDebug(context) || isJMD();
    }

    /**
     * True when the remote getVersionJMD() value is 7 or less; for example, 7 gives true and 8
     * gives false.
     */
    static boolean isJMD() {
        return 7 >= E_MyApplication.Companion.getMFreeMusic().getVersionJMD();
    }


    /**
     * Uses three signals per region: the SIM country ISO in two- or three-letter form, the default
     * locale language and the default locale country. Any single match is enough; for example, a
     * device set to Hindi with a foreign SIM still counts as IN.
     */
    public static boolean isCNorIN(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = manager.getSimCountryIso();
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        boolean CN = false;
        {
            // All comparisons ignore case, so "CN" and "cn" match alike.
            CN = simCountry.equalsIgnoreCase("cn") || simCountry.equalsIgnoreCase("chn");
            CN = CN || language.equalsIgnoreCase("zh");
            CN = CN || country.equalsIgnoreCase("CN");
        }

        boolean IN = false;
        {
            IN = simCountry.equalsIgnoreCase("in") || simCountry.equalsIgnoreCase("ind");
            IN = IN || language.equalsIgnoreCase("hi");
            IN = IN || country.equalsIgnoreCase("IN");
        }

        return CN || IN;
    }

    /**
     * Reads the ADB_ENABLED setting with 0 as the default when it is absent; any positive value
     * means USB debugging is on.
     */
    public static boolean isDebug(Context context) {
        int state = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0);
        return state > 0;
    }

    /**
     * Does nothing when there is no activity or no focused view, because the window token comes
     * from the focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            View localView = activity.getCurrentFocus();
            if (localView != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(localView.getWindowToken(), 0);
            }
        }
    }


}
