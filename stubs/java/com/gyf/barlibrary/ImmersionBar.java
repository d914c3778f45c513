// Stand-in for the ImmersionBar status-bar library: with/destroy hold and release nothing.
package com.gyf.barlibrary;

import android.app.Activity;

public final class ImmersionBar {
    private ImmersionBar() {
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar();
    }

    public void destroy() {
    }
}
