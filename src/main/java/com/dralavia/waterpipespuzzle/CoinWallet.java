/*
 * Keeps a coin balance in memory and mirrors it to a private SharedPreferences file whose name and
 * key are derived from the given package name. The constructor seeds the balance, then load
 * replaces it with any stored value. Every change that passes validation is written back through
 * save.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.content.SharedPreferences;

public class CoinWallet
{
    public static int startingCoins = 50;
    private final String prefsName;
    private final String coinsKey;
    private Context context;
    private int coins;

    public CoinWallet(String packageName, Context context)
    {
        this(packageName, context, 0);
    }

    /**
     * curentCoins is only a fallback, because a balance already stored under coinsKey wins.
     * Example: stored 120 and passed 50 gives 120.
     */
    public CoinWallet(String packageName, Context context, int curentCoins)
    {
        System.out.println("COINS = startCoins" + curentCoins);
        this.context = context;
        coins = curentCoins;

        prefsName = packageName + "\u2024wallet_preference_name";

        coinsKey = packageName + "\u2024wallet.coins";

        load();
    }

    public synchronized void addCoins(int coins)
    {
        System.out.println("COINS___ coins = " + coins);
        // Zero or negative amounts are ignored and nothing is saved.
        if (coins > 0)
        {
            this.coins += coins;
            save();
        }
    }

    public synchronized boolean canAfford(int coins)
    {
        // Negative amounts are never affordable, so spendCoins cannot raise the balance.
        return coins >= 0 && coins <= this.coins;
    }

    public synchronized int getCoins()
    {
        return coins;
    }

    public void load()
    {
        SharedPreferences p = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The current field value is the default when the key is absent. The save that follows
        // writes it, so the key exists from then on.
        coins = p.getInt(coinsKey, coins);
        System.out.println("COINS = " + coins);
        save();
    }

    public synchronized void spendCoins(int coins)
    {
        // When the balance is too low nothing changes and the caller gets no signal; call
        // canAfford first to tell.
        if (canAfford(coins))
        {
            this.coins -= coins;
            save();
        }
    }

    public synchronized void save()
    {
        SharedPreferences p = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = p.edit();

        edit.putInt(coinsKey, coins);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply();
    }
}
