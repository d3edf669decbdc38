// Stand-in for Mobile Ads' entry point.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad object on each call, where Mobile Ads returns a singleton.
        return new RewardedVideoAd();
    }
}
