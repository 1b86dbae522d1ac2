package com.dralavia.waterpipespuzzle;

/**
 * Single no-argument hook; AppSettings holds one as dailyOfferCallback.
 */
public interface Callback {
    void onReady();
}
