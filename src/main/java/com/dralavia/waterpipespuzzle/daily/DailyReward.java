/*
 * Awards escalating daily login coins based on a server-supplied timestamp. fetchServerTime runs a
 * background HTTP request whose single-line JSON reply fills serverTime. On the main thread,
 * onPostExecute clears the daily challenge preferences when the day of year changed, then decides
 * whether to grant a reward. claimReward pays REWARD_AMOUNTS at the persisted rewardDay index and
 * advances it, so consecutive days climb the table while a longer gap restarts it at index 0. All
 * progress lives in one SharedPreferences file, read by the constructor and updated by the task.
 */
package com.dralavia.waterpipespuzzle.daily;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Handles the daily reward process
 */
public class DailyReward {

    public static String timeUrl = "http://time.pipes-game.example/php/time.php";
    /**
     * Coin amounts indexed by rewardDay; index 0 starts a first or restarted streak, and the last
     * entry repeats once reached because claimReward stops advancing there.
     */
    private static final int[] REWARD_AMOUNTS = new int[]{10, 25, 50, 75, 100};

    /**
     * Index into REWARD_AMOUNTS for the next claim, persisted under REWARD_DAY; stays within 0 to
     * 4 because claimReward only increments below the last index.
     */
    private int rewardDay = 0;
    private SharedPreferences prefs;
    private TimeSyncTask timeTask;
    private CoinWallet rewards;
    private Context context;
    /**
     * Milliseconds since the epoch written by doInBackground and read by onPostExecute; 0 means no
     * time was obtained, and then nothing is changed or paid.
     */
    private long serverTime;

    public DailyReward(Context context, CoinWallet rewards) {
        prefs = context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE);
        rewardDay = prefs.getInt("com.dralavia.waterpipespuzzle.REWARD_DAY", 0);
        System.out.println("DATE__ currentDay = " + rewardDay);
        this.rewards = rewards;
        this.context = context;
    }

    /**
     * Called when a daily reward is claimed
     */
    private void claimReward() {
        // Context must be a MainMenu here, since the dialog call casts it without the instanceof
        // check used in onPostExecute.
        rewards.load();
        rewards.addCoins(REWARD_AMOUNTS[rewardDay]);

        ((MainMenu)context).showDailyReward(rewardDay);

        // At the last index the counter stays put, so a streak of five or more days keeps paying
        // 100; e.g. rewardDay 3 pays 75 and saves 4.
        if (rewardDay != REWARD_AMOUNTS.length-1) {

            System.out.println("dailyrewardDialog");
            rewardDay++;
            prefs.edit().putInt("com.dralavia.waterpipespuzzle.REWARD_DAY", rewardDay).apply();
        }
    }

    /**
     * Starts a {@link TimeSyncTask} to get the date from the server
     */
    public void fetchServerTime() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        timeTask = new TimeSyncTask();
        timeTask.execute();
    }

    /**
     * Gets the date from the server to initiate the daily reward process
     */
    private class TimeSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            URL url;
            OutputStream outputStream = null;
            BufferedReader reader = null;
            try {
                url = new URL(timeUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("GET");
                // Only the connect phase is bounded, to one second; reading the reply has no
                // timeout set here.
                connection.setConnectTimeout(1000);

                // The request body is an empty JSON object, {}, encoded as UTF-8.
                JSONObject holder = new JSONObject();
                String requestBody = holder.toString();
                byte[] data = requestBody.getBytes("UTF-8");
                outputStream = connection.getOutputStream();

                outputStream.write(data);

                InputStream responseStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(responseStream));
                // Only the first line is read, so the whole JSON object must arrive on one line; a
                // null line makes the JSONObject constructor throw and lands in the catch.
                String response = reader.readLine();

                JSONObject jsonObj = new JSONObject(response);
                serverTime = jsonObj.getLong("time");
                Log.d("TIME_LOCAL", "from server: "+serverTime);
            } catch (Exception e) {
                // Any failure is only logged, leaving serverTime at its previous value (0 on a
                // first run), so onPostExecute skips all work.
                e.printStackTrace();
                System.out.println("EXCEPTION_ = "+e.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (serverTime == 0) {
                    Log.d("TIME_LOCAL", "local: "+serverTime);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Without a server time no day can be judged, so neither challenges nor rewards are
            // touched.
            if (serverTime == 0) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(serverTime);
            // Day of year follows the device's default time zone, so the day boundary is local
            // midnight.
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int savedDayOfYear = prefs.getInt("com.dralavia.waterpipespuzzle.DAILY_DAYS_BETWEEN", -1);
            if (context instanceof MainMenu) {
                ((MainMenu)context).onDailyChallengesLoaded(dayOfYear);
            }
            if (dayOfYear != savedDayOfYear) { //if is a new day
                prefs.edit().remove("com.dralavia.waterpipespuzzle.DAILY_CHALLENGES_LEVELS_STATES_PREF").apply(); //refresh daily challenges
                prefs.edit().remove("com.dralavia.waterpipespuzzle.DAILY_PUZZLES_COMPLETE").apply(); //refresh daily puzzles complete
                prefs.edit().putInt("com.dralavia.waterpipespuzzle.DAILY_DAYS_BETWEEN", dayOfYear).apply(); //saves the new refresh day
                // Runs after the removals so the reloaded daily states no longer include the
                // cleared entries.
                LevelStateManager.getInstance(context).reloadDailyStates();
                if (context instanceof MainMenu) {
                    ((MainMenu)context).onDayStarted();
                }
            }




            // A default of 0 marks that no reward was ever recorded and is tested before the
            // derived day is used.
            long lastTimeSaved = prefs.getLong("com.dralavia.waterpipespuzzle.LAST_REWARD_TIME", 0);

            Calendar lastRewardCal = Calendar.getInstance();
            lastRewardCal.setTimeInMillis(lastTimeSaved);
            int today = calendar.get(Calendar.DAY_OF_YEAR);
            int lastRewardDay = lastRewardCal.get(Calendar.DAY_OF_YEAR);

            int lastRewardDayFromPref = prefs.getInt("com.dralavia.waterpipespuzzle.DAILY_LAST_REWARD_DAY", -1);


            /*
            First time running app so just claim reward.
             */
            if (lastTimeSaved == 0 || lastRewardDayFromPref == -1) {
                // Records today before claiming, so a second run on the same day finds a
                // difference of 0 and returns early.
                prefs.edit().putLong("com.dralavia.waterpipespuzzle.LAST_REWARD_TIME", serverTime)
                        .putInt("com.dralavia.waterpipespuzzle.DAILY_LAST_REWARD_DAY", today)
                        .apply();
                claimReward();
                return;
            }

            // Difference of day-of-year numbers, e.g. last 100 and today 101 gives 1 (next streak
            // step), today 103 gives 3 (streak reset), and last 365 with today 1 gives -364.
            long difference = today - lastRewardDay;

            // True for 0, -1 and gaps of 2 to 363 either way; false for exactly 1 and magnitudes
            // of 364 or more, so 31 December to 1 January in a non-leap year counts as
            // consecutive.
            boolean daysToRewardIfNotLogging = difference != 1 &&
                    Math.abs(difference) < 364;

            /*
            If more than one day passed without logging in,
            progress is set to 0 and 1st reward claimed
             */
            if (daysToRewardIfNotLogging) {
                // Covers 0 (same day) and -1; neither pays a reward.
                if (Math.abs(difference) <= 1) {
                    /*
                    if today is the same as last login then don't do anything
                     */
                    return;
                }

                // Restart stores index 0, then claimReward pays 10 coins and saves 1 for the next
                // day.
                rewardDay = 0;

                prefs.edit().putLong("com.dralavia.waterpipespuzzle.LAST_REWARD_TIME", serverTime)
                        .putInt("com.dralavia.waterpipespuzzle.DAILY_LAST_REWARD_DAY", today)
                        .putInt("com.dralavia.waterpipespuzzle.REWARD_DAY", rewardDay)
                        .apply();

                claimReward();
                return;
            }

            /*
            A day passed (also across the turn of the year) so reward the user and add 1 to reward progress
             */
            if (lastRewardDayFromPref == today) {
                // Keeps the consecutive path from paying twice when the stored reward day already
                // equals today.
                return;
            }

            prefs.edit().putLong("com.dralavia.waterpipespuzzle.LAST_REWARD_TIME", serverTime)
                    .putInt("com.dralavia.waterpipespuzzle.DAILY_LAST_REWARD_DAY", today)
                    .apply();

            // Pays the current rewardDay without resetting, continuing the streak.
            claimReward();
        }
    }
}
