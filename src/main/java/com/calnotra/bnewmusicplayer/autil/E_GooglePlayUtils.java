package com.calnotra.bnewmusicplayer.autil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/**
 * Opens an app's store page: in the market app where it is installed, else on the web.
 */
public class E_GooglePlayUtils {

    /**
     * FLAG_ACTIVITY_NEW_TASK on both intents lets this start from a context that isn't an
     * Activity, such as the application's.
     */
    public static void goToGooglePlay(Context context, String packageName) {
        String marketPkg = "com.android.vending";
        //判断市场是否存在
        if (isAvailable(context, marketPkg)) {
            try {
                Uri marketUri = Uri.parse("market://details?id=" + packageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                // setPackage sends the intent only to the store app, not to other market handlers;
                // failures there are printed and ignored.
                marketIntent.setPackage(marketPkg);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        }
    }

    private static boolean isAvailable(Context context, String pkgName) {
        final PackageManager pm = context.getPackageManager();
        // Scans every installed package, comparing names without regard to case.
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfo.size(); i++) {
            if (packageInfo.get(i).packageName.equalsIgnoreCase(pkgName))
                return true;
        }
        return false;
    }
}
