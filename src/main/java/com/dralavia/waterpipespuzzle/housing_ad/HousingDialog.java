/*
 * Fetches a JSON list of image entries and keeps those whose lang matches the given locale or is
 * no_locale. It drops entries whose package, taken from the web URL after the first '=', is
 * already installed, then picks one at random by integer weight. loadAndShow must run first: it
 * stores the activity and starts the task, which downloads the chosen entry's large and small
 * pictures, passes the candidate with its small icon to MainMenu.showHousingBanner, and returns
 * the large bitmap. On the UI thread that bitmap fills a full-screen dialog sized to its aspect
 * ratio, and tapping it opens the entry's web URL. Closing, tapping, pausing, an empty result or a
 * cancelled task dismiss the dialog or notify MainMenu.onSplashClosed.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task may finish before or after onCreateDialog builds the views, so a null progressLayout is
 * how onPostExecute tells that there is nothing to fill yet.
 */
public class HousingDialog extends DialogFragment {

    private View progressLayout;
    private Drawable backgroundDrawable;
    private View dialogView;
    private Dialog dialog;
    /**
     * Set by pickCandidate on the task's worker thread and read by the image tap handler; while it
     * is null a tap only closes the dialog.
     */
    private HousingCandidate selectedCandidate;
    /**
     * Set by loadAndShow before the task starts, so pickCandidate can reach the package manager
     * and the task can call back into MainMenu.
     */
    private Activity activity;
    /**
     * Cancelling it through cancelLoading, onCancel or onPause leads to onCancelled if it has not
     * finished yet.
     */
    private HousingImageTask loadTask;


    public HousingDialog() {
        // Required empty public constructor
    }

    /**
     * Runs from onCreateDialog after the screen size has been handed to ScreenUtils; it makes the
     * close button a square 10 percent of the screen width wide and sets the scaled loading
     * message.
     */
    private void initLoadingViews(View rootView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.closeButton).getLayoutParams();
        params.height = ScreenUtils.percentOfWidth(10.0F);
        params.width = ScreenUtils.percentOfWidth(10.0F);
        TextView loadingText = ((TextView) rootView.findViewById(R.id.loadingText));
        loadingText.setText(getString(R.string.loading_please_wait));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 18));
    }

    /**
     * The task is cancelled before the dismiss, and the dismiss happens only while the activity is
     * alive.
     */
    private void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                // Dismissing after the activity has saved its state throws IllegalStateException,
                // and the catch below swallows it.
                dismiss();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Fits the image area to 98 percent of the screen width at the bitmap's aspect ratio,
     * shrinking it to the screen height when it would be too tall.
     */
    private void resizeImageLayout(Bitmap imageBitmap) {
        DisplayMetrics metrics = new DisplayMetrics();
        // If either activity reference is gone, the dialog is dismissed instead of resized.
        if (activity != null && getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
            View mainLayout = dialogView.findViewById(R.id.mainLayout);
            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            float x = ScreenUtils.getWidth();
            float y = ScreenUtils.getHeight();
            // Height over width, so a 500 by 600 bitmap gives 1.2.
            float aspectRatioBitmap = (float) imageBitmap.getHeight() / imageBitmap.getWidth();
            Log.d("my_debug_tag", "aspectRatioBitmap = "+aspectRatioBitmap);
            x *= 0.98f;
            y = x * aspectRatioBitmap;
            // Example: on a 1000 by 800 screen with ratio 1.2, x becomes 980 and y 1176, which is
            // over 800, so x becomes 800 / 1.2, stored as 666, and y becomes 800.
            if (y > ScreenUtils.getHeight()) {

                x = ScreenUtils.getHeight() * (1.0f / aspectRatioBitmap);
                y = ScreenUtils.getHeight();
            }
            mainLayoutParams.width = (int) x;
            mainLayoutParams.height = (int) y;

        } else {
            dismiss();
        }

    }

    /**
     * Returns null when no uninstalled candidate remains or their weights add up to zero;
     * otherwise it also stores the pick in selectedCandidate.
     */
    private HousingCandidate pickCandidate(ArrayList<HousingCandidate> candidates) {
        int sum = 0;
        ArrayList<HousingCandidate> candidatesAvailable = new ArrayList<>();
        for (HousingCandidate candidate : candidates) {
            // With no '=' in the URL, indexOf gives -1, so the whole trimmed URL is used as the
            // package name.
            String packageName = candidate.webUrl.substring(candidate.webUrl.indexOf('=') + 1).trim();
            PackageManager pm = activity.getPackageManager();
            try {
                // A successful lookup means the package is installed and the candidate is skipped;
                // only NameNotFoundException adds it to the pool.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                //package not installed   ( Good )
                sum += candidate.probability;
                Log.d("my_debug_tag", "HOUSING_CANDIDATE " + candidate.gameName + "  "+candidate.probability);
                candidatesAvailable.add(candidate);
            }
        }
        if (sum == 0) {
            return null;
        }
        // rand is drawn from 0..sum-1, and acc reaches sum on the last candidate, so one is
        // always chosen. Example: weights 2 and 3 give sum 5 and rand in 0..4; rand 0..1 picks
        // the weight-2 entry, 2..4 the weight-3 one, and a zero weight is never picked.
        int rand =  (int)(Math.random() * sum);
        // Sorting ascending by weight only moves the range each candidate covers, not its chance
        // of being picked.
        Collections.sort(candidatesAvailable, new Comparator<HousingCandidate>() {
            @Override
            public int compare(HousingCandidate candidate, HousingCandidate t1) {
                return candidate.probability - t1.probability;
            }
        });
        int acc = 0;
        for (HousingCandidate candidate : candidatesAvailable) {
            acc += candidate.probability;
            if (acc > rand) {
                selectedCandidate = candidate;
                break;
            }
        }
        return selectedCandidate;
    }

    /**
     * Only starts the fetch and does not show the dialog; onPostExecute fills the views only if
     * onCreateDialog has already run.
     */
    public void loadAndShow(String locale, Activity activity) {
        this.activity = activity;
        // Each call makes a new task whose constructor opens the connection on the calling thread,
        // before execute.
        loadTask = new HousingImageTask(locale);
        loadTask.execute();
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key, and cancels the task so that
     * onCancelled reports to the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept in a field because onResume and the task look up views in it later.
        dialogView = inflater.inflate(R.layout.dialog_housing, null);
       System.out.println("HOUSING__");
        dialogView.findViewById(R.id.closeButton).setBackgroundColor(0x886666);
        dialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("HOUSING__ clicked close button");
                ((MainMenu) getActivity()).onSplashClosed();
                cancelLoading();
            }
        });
        // A missing app for the URL is ignored, and the dialog closes whether or not a page was
        // opened.
        dialogView.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedCandidate != null) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(selectedCandidate.webUrl));
                        startActivity(i);
                    } catch (ActivityNotFoundException anf) {
                    }
                }
                cancelLoading();
                ((MainMenu)getActivity()).onSplashClosed();
            }
        });
        progressLayout = dialogView.findViewById(R.id.progressBarLayout);
        // Kept as the loading background; onPostExecute swaps it once an image is shown.
        backgroundDrawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.background);


        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
        }
        // Needs dialogView inflated and ScreenUtils updated, both done just above.
        initLoadingViews(dialogView);
        return dialog;
    }

    /**
     * Leaving the screen closes the dialog and cancels the fetch, and nothing restarts it on
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelLoading();
    }

    /**
     * Reattaches the same close handler as onCreateDialog and relies on dialogView already
     * existing, since onCreateDialog runs before the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        dialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("HOUSING__ clicked close button");
                ((MainMenu) getActivity()).onSplashClosed();
                cancelLoading();
            }
        });
    }

    /**
     * Network work runs in doInBackground, and the result reaches the UI through either
     * onPostExecute or, after a cancel, onCancelled.
     */
    private class HousingImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String locale;
        /**
         * Serves the JSON request first and then each image download in turn; the finally block
         * disconnects whichever one is current.
         */
        private HttpURLConnection urlConnection;

        HousingImageTask(String locale) {
            this.locale = locale;
            try {
                URL url = new URL(HousingConfig.url);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                Log.d("URL_URL", HousingConfig.url);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("GET");
            } catch (IOException e) {
                // If the connection cannot be opened, the dialog is closed right away and the
                // task is cancelled before it runs, so onCancelled tells the activity.
                cancelLoading();
                cancel(true);
                e.printStackTrace();

            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            try {
                JSONObject jsonRequest = new JSONObject();
                // The response must be an object with a game_images array whose entries carry
                // lang, picture_url, large_picture_url, web_url, game_name and probability; a
                // missing field throws JSONException.
                jsonRequest.put("table_name", "com_dralavia_plumber_withpacks");
                Log.i("JSON__", jsonRequest.toString());
                try (OutputStream outputStream = urlConnection.getOutputStream()) {
                    outputStream.write(jsonRequest.toString().getBytes());
                }
                StringBuilder responseStr = new StringBuilder();
                InputStream responseInputStream = urlConnection.getInputStream();
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseInputStream))) {
                    String buffer = "";
                    // Lines are joined without separators, which leaves the JSON text parseable.
                    while ((buffer = bufferedReader.readLine()) != null) {
                        responseStr.append(buffer);
                    }
                }
                String responseInJSON = responseStr.toString();
                Log.i("JSON__", responseInJSON);
                JSONObject jsonResponse = new JSONObject(responseInJSON);
                JSONArray jsonImages = jsonResponse.getJSONArray("game_images");
                ArrayList<HousingCandidate> candidates = new ArrayList<>();
                for (int i = 0; i < jsonImages.length(); i++) {
                    JSONObject gameImage = jsonImages.getJSONObject(i);
                    String itemLocale = gameImage.getString("lang").trim();
                    // Example: with locale "de", entries tagged "de" or "no_locale" are kept and
                    // one tagged "en" is dropped.
                    if (itemLocale.equals(locale) || itemLocale.equals("no_locale")) {
                        HousingCandidate housingCandidate = new HousingCandidate();
                        housingCandidate.pictureUrl = gameImage.getString("picture_url").trim();
                        housingCandidate.largePictureUrl = gameImage.getString("large_picture_url").trim();
                        housingCandidate.webUrl = gameImage.getString("web_url").trim();
                        housingCandidate.gameName = gameImage.getString("game_name").trim();
                        // A probability that is not an integer throws NumberFormatException,
                        // which ends the task like a JSON error.
                        housingCandidate.probability = Integer.parseInt(gameImage.getString("probability").trim());
                        candidates.add(housingCandidate);
                    }
                }
                Log.d("my_debug_tag", "MY LOCALE " + locale);
                HousingCandidate candidate = pickCandidate(candidates);
                // No pick yields a null bitmap, which onPostExecute handles by closing the dialog
                // and reporting.
                if (candidate == null) {
                    return null;
                }
                try {
                    // urlConnection is replaced by the image connections, each one disconnected
                    // first. The large picture is returned for display, and the small one is
                    // attached to the candidate and handed to the activity.
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(candidate.largePictureUrl).openConnection());
                    try (InputStream largeStream = urlConnection.getInputStream()) {
                        // On OutOfMemoryError the catch below keeps bitmap as it stands: null if
                        // the large decode failed, so the dialog closes, or the large image if
                        // only the small decode failed, so it is shown without a banner.
                        bitmap = BitmapFactory.decodeStream(largeStream);
                    }
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(candidate.pictureUrl).openConnection());
                    final InputStream inputStream = urlConnection.getInputStream();
                    Bitmap smallBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    candidate.icon = smallBitmap;
                    // This banner call runs on the worker thread, before onPostExecute shows the
                    // large image.
                    if (activity instanceof MainMenu) {
                        ((MainMenu) activity).showHousingBanner(candidate);
                    }
                } catch (OutOfMemoryError e) {

                }


            } catch (IOException | JSONException | NumberFormatException e) {
                // After cancel(true), onCancelled runs instead of onPostExecute, which tells the
                // activity through onSplashClosed.
                cancel(true);
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, early returns included, so the last connection opened is
                // released.
                urlConnection.disconnect();
            }

            return bitmap;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Without views there is nothing to hide or fill, and nothing is reported to the
            // activity.
            if (progressLayout == null) {
                return;
            }
            progressLayout.setVisibility(View.GONE);
            // A null bitmap, from no pick or a failed large decode, closes the dialog and reports.
            if (bitmap == null) {
                cancelLoading();
                if (activity instanceof MainMenu) {
                    ((MainMenu) getActivity()).onSplashClosed();
                }
            }
            if (bitmap != null) {
                ((ImageView) dialogView.findViewById(R.id.mainImage)).setImageBitmap(bitmap);
                // The image is set before the resize so the view already holds the bitmap whose
                // ratio sizes it.
                resizeImageLayout(bitmap);
                // Once the image shows, a solid colour replaces the loading background behind it.
                backgroundDrawable = new ColorDrawable(0xff111111);
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setBackgroundDrawable(backgroundDrawable);
                }
            }

            progressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // Reached after cancel(true) from any path, including the constructor's failure and
            // cancelLoading; it hides the spinner only if the views exist.
            super.onCancelled();
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            if (activity instanceof MainMenu) {
                ((MainMenu) activity).onSplashClosed();
            }
        }
    }
}
