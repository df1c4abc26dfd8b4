/*
 * When run, reads a long via source.h() and passes it, with the activity's H field and false, to
 * AppLovinInterstitialActivity.access$5900; it differs from h only in that flag.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ao;

class i implements Runnable {
    final AppLovinInterstitialActivity activity;
    final ao source;

    i(AppLovinInterstitialActivity appLovinInterstitialActivity, ao source) {
        this.activity = appLovinInterstitialActivity;
        this.source = source;
    }

    public void run() {
        long value = this.source.h();
        AppLovinInterstitialActivity.access$5900(this.activity, this.activity.H, false, value);
    }
}
