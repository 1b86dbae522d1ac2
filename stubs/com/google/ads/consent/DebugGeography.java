// Stand-in for the Google consent SDK's DebugGeography: the location a test device reports.
package com.google.ads.consent;

/**
 * The consent SDK also has DEBUG_GEOGRAPHY_NOT_EEA, which this stub lacks.
 */
public enum DebugGeography
{
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA
}
