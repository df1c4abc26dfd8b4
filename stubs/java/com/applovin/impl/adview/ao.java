package com.applovin.impl.adview;

/**
 * Stand-in for the ad SDK's ao: the two values h and i read, as they were given.
 */
public class ao {

    private final long g;
    private final long h;

    public ao(long g, long h) {
        this.g = g;
        this.h = h;
    }

    public long g() {
        return g;
    }

    public long h() {
        return h;
    }
}
