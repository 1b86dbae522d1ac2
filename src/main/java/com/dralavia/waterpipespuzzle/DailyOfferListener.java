package com.dralavia.waterpipespuzzle;

/**
 * Told by MainMenu whenever the daily offer starts or ends, alongside AppSettings.countryCallback;
 * the game screen holds one as AppSettings.dailyOfferListener.
 */
public interface DailyOfferListener {
    void onDailyOfferChanged();
}
