// Stand-in for the AdMob mediation adapter (used only as a key).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
