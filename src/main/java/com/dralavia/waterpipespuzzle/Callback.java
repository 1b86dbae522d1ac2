package com.dralavia.waterpipespuzzle;

/**
 * Single no-argument hook; AppSettings holds one as countryCallback.
 */
public interface Callback {
    void onReady();
}
