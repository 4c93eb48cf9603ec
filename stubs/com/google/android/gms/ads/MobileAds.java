// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): initialization does nothing
// and contacts no server.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Never calls the listener, unlike the real initialize.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
