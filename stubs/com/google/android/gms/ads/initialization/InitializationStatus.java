// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the status type the
// initialization callback receives.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
