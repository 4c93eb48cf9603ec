// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the callbacks MainActivity
// overrides. The stand-in never loads an ad, so none of them is called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
