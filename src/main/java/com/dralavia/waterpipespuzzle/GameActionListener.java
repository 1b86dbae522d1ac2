package com.dralavia.waterpipespuzzle;

/**
 * Callbacks BillingManager sends to its activity after a purchase is granted: a pack or sale was
 * unlocked, the coin balance changed, ads were removed.
 */
public interface GameActionListener
{
    public void onPackUnlocked();

    public void updateCoins();

    public void hideAds();
}
