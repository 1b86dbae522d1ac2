/*
 * Decides whether to ask the user for ad consent and builds ad requests that match the stored
 * choice, using the Google consent SDK. requestConsentUpdate refreshes the consent status and can
 * go on to showConsentForm, which loads the form and shows it once it is ready. The static
 * createAdRequest reads the stored status and location on each call, so it works with no instance.
 * The other static helpers read the location flag or reset the stored consent.
 */
package com.dralavia.waterpipespuzzle;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    /**
     * Publisher ids sent with each consent info update; the static array is shared by every
     * instance.
     */
    private static final String[] publisherIds = {"pub-0000000000000000"};
    private Activity activity;
    private FirebaseAnalytics analytics;
    /**
     * Assigned in showConsentForm before load() is called, so the onConsentFormLoaded callback can
     * show this same form; a later call replaces it.
     */
    private ConsentForm consentForm;
    public ConsentManager(Activity activity) {
        this.activity = activity;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Asks the SDK for the current consent status in the background; the result comes back through
     * the listener, possibly after this method has returned.
     */
    public void requestConsentUpdate(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                System.out.println("Consent info updated " + consentStatus);
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
                boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
                // The form is shown only when the request comes from the EEA or an unknown
                // location and the user has not chosen yet; a known PERSONALIZED or
                // NON_PERSONALIZED status leaves the user alone.
                if (inEea && consentStatus == ConsentStatus.UNKNOWN) {
                    showConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                System.out.println("Consent info updated failed");
            }
        });
    }

    /**
     * Builds a consent form that offers both ad options, then loads it; showing happens later in
     * onConsentFormLoaded, not here.
     */
    public void showConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://developer.example/pprivacy-policy/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm.Builder builder = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        System.out.println("Consent form closed");
                        System.out.println("Consent form closed status " + consentStatus);
                        // Only NON_PERSONALIZED counts as refused; any other status on close,
                        // UNKNOWN included, is logged as accepted.
                        if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                            analytics.logEvent("gdpr_refused_event", null);
                        else
                            analytics.logEvent("gdpr_accepted_event", null);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        System.out.println("Consent form error " + errorDescription);
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        System.out.println("Consent form loaded");
                        // The form loads asynchronously, so the activity may already be closing
                        // when this runs; showing on a finishing activity is skipped.
                        if (!activity.isFinishing()) {
                            consentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form open
                        System.out.println("Consent form displayed");
                    }

                });

        // Both options must be offered so the user can pick personalized or non-personalized ads
        // in the form.
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        // The field is set before load() so the loaded callback never sees a form from an earlier
        // call.
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Maps location and stored status to an ad request: EEA or unknown location with PERSONALIZED
     * gives a plain request; NON_PERSONALIZED anywhere, or UNKNOWN in the EEA, sends the npa=1
     * extra; UNKNOWN outside the EEA gives a plain request. For example, a user outside the EEA
     * with PERSONALIZED matches no branch and falls through to the npa=1 request at the end.
     */
    public static AdRequest createAdRequest(Activity activity){
        AdRequest adRequest = null;
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());

        boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
        if (inEea && consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
            System.out.println("Consent Ad PERSON : EU +");
            AdRequest.Builder builder = new AdRequest.Builder();
            return builder.build();
        }

        // Checked before the UNKNOWN cases, so a stored refusal always yields non-personalized
        // ads, whatever the location.
        if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            System.out.println("Consent Ad NON-PERSON : -");
            // Create a Bundle named extras.
            Bundle extras = new Bundle();
            // Add a key-value pair to the Bundle specifying that ads should be non-personalized.
            extras.putString("npa", "1");

            // Pass the Bundle to the AdRequest to specify that ads should be non-personalized.
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            return builder.build();
        }

        if ( inEea && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            System.out.println("Consent Ad NON-PERSON : EU UNKNOWN");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            return builder.build();
        }

        if ( !inEea && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            System.out.println("Consent Ad PERSON : NON EU UNKNOWN");
            AdRequest.Builder builder = new AdRequest.Builder();
            return builder.build();
        }

        // Catch-all for every combination the branches above do not match, so the method always
        // returns a non-personalized request rather than null.
        if(adRequest == null){
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            return builder.build();
        }
        return adRequest;
    }

    public static boolean isInEeaOrUnknown(Activity activity){
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
        // Reports false if the SDK returns no ConsentInformation instead of failing on null.
        return consentInformation != null && consentInformation.isRequestLocationInEeaOrUnknown();

    }

    /**
     * Clears the stored consent, so the next requestConsentUpdate sees UNKNOWN again and may show
     * the form.
     */
    public static void resetConsent(Activity activity){
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
        consentInformation.reset();
    }
}
