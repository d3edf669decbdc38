// Stand-in for Mobile Ads' banner view (shows nothing).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    // The view stays empty.
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loaded");
    }
}
