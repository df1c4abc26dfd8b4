package com.applovin.adview;

/**
 * Stand-in for the ad SDK's interstitial activity: only the members that h and i use. It shows no
 * ad; access$5900 keeps the last value it was handed, per flag, on the given view.
 */
public class AppLovinInterstitialActivity {

    /** The ad view that h and i hand on. */
    public final AdView H = new AdView();

    public static class AdView {
        public long shownValue = -1;
        public long hiddenValue = -1;
    }

    static void access$5900(AppLovinInterstitialActivity activity, AdView view, boolean flag, long value) {
        if (flag) {
            view.shownValue = value;
        } else {
            view.hiddenValue = value;
        }
    }
}
