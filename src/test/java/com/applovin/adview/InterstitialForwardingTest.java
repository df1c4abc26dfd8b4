/*
 * Builds one h and one i from the same activity and source object, runs them in that order, and
 * checks which of the source's two values ends up in each field of the activity's H.
 */
package com.applovin.adview;

import static org.junit.Assert.assertEquals;

import com.applovin.impl.adview.ao;

import org.junit.Test;

public class InterstitialForwardingTest {

    @Test
    public void hHandsOnGWithTrueAndIHandsOnHWithFalse() {
        AppLovinInterstitialActivity activity = new AppLovinInterstitialActivity();
        ao source = new ao(1500L, 2500L);

        new h(activity, source).run();
        new i(activity, source).run();

        assertEquals(1500L, activity.H.shownValue);
        assertEquals(2500L, activity.H.hiddenValue);
    }
}
