/*
 * Preloads the game's sound effects into one shared SoundPool and plays them on request.
 * getInstance creates the single instance lazily. Its constructor starts sixteen asynchronous
 * loads, and a load-complete listener counts the ones that succeed. Only when that count reaches
 * nine does ready become true; until then every play method returns without sound. Each play
 * method plays one stored sample id once, at full volume and normal rate.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class AdHelper
{
    /**
     * Shared by all play methods; it is assigned only in the constructor and never released here.
     */
    private static SoundPool soundPool;
    /**
     * Lazily created singleton; getInstance assigns it at most once.
     */
    private static AdHelper instance;
    private int hintUsedResId = R.raw.hint_used;
    private int coinsRewardResId = R.raw.coins_reward;
    private int gameOverResId = R.raw.game_over;
    private int levelUpResId = R.raw.level_up;
    private int pressureUpResId = R.raw.pressure_up;
    private int pressureDownResId = R.raw.pressure_down;
    private int putOutFireResId = R.raw.put_out_fire;
    private int starsResId = R.raw.stars;
    private int touchResId = R.raw.touch;
    private int giftResId = R.raw.gift;
    private int levelFailResId = R.raw.level_fail;
    private int levelCompletedResId = R.raw.level_completed;
    private int levelCompletedEndResId = R.raw.level_completed_end;
    private int star1ResId = R.raw.star_1;
    private int star2ResId = R.raw.star_2;
    private int star3ResId = R.raw.star_3;
    /**
     * Ids returned by SoundPool.load are valid only for this pool. The ready flag guards against
     * playing them before loading has finished.
     */
    private int hintUsedSoundId;
    private int coinsRewardSoundId;
    private int gameOverSoundId;
    private int levelUpSoundId;
    private int pressureUpSoundId;
    private int pressureDownSoundId;
    private int putOutFireSoundId;
    private int starsSoundId;
    private int touchSoundId;
    /**
     * Counts only loads whose listener reported status 0. Failed loads are not counted, so if
     * enough of them fail, ready stays false and every play method stays silent.
     */
    private int loadedCount = 0;
    private boolean ready = false;

    private AdHelper(Context context)
    {
        // At most three samples sound at once; extra plays compete by priority, and every play
        // here uses priority 1. The last argument is the sample-rate converter quality, where 0 is
        // the default.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        // Registered before any load call, so no completion event is missed.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // Status 0 means the sample loaded; any other status is dropped without counting.
                if (status == 0) onSoundLoaded();
            }
        });

        hintUsedSoundId = soundPool.load(context, hintUsedResId, 1);
        coinsRewardSoundId = soundPool.load(context, coinsRewardResId, 1);
        gameOverSoundId = soundPool.load(context, gameOverResId, 1);
        levelUpSoundId = soundPool.load(context, levelUpResId, 1);
        pressureUpSoundId = soundPool.load(context, pressureUpResId, 1);
        pressureDownSoundId = soundPool.load(context, pressureDownResId, 1);
        putOutFireSoundId = soundPool.load(context, putOutFireResId, 1);
        starsSoundId = soundPool.load(context, starsResId, 1);
        touchSoundId = soundPool.load(context, touchResId, 1);
        soundPool.load(context, giftResId, 1);
        soundPool.load(context, levelFailResId, 1);
        soundPool.load(context, levelCompletedResId, 1);
        soundPool.load(context, levelCompletedEndResId, 1);
        soundPool.load(context, star1ResId, 1);
        soundPool.load(context, star2ResId, 1);
        soundPool.load(context, star3ResId, 1);
    }

    /**
     * Once an instance exists it is returned and context is ignored. If none exists yet and
     * context is null, this returns null, so such callers must check the result.
     */
    public static AdHelper getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            instance = new AdHelper(context);
        }
        return instance;
    }

    private void onSoundLoaded()
    {
        loadedCount++;
        // The test is equality, so ready turns true exactly when the ninth successful load
        // completes. Later loads only raise the count, and ready is never reset to false.
        if (loadedCount == 9)
        {
            ready = true;
        }
    }


    public void playCoinsReward()
    {
        if (soundPool != null && ready)
        {
            // The arguments are left and right volume 1, priority 1, loop 0 (play once) and rate 1
            // (normal speed).
            soundPool.play(coinsRewardSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playGameOver()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(gameOverSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playHintUsed()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(hintUsedSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playLevelUp()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(levelUpSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playPressureDown()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(pressureDownSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playPressureUp()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(pressureUpSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playPutOutFire()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(putOutFireSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playStars()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(starsSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playTouch()
    {
        if (soundPool != null && ready)
        {
            soundPool.play(touchSoundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
