/*
 * Shows a full-screen carousel of games whose package is not installed on the device and which
 * have a bundled thumbnail. The static prepareGames must run first: it filters the candidates from
 * HousingConfig.games, sorts them by weight and picks a weighted-random starting page. It stores
 * the result in static lists that onCreateDialog reads to build one page, one radio indicator and
 * one install target per game. The install button appends the game's URL to a JSON array in shared
 * preferences and opens that URL. When the dialog cannot be built, the available flag is cleared
 * so callers can check isAvailable.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.packages_menu.PackagesPagerAdapter;
import com.dralavia.waterpipespuzzle.packages_menu.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HousingAdDialog extends DialogFragment {
    /**
     * Parallel to titles and games: page i shows thumbnailIds.get(i) and titles.get(i), and
     * installing from page i opens games.get(i). All three are filled by prepareGames in the same
     * sorted order.
     */
    private static ArrayList<Integer> thumbnailIds;
    private static ArrayList<String> titles;
    /**
     * Index of the page shown first, chosen by weight in prepareGames; it is always below the list
     * size when prepareGames returned true.
     */
    private static int initialPosition;
    private FirebaseAnalytics analytics;
    private Dialog dialog;
    private ViewPager viewPager;
    private TextView titleView;
    private RadioButton[] radioButtons;
    private Button installButton;
    private Button nextButton;
    /**
     * Cleared when onCreateDialog gives up: no activity, no items, or an OutOfMemoryError while
     * building views.
     */
    private boolean available = true;
    private static ArrayList<HousingCandidate> games;
    /**
     * Keys must match a candidate's webUrl exactly; a candidate without an entry is never offered,
     * because prepareGames skips it.
     */
    private static Map<String, Integer> marketUrlToImage = new HashMap<>();
    static {
        marketUrlToImage.put("market://details?id=com.dralavia.guessthepicture", R.drawable.housing_guess_the_picture);
        marketUrlToImage.put("market://details?id=com.dralavia.wordmixspanish", R.drawable.housing_make_words_esp);
        marketUrlToImage.put("market://details?id=com.dralavia.wordmix", R.drawable.housing_make_words);
        marketUrlToImage.put("market://details?id=com.dralavia.wordmixfrench", R.drawable.housing_make_words_fr);
        marketUrlToImage.put("market://details?id=com.dralavia.wordmixrussian", R.drawable.housing_make_words_ru);
        marketUrlToImage.put("market://details?id=com.dralavia.word.game.chef.diary", R.drawable.housing_word_cook);
        marketUrlToImage.put("market://details?id=com.dralavia.carparking", R.drawable.housing_car_parking);
        marketUrlToImage.put("market://details?id=com.dralavia.trueorfalse", R.drawable.housing_true_or_false);
        marketUrlToImage.put("market://details?id=com.dralavia.spiderwords", R.drawable.housing_spider);
        marketUrlToImage.put("market://details?id=com.dralavia.trueorfalsebattle", R.drawable.housing_true_or_false_battle);
        marketUrlToImage.put("market://details?id=com.dralavia.connections", R.drawable.housing_connections);
        marketUrlToImage.put("market://details?id=com.dralavia.waterpipes_classic", R.drawable.housing_wp_slide);
        marketUrlToImage.put("market://details?id=com.dralavia.dokublock.puzzle", R.drawable.housing_dokublocks);
        marketUrlToImage.put("market://details?id=com.dralavia.ballsorting", R.drawable.housing_balloons);
    }
    /**
     * Sizes every view from the ScreenUtils width, so setScreenSize must already have run. For a
     * width of 1000 px: main area 850x1020, pager 680x561, button row 551x137, each button 247x123
     * with 14 px side margins. An OutOfMemoryError propagates to onCreateDialog.
     */
    private void layoutDialogViews() throws OutOfMemoryError{

        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams)dialog.findViewById(R.id.mainLayout).getLayoutParams();
        RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams)dialog.findViewById(R.id.buttonsLayout).getLayoutParams();

        dialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.housing_dialog_bg);
        LinearLayout.LayoutParams nextButtonLayoutparams = (LinearLayout.LayoutParams)nextButton.getLayoutParams();
        LinearLayout.LayoutParams installButtonLayoutParams = (LinearLayout.LayoutParams)installButton.getLayoutParams();


        installButton.setBackgroundResource(R.drawable.install_button_default);
        nextButton.setBackgroundResource(R.drawable.buttons_next_in_dialog);

        mainLayoutParams.width = (int)(ScreenUtils.getWidth() * 0.85f);
        mainLayoutParams.height = (int)(mainLayoutParams.width * 1.2f);

        viewPager.getLayoutParams().height = (int)(mainLayoutParams.height * 0.55f);
        viewPager.getLayoutParams().width = (int)(mainLayoutParams.width * 0.8f);
        ((RelativeLayout.LayoutParams)viewPager.getLayoutParams()).bottomMargin = (int)(mainLayoutParams.height * 0.02f);

        dialog.findViewById(R.id.radioGroup).getLayoutParams().height = (int)(mainLayoutParams.height / 15f);

        for(RadioButton r : radioButtons){
            r.getLayoutParams().height =  (int)(mainLayoutParams.height / 20f);
        }

        buttonLayoutParams.width = (int)(mainLayoutParams.width / 1.54f);
        buttonLayoutParams.height = (int)(buttonLayoutParams.width/4);

        buttonLayoutParams.bottomMargin = (int)(mainLayoutParams.width / 15f);

        // Each of the two buttons takes 90% of half the row. For a 551 px row: 551/2 = 275, and
        // 275*0.9 is truncated to 247.
        final int buttonWidth = (int)((buttonLayoutParams.width / 2) * 0.9f);

        nextButtonLayoutparams.width = installButtonLayoutParams.width = buttonWidth;
        nextButtonLayoutparams.height = installButtonLayoutParams.height = (int)(buttonWidth*0.5f);

        // Splits the remaining tenth of each half equally between left and right margins:
        // (275-247)/2 = 14.
        final int sideOffset = (buttonLayoutParams.width/2 - buttonWidth)/2;

        nextButtonLayoutparams.leftMargin = installButtonLayoutParams.rightMargin = nextButtonLayoutparams.rightMargin = installButtonLayoutParams.leftMargin = sideOffset;

        Typeface font = MainMenu.getFontTypeface(getActivity());

        final Locale locale = getCurrentLocale();
        // Titles are smaller for the RU country code. A null locale falls back to 24.
        final int titleTextSize =  locale != null && locale.getCountry().equals("RU") ? 20 : 24;

        titleView.setTypeface(font);
        titleView.setText(getActivity().getString(R.string.housing_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), titleTextSize));
        titleView.setPadding(0, ScreenUtils.percentOfDiagonal(3), 0, 0);

        RelativeLayout.LayoutParams layoutParams =((RelativeLayout.LayoutParams)dialog.findViewById(R.id.closeButton).getLayoutParams());
        layoutParams.width = layoutParams.height = (int)(mainLayoutParams.width* 0.15f);
        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button_def);


    }

    /**
     * Rebuilds the dialog height the same way as layoutDialogViews (width*0.85*1.2) and takes 65%
     * of it. For 1000 px: 850, then 1020, then 663. The image is then (int)(663*0.7) = 464 high
     * and (int)(464*1.17) = 542 wide. The title box is 786x99.
     */
    private void setupItemViews(TextView itemTitle, ImageView image) throws OutOfMemoryError{

        RelativeLayout.LayoutParams itemImageParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
        RelativeLayout.LayoutParams itemTextParams = (RelativeLayout.LayoutParams)itemTitle.getLayoutParams();

        int mainLayoutWidth = (int)(ScreenUtils.getWidth() / 1.13f);
        float mainLayoutHeight = (int)((int)((int)(ScreenUtils.getWidth() * 0.85f) * 1.2f) * 0.65f);
        final float perCentOfMainLayout = 0.7f;

        itemImageParams.height = (int)(mainLayoutHeight * perCentOfMainLayout);
        itemImageParams.width = (int)(itemImageParams.height * 1.17f);

        itemTitle.setTypeface(MainMenu.getFontTypeface(getActivity()));
        int defaultTextSize = getCurrentLocale().getCountry().equals("RU") ? 18 : 24;
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), defaultTextSize));

        // Lets a title longer than its fixed-height box scroll instead of being cut off.
        itemTitle.setMovementMethod(new ScrollingMovementMethod());
        itemTextParams.width = (int)(0.89f* mainLayoutWidth);
        itemTextParams.height = (int)(0.15f * mainLayoutHeight);


    }
    /**
     * On API 24 and later this reads the first entry of the locale list; older versions read the
     * single locale field. Both read from the application context.
     */
    private Locale getCurrentLocale() {
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return getActivity().getApplicationContext().getResources().getConfiguration().getLocales().get(0);
        } else{
            return getActivity().getApplicationContext().getResources().getConfiguration().locale;
        }
    }
    /**
     * Refreshes the stored screen size each time the fragment resumes, so ScreenUtils matches the
     * current display.
     */
    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Relies on prepareGames having filled the static lists. The early returns clear available
     * instead of throwing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity =  getActivity();

        int iterationCount = 1;
        // Up to five further calls to getActivity(). If all return null, the dialog is marked unavailable.
        while(activity == null && iterationCount <= 5){
            activity = getActivity();
            iterationCount++;
        }
        if(activity == null){
            setShowsDialog(false);
            available = false;
            return dialog;
        }
        // Full-screen translucent theme with no title bar.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_native_housing);
        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);
        // dismiss() throws IllegalStateException if the fragment's state is already saved; that is
        // ignored, so the click simply has no effect.
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    if(analytics!=null)
                        analytics.logEvent("housing_close", null);
                    dismiss();
                }catch(IllegalStateException ignored){

                }
            }
        });

        installButton = dialog.findViewById(R.id.installButton);
        nextButton = dialog.findViewById(R.id.nextButton);
        titleView = dialog.findViewById(R.id.titleTextView);
        List<View> views = new ArrayList<>();
        // The array is sized before the empty check. With zero items the dialog is marked
        // unavailable and nothing is inflated.
        radioButtons = new RadioButton[thumbnailIds.size()];
        if(thumbnailIds.size() == 0){
            setShowsDialog(false);
            available = false;
            return dialog;
        }

        if(getActivity() != null){
            analytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        }
        // Records that the dialog has been shown, before any pages are built.
        getActivity().getSharedPreferences("com.dralavia.waterpipespuzzle.preferences", Context.MODE_PRIVATE).edit().putBoolean("com.dralavia.waterpipespuzzle.HOUSING_WAS_SHOWN", true).apply();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Must happen before setupItemViews and layoutDialogViews, which call ScreenUtils.getWidth
        // and would otherwise throw ScreenSizeException.
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        try {
            for (int i = 0; i < thumbnailIds.size(); i++) {
                // Each page is inflated without a parent; the pager adapter attaches it.
                final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.housing_item ,null);
                final ImageView image = layout.findViewById(R.id.housingImageView);
                final TextView itemName = layout.findViewById(R.id.housingGameTitle);
                // Tapping the picture does the same as the install button, for the page currently
                // shown.
                image.setOnClickListener(v -> installButton.callOnClick());
                image.setBackgroundResource(thumbnailIds.get(i));
                itemName.setText(titles.get(i));
                setupItemViews(itemName, image);
                views.add(layout);
            }
        }catch(OutOfMemoryError e) {
            setShowsDialog(false);
            available = false;
            dismiss();
            return dialog;
        }
        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);

        // One indicator per page. Each needs a generated id, because RadioGroup tracks the checked
        // button by id. A click jumps the pager to that page.
        for(int i = 0; i < thumbnailIds.size(); ++i){
            RadioButton radioButton = new RadioButton(getActivity().getApplicationContext());
            radioButton.setId(View.generateViewId());
            radioGroup.addView(radioButton);

            radioButtons[i] = radioButton;
            final int position = i;
            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

        PackagesPagerAdapter pagerAdapter = new PackagesPagerAdapter(views);

        // The pager is assigned only here; the indicator listeners read it at click time, so it is
        // set by then.
        viewPager = dialog.findViewById(R.id.tutorialViewPager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicators in step with swipes; the bound check guards the array
                // index.
                if(i< radioButtons.length)
                    radioButtons[i].setChecked(true);
            }
        });
        viewPager.setAdapter(pagerAdapter);

        // Both calls use initialPosition, so the indicator and the page agree from the start.
        radioButtons[initialPosition].setChecked(true);
        viewPager.setCurrentItem(initialPosition);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the first page. With 3 pages, index 2 gives 3, which equals the size,
                // so the pager returns to 0.
                int nextPosition = viewPager.getCurrentItem() + 1;
                nextPosition = nextPosition == thumbnailIds.size() ?  0 : nextPosition;
                if(analytics!=null)
                    analytics.logEvent("housing_next", null);
                viewPager.setCurrentItem(nextPosition);
            }
        });
        // Separate preferences file holding the install-click history as a JSON string array.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("housing_ad_pref_name", Context.MODE_PRIVATE);
        final com.google.gson.Gson converter = new com.google.gson.Gson();

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    // The pager index also indexes games, because both come from the same sorted
                    // list.
                    HousingCandidate candidate = games.get(viewPager.getCurrentItem());
                    if(candidate == null) return;
                    
                    if(analytics != null){
                        Bundle b = new Bundle();
                        b.putString("game_name",candidate.gameName);
                        analytics.logEvent("housing_install", b);
                    }
                    // The empty default makes Gson return null, which is handled below. Repeated
                    // clicks on the same game append it again, so ["a"] becomes ["a","a"].
                    String clickedWebUrlJson = sharedPreferences.getString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG", "");
                    String[] clickedWebUrls = converter.fromJson(clickedWebUrlJson, String[].class);
                    System.out.println("HOUSING_INSTALLS = " + Arrays.toString(clickedWebUrls));
                    String[] newClickedWebUrls;
                    if(clickedWebUrls == null){
                        newClickedWebUrls = new String[0];
                    }else{
                        newClickedWebUrls = clickedWebUrls;
                    }
                    ArrayList<String> clickedUrls = new ArrayList<>(Arrays.asList(newClickedWebUrls));
                    clickedUrls.add(games.get(viewPager.getCurrentItem()).webUrl);
                    String[] toArray = new String[clickedUrls.size()];
                    for(int i = 0; i< clickedUrls.size(); i++){
                        toArray[i] = clickedUrls.get(i);
                    }
                    String webUrlsJson = converter.toJson(toArray);
                    sharedPreferences.edit().putString("com.dralavia.waterpipespuzzle.INSTALL_CLICKED_GAMES_FROM_NATIVE_DIALOG", webUrlsJson).apply();
                    System.out.println("HOUSING_INSTALLS = " + Arrays.toString(toArray));

                    // Opens the game URL with ACTION_VIEW. When no app handles it, the
                    // ActivityNotFoundException is swallowed and the click does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(games.get(viewPager.getCurrentItem()).webUrl)));
                }catch(ActivityNotFoundException | NullPointerException exception){
                    //Die silently
                }
            }
        });
        // Layout runs after all listeners are set. On an OutOfMemoryError the dialog is returned
        // but marked unavailable.
        try {
            layoutDialogViews();
        }catch(OutOfMemoryError e){
            setShowsDialog(false);
            available = false;
            return dialog;
        }
        return dialog;
    }
    /**
     * Resets all static state on every call, then rebuilds it. Returns false when no candidate
     * qualifies, or when every qualifying weight is zero; otherwise it returns true.
     */
    public static boolean prepareGames(Activity activity){
        ArrayList<HousingCandidate> selectedGames = new ArrayList<>();

        thumbnailIds = new ArrayList<>();
        titles = new ArrayList<>();

        games = null;
        initialPosition = 0;


        int totalProbability = 0;
        for(HousingCandidate housingCandidate : HousingConfig.games){
            String url = housingCandidate.webUrl;

            String packageName  = url.substring(url.indexOf('=') + 1).trim();

            PackageManager pm = activity.getPackageManager();

            // Only games that are not installed yet are offered
            try{
                // This succeeds for an installed package, which is skipped. Only
                // NameNotFoundException, meaning not installed, leads to the game being
                // considered.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch(PackageManager.NameNotFoundException e){
                System.out.println("HOUSING____ webUrl = " + housingCandidate.webUrl);

                // A game also needs a bundled thumbnail to be offered.
                if(marketUrlToImage.containsKey(housingCandidate.webUrl)){
                    totalProbability += housingCandidate.probability;
                    selectedGames.add(housingCandidate);
                }

            }
        }
        if(totalProbability == 0) return false;

        // rand lies in 0..totalProbability-1.
        int rand = (int)(Math.random() * totalProbability);

        // Sorts by ascending weight, so the weighted pick indexes the same order the pages use.
        // Collections.sort is stable, so equal weights keep their config order.
        Collections.sort(selectedGames, new Comparator<HousingCandidate>() {
            @Override
            public int compare(HousingCandidate o1, HousingCandidate o2) {
                return o1.probability - o2.probability;
            }
        });

        // Weighted random choice of the first shown game
        int upTo = 0;
        for(int i = 0; i< selectedGames.size(); i++){
            upTo += selectedGames.get(i).probability;
            // The first game whose running sum passes rand wins. With weights 1, 3, 6 (total 10):
            // rand 0 picks index 0, 1-3 picks index 1, 4-9 picks index 2.
            if(upTo > rand){
                initialPosition = i;
                break;
            }
        }
        // The thumbnails and titles are added in the same sorted order as games, keeping the
        // indexes aligned.
        games = selectedGames;
        for(HousingCandidate h : selectedGames){
            thumbnailIds.add(marketUrlToImage.get(h.webUrl));
            titles.add(h.gameName);
        }

        return true;
    }
    /**
     * False once onCreateDialog has given up. Before the dialog is created it stays true.
     */
    public boolean isAvailable(){
        return available;
    }

}
