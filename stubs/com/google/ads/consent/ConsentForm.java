// Stand-in for the Google consent SDK's ConsentForm: it loads, shows and closes at once through its listener.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm
{
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;

    private ConsentForm(Builder builder)
    {
        context = builder.context;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    public void load()
    {
        if (listener != null)
            listener.onConsentFormLoaded();
    }

    /**
     * Opens and closes at once. The closing choice is personalized ads when the form offers them,
     * else non-personalized ads, and it becomes the stored status.
     */
    public void show()
    {
        // No load is needed first, but the consent SDK reports an error when show comes before the
        // form has loaded.
        ConsentStatus choice = personalizedAdsOption ? ConsentStatus.PERSONALIZED
                : nonPersonalizedAdsOption ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.UNKNOWN;
        if (listener != null)
            listener.onConsentFormOpened();
        ConsentInformation.getInstance(context).setConsentStatus(choice);
        if (listener != null)
            listener.onConsentFormClosed(choice, false);
    }

    public static class Builder
    {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyPolicyUrl)
        {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption()
        {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption()
        {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build()
        {
            return new ConsentForm(this);
        }
    }
}
