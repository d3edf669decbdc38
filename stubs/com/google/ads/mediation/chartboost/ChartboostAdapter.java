// Stand-in for the Chartboost mediation adapter.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

public class ChartboostAdapter {

    public static final class ChartboostExtrasBundleBuilder {
        public Bundle build() {
            return new Bundle();
        }
    }
}
