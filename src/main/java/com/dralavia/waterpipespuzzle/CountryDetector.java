/*
 * Looks up the device's country over HTTP in the background and records it in AppSettings and
 * SharedPreferences. detectCountry starts a CountryFetchTask, whose constructor prepares the
 * connection on the calling thread; doInBackground sends an empty JSON body and reads the reply,
 * and onPostExecute parses the country field on the main thread. AppSettings.countryKnown becomes
 * true only after a successful parse.
 */
package com.dralavia.waterpipespuzzle;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryDetector {
    /**
     * Public and static, so it can be reassigned before detectCountry; each task reads it when
     * constructed.
     */
    public static String url = "http://ip-api.com/json";
    private Context context;

    public CountryDetector(Context context) {
        this.context = context;
    }

    public void detectCountry() {
        new CountryFetchTask(context).execute();
    }

    private static class CountryFetchTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpURLConnection urlConnection;

        CountryFetchTask(Context context) {
            try {
                this.context = context;
                URL url = new URL(CountryDetector.url);
                // The connection is wrapped by Firebase Performance so the request is measured; on
                // IOException urlConnection stays null.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject sendingJson = new JSONObject();

                Log.i("COUNTRY__JSON__", sendingJson.toString());

                OutputStream os = urlConnection.getOutputStream();
                os.write(sendingJson.toString().getBytes());
                os.flush();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                String jsonReceived = sb.toString();
                Log.i("JSON__", jsonReceived);
                Log.d("LOG__json", jsonReceived);
                // Parsing here only validates the reply; a malformed body throws JSONException and
                // goes to the catch instead of being returned.
                new JSONObject(jsonReceived);
                return jsonReceived;
            } catch (IOException | JSONException | SecurityException e) {
                // Cancelling makes AsyncTask call onCancelled rather than onPostExecute, so a
                // failed request leaves AppSettings and preferences untouched.
                cancel(true);
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the connection is released either way.
                urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String reply) {
            super.onPostExecute(reply);
            try {
                JSONObject jsonObject = new JSONObject(reply);
                String country = jsonObject.getString("country");
                // inRussia is true only when the country field equals "Russia" exactly, case
                // included.
                AppSettings.inRussia = country.equals("Russia");
                AppSettings.countryKnown = true;
                // The raw country name is saved with apply, which writes asynchronously.
                context.getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE)
                        .edit().putString("com.dralavia.waterpipespuzzle.COUNTRY_PREF", country).apply();
                System.out.println("LOG__json = " + AppSettings.inRussia);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }

}
