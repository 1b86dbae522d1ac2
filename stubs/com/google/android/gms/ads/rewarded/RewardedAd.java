// Stand-in for Google Mobile Ads' RewardedAd: loads at once; showing runs the full-screen callbacks and grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd
{
    private final RewardItem rewardItem = new RewardItem()
    {
        @Override
        public int getAmount()
        {
            return 1;
        }

        @Override
        public String getType()
        {
            return "reward";
        }
    };
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback)
    {
        // Answers before load returns; the library calls back later.
        loadCallback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    /**
     * The ad shows and counts an impression, the user earns the reward, and the ad is closed.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener)
    {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (rewardListener != null)
            rewardListener.onUserEarnedReward(rewardItem);
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
