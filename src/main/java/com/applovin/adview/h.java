/*
 * When run, reads a long via source.g() and passes it, with the activity's H field and true, to
 * AppLovinInterstitialActivity.access$5900.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ao;

class h implements Runnable {
    final AppLovinInterstitialActivity activity;
    final ao source;

    h(AppLovinInterstitialActivity appLovinInterstitialActivity, ao source) {
        this.activity = appLovinInterstitialActivity;
        this.source = source;
    }

    public void run() {
        long value = this.source.g();
        AppLovinInterstitialActivity.access$5900(this.activity, this.activity.H, true, value);
    }
}
