// Stand-in for the Google consent SDK's ConsentInformation: the request location is outside the EEA unless a debug geography says otherwise; the status is UNKNOWN until a form closes.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
    private static ConsentInformation instance;

    /**
     * Kept in memory only, so it is lost on restart; the consent SDK keeps it in shared
     * preferences.
     */
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation()
    {
    }

    public static synchronized ConsentInformation getInstance(Context context)
    {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    /**
     * Answers at once with the stored status; no server is asked.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
    {
        listener.onConsentInfoUpdated(consentStatus);
    }

    public boolean isRequestLocationInEeaOrUnknown()
    {
        return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void setDebugGeography(DebugGeography debugGeography)
    {
        this.debugGeography = debugGeography;
    }

    public ConsentStatus getConsentStatus()
    {
        return consentStatus;
    }

    void setConsentStatus(ConsentStatus consentStatus)
    {
        this.consentStatus = consentStatus;
    }

    public void reset()
    {
        consentStatus = ConsentStatus.UNKNOWN;
    }
}
