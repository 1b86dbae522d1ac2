/*
 * Shows a full-screen translucent dialog with the player's level, XP bar, coin count,
 * solved-puzzle total and a swipeable pager holding one character portrait for each index up to
 * GameProgress.getImageCount(). onCreateDialog inflates the layout and caches its views in fields.
 * It then calls applyDialogLayout, which sizes nearly every view as a fraction of a dialog width
 * derived from the screen width, and afterwards builds the pager pages. onStart runs later and
 * uses the stored dialogWidth and the sized progress track to scale the XP bar and fill in the
 * progress, level and solved-puzzle texts. The arrow buttons and the page-change listener share
 * currentPage, so taps and swipes step from the same position.
 */
package com.dralavia.waterpipespuzzle.characterinfo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dralavia.waterpipespuzzle.CoinWallet;
import com.dralavia.waterpipespuzzle.GameMode;
import com.dralavia.waterpipespuzzle.GameProgress;
import com.dralavia.waterpipespuzzle.LevelStateManager;
import com.dralavia.waterpipespuzzle.MainMenu;
import com.dralavia.waterpipespuzzle.R;
import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;
import com.dralavia.waterpipespuzzle.packages_menu.PackagesPagerAdapter;
import com.dralavia.waterpipespuzzle.packages_menu.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class CharacterInfoDialog extends DialogFragment {
    /**
     * Created in onCreateDialog and read afterwards by applyDialogLayout and onStart for every
     * view lookup, so both assume onCreateDialog has already set it.
     */
    private Dialog dialog;
    private Typeface typeface;
    private GameProgress progress;
    private TextView progressText;
    private TextView unlockedCountText;
    private ImageView progressImage;
    /**
     * Pixel width of the dialog frame, set in applyDialogLayout as screen width / 1.09; a 1090 px
     * screen gives 1000. Almost every other size in the dialog is a fraction of this value.
     */
    private int dialogWidth;
    private ViewPager charactersPager;
    /**
     * Pager position shared by the arrow handlers and the page-change listener, so an arrow tap
     * moves one page from wherever a swipe left the pager.
     */
    private int currentPage;
    private ImageView leftArrow;
    private ImageView rightArrow;

    @Override
    public void onResume() {
        super.onResume();

        // onCreateDialog switches dialog display off when it cannot finish, and then nothing here
        // is needed.
        if (!getShowsDialog()) {
            return;
        }

        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Records the current display size so that later ScreenUtils sizing and text scaling
            // use the screen as it is on resume.
            ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns early for the same reason as onResume; the cached views may be unset when dialog
        // display was switched off.
        if (!getShowsDialog()) {
            return;
        }

        // Reads the full bar width from the track behind the bar, which applyDialogLayout sizes
        // alike and nothing scales, so the bar length and its centering use the unscaled width.
        int progressWidth = dialog.findViewById(R.id.backgroundColorImageView).getLayoutParams().width;
        // Scales the bar by completion. At 40 percent of a 300 px bar the width becomes 120 px.
        progressImage.getLayoutParams().width = (int)((progress.getProgressPercent() / 100f) * progressWidth);
        // The cast relies on the bar sitting in a RelativeLayout. With a 1000 px dialog and a 344
        // px track the margin is 500 - 172 = 328, so the left edge stays fixed while only the
        // width shrinks.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressImage.getLayoutParams();
        layoutParams.leftMargin = (int) (((float)dialogWidth / 2) - ((float)progressWidth / 2));

        // Shows XP earned against XP needed, such as "45/100", so the text is a count pair rather
        // than a percent.
        String progressPercent = progress.getProgress() + "/" + progress.getXpToNextLevel();
        progressText.setText (progressPercent);

        // The view with id progressBg carries the level number; applyDialogLayout gives it its
        // font, size and a right padding chosen by digit count.
        unlockedCountText.setText(String.valueOf(progress.getLevel()));

        if (getActivity() != null) {
            // The returned instance is discarded; the call runs only so that it happens before the
            // static count lookups below.
            LevelStateManager.getInstance(getActivity().getApplicationContext());

            int solvedPuzzles = 0;

            // Sums every mode's unlocked base levels plus, where the mode has extra levels, those
            // stored under the "_additional" suffix. A mode with 10 base and 3 additional unlocked
            // levels adds 13.
            for (GameMode gameMode : GameMode.values()) {
                solvedPuzzles += LevelStateManager.getUnlockedLevelsCount(gameMode, "");

                if (gameMode.getAdditionalLevelsCount() != 0) {
                    solvedPuzzles += LevelStateManager.getUnlockedLevelsCount(gameMode, "_additional");
                }
            }

            // Sizing and styling of this view happen in applyDialogLayout, so only the text is set
            // here, and it refreshes each time the dialog starts.
            TextView passedLevels = (TextView) dialog.findViewById(R.id.passedLevelsCountTextView);
            passedLevels.setText(String.valueOf(solvedPuzzles));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // The loop makes up to five extra getActivity() calls with no delay between them, so it only helps
        // if the activity becomes attached while those calls run.
        int attempts = 1;

        // Retry a few times in case the activity is not attached yet
        while (activity == null && attempts <= 5) {
            attempts++;
            activity = getActivity();
        }

        // Any later step that needs an activity would fail here, so the method stops before
        // building anything.
        if (activity == null) {
            // With no activity, the fragment is told not to show a dialog and the field is returned,
            // which is null unless an earlier call created it.
            setShowsDialog(false);
            return dialog;
        }

        // The translucent full-screen theme leaves the window itself invisible, so the sized main
        // layout and its background image form the visible frame.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_character_info_temp);

        // These fields must be filled before applyDialogLayout runs, because that method styles
        // and sizes them directly.
        progressText = (TextView) dialog.findViewById(R.id.progressText);
        unlockedCountText = (TextView) dialog.findViewById(R.id.progressBg);
        progressImage = (ImageView) dialog.findViewById(R.id.progressImage);
        charactersPager = (ViewPager) dialog.findViewById(R.id.charactersViewPager);
        leftArrow = (ImageView) dialog.findViewById(R.id.leftArrow);
        rightArrow = (ImageView) dialog.findViewById(R.id.rightArrow);

        // The progress instance is needed by applyDialogLayout for the level-based padding and by
        // onStart for the bar.
        progress = GameProgress.getInstance(getActivity().getApplicationContext());

        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Many full-size asset images are decoded here. If memory runs out, the dialog is returned
        // only partly set up and the fragment is told not to show it, instead of crashing.
        try {
            // Must run before the page loop, since it sets dialogWidth and typeface, which the
            // loop reads for every page.
            applyDialogLayout();
            // Character indices up to the player's level count as unlocked; at level 3, portraits
            // 1 to 3 stay untinted.
            final int unlockedCharacters = progress.getLevel();
            final float textSizeSP = ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 32);

            List<View> views = new ArrayList<>();

            // Indices start at 1 to match the asset file names, so page position p shows image p +
            // 1.
            for (int i = 1; i <= GameProgress.getImageCount(); i++) {
                View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.fragment_characters, null);

                ImageView characterImage = (ImageView) view.findViewById(R.id.characterImageView);
                TextView characterXp = (TextView) view.findViewById(R.id.characterXPTextView);

                // Each page gets its own decoded drawable, which lets the tint below apply to one
                // locked character without affecting the others.
                characterImage.setBackground(MainMenu.loadAssetDrawable(
                        getActivity().getApplicationContext(),
                        "character_images/" + i + ".png"
                ));

                characterXp.setBackground(MainMenu.loadAssetDrawable(
                        getActivity().getApplicationContext(),
                        "level_up_XP.png"
                ));

                // With a 1000 px dialog the portrait is 413 px wide and 413 / 0.77 = 536 px tall,
                // with left margin 500 - 247 = 252, which shifts it slightly left of center.
                ViewGroup.LayoutParams layoutParams = characterImage.getLayoutParams();
                layoutParams.width = (int) (dialogWidth / 2.42f);
                layoutParams.height = (int) (layoutParams.width / 0.77f);
                ((RelativeLayout.LayoutParams)layoutParams).leftMargin = (int) (dialogWidth / 2 - layoutParams.width * 0.6f);

                // The XP badge is 70 percent of the portrait width: 289 px wide, 289 / 1.75 = 165
                // px tall, placed 375 px down and 80 px in for a 1000 px dialog.
                layoutParams = characterXp.getLayoutParams();
                layoutParams.width = (int) (characterImage.getLayoutParams().width * 0.7f);
                layoutParams.height = (int) (layoutParams.width / 1.75f);
                ((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) (characterImage.getLayoutParams().height * 0.7f);
                ((RelativeLayout.LayoutParams)layoutParams).leftMargin = (int) (dialogWidth * 0.08f);

                // The label shows the character index, so page 5 reads "XP 5".
                characterXp.setText("XP " + i);
                characterXp.setTypeface(typeface);
                // The value from scaledTextSize is applied as dip, even though the variable
                // name says sp.
                characterXp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSP);
                // The slight tilt gives the badge its angled look.
                characterXp.setRotation(-4);

                // Darken characters that are not unlocked yet
                if (i > unlockedCharacters)
                    characterImage.getBackground().setColorFilter(
                            Color.parseColor("#003039"),
                            PorterDuff.Mode.SRC_ATOP
                    );

                views.add(view);
            }

            // The same ArrayList is captured by the right-arrow handler, whose bound comes from
            // its size.
            PackagesPagerAdapter pagerAdapter = new PackagesPagerAdapter(views);
            charactersPager.setPageTransformer(true, new ZoomOutPageTransformer());
            charactersPager.setAdapter(pagerAdapter);
            // Opens on the character for the current level, with level 1 as page 0. ViewPager
            // clamps out-of-range positions, and reading the item back keeps currentPage equal to
            // the clamped position.
            charactersPager.setCurrentItem(progress.getLevel() - 1);
            currentPage = charactersPager.getCurrentItem();

            // Only selection matters here; keeping currentPage in step with swipes stops the
            // arrows from jumping back to a stale page.
            charactersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                }
            });

            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the first page; without the check, currentPage would go negative
                    // and drift from the shown page.
                    if (currentPage - 1 < 0) return;

                    currentPage--;
                    charactersPager.setCurrentItem(currentPage);
                }
            });

            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the last page, index views.size() - 1.
                    if (currentPage + 1 >= views.size()) return;

                    currentPage++;
                    charactersPager.setCurrentItem(currentPage);
                }
            });
        } catch (OutOfMemoryError error) {
            setShowsDialog(false);
            return dialog;
        }
        return dialog;
    }

    /**
     * Sizes and styles the dialog's fixed views and sets dialogWidth and typeface. It needs dialog
     * and the cached view fields set, and onCreateDialog's page loop and onStart both depend on
     * what it stores.
     */
    private void applyDialogLayout() throws OutOfMemoryError {

        if (!getShowsDialog()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);

        typeface = MainMenu.getFontTypeface(getActivity());

        // For a 1090 px screen, width becomes 1000 px and height 1000 / 0.82 = 1219 px, which
        // keeps the frame taller than wide.
        dialogWidth = (int) (ScreenUtils.getWidth() / 1.09f);
        int dialogHeight = (int) (dialogWidth / 0.82f);

        dialog.findViewById(R.id.mainLayout).setBackground(MainMenu.loadAssetDrawable(
                getActivity().getApplicationContext(),
                "character_info_dialog_bg.png"
        ));

        RelativeLayout.LayoutParams closeBtnLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.closeButton).getLayoutParams();

        RelativeLayout.LayoutParams mainLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.mainLayout).getLayoutParams();
        
        RelativeLayout.LayoutParams progressLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressLayout).getLayoutParams();

        RelativeLayout.LayoutParams backgroundColorImageParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.backgroundColorImageView).getLayoutParams();

        RelativeLayout.LayoutParams progressBgLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressBg).getLayoutParams();
        
        RelativeLayout.LayoutParams progressImageLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.progressImage).getLayoutParams();

        mainLayoutParams.width = dialogWidth;
        mainLayoutParams.height = dialogHeight;

        dialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.close_button);

        // The close button is square, about 150 px on a 1000 px dialog.
        closeBtnLayoutParams.width = (int) (dialogWidth / 6.65f);
        closeBtnLayoutParams.height = closeBtnLayoutParams.width;

        // The top band takes about a third of the height, 410 px for a 1219 px dialog.
        int progressLyHeight = (int) (dialogHeight / 2.97f);
        progressLayoutParams.width = dialogWidth;
        progressLayoutParams.height = progressLyHeight;
        
        // A two-digit level gets less right padding than a single digit: 71 px instead of 90 px at
        // 1000 px width, which keeps the wider number placed on the badge.
        int textPadding = progress.getLevel() <= 9 ? dialogWidth / 11 : dialogWidth / 14;

        unlockedCountText.setTypeface(typeface);

        unlockedCountText.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 34)
        );

        // The badge is 714 px wide and 714 / 1.76 = 405 px tall for a 1000 px dialog.
        progressBgLayoutParams.width = (int) (dialogWidth / 1.4f);
        progressBgLayoutParams.height = (int) (progressBgLayoutParams.width / 1.76f);
        unlockedCountText.setPadding(0, progressLayoutParams.height / 10, textPadding, 0);

        dialog.findViewById(R.id.progressBg).setBackground(MainMenu.loadAssetDrawable(
                getActivity().getApplicationContext(),
                "progress_bg.png"
        ));

        // The bar slot derives from the badge: 405 / 3.2 = 126 px tall and 714 / 2.07 = 344 px
        // wide. The text, the track and the full bar all share this size, so the text lies over
        // the bar.
        int progressImageMaxHeight = (int) (progressBgLayoutParams.height / 3.2f);
        int progressImageMaxWidth = (int) (progressBgLayoutParams.width / 2.07f);
        // Centers the bar inside the dialog. onStart() later recomputes this margin from the same full
        // width.
        int progressImageLeftMargin = (int)(((float)dialogWidth / 2)-((float)progressImageMaxWidth / 2));

        progressText.getLayoutParams().width = progressImageMaxWidth;
        progressText.getLayoutParams().height = progressImageMaxHeight;
        progressText.setTypeface(typeface);

        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils
                .scaledTextSize(getActivity().getWindowManager(), getActivity(), 16));

        backgroundColorImageParams.width = progressImageMaxWidth;
        backgroundColorImageParams.height = progressImageMaxHeight;

        // The bar starts at full width here; onStart scales it down by completion.
        progressImageLayoutParams.height = progressImageMaxHeight;
        progressImageLayoutParams.width = progressImageMaxWidth;
        progressImageLayoutParams.leftMargin = progressImageLeftMargin;

        // The pager takes 85 percent of the width and about 527 px of height, starting a third of
        // the way down, just below the progress band.
        RelativeLayout.LayoutParams viewPagerLayoutParams = (RelativeLayout.LayoutParams) charactersPager.getLayoutParams();
        viewPagerLayoutParams.width = (int) (dialogWidth * 0.85f);
        viewPagerLayoutParams.height = (int) (dialogHeight / 2.31f);
        viewPagerLayoutParams.topMargin = (int) (dialogHeight / 3f);

        RelativeLayout.LayoutParams coinsAndPassedLevelsLayoutLayoutParams =
                (RelativeLayout.LayoutParams) dialog.findViewById(R.id.coinsAndPassedLevelsLayout).getLayoutParams();

        coinsAndPassedLevelsLayoutLayoutParams.width = (int) (dialogWidth / 1.2f);
        coinsAndPassedLevelsLayoutLayoutParams.height = (int) (dialogHeight / 7.8f);
        coinsAndPassedLevelsLayoutLayoutParams.topMargin = (int) (dialogHeight / 21.3f);

        TextView coinsTextView = (TextView) dialog.findViewById(R.id.coinsTextView);
        LinearLayout.LayoutParams coinsTextViewLayoutParams =
                (LinearLayout.LayoutParams) coinsTextView.getLayoutParams();

        coinsTextView.setBackgroundResource(R.drawable.coins_in_character_info_dialog);

        // The balance is read once when the layout is applied, so coins spent while the dialog is
        // open do not change the text.
        CoinWallet wallet = new CoinWallet("com.dralavia.waterpipespuzzle", getActivity().getApplicationContext());

        coinsTextViewLayoutParams.width = (int) (dialogWidth / 2.91f);
        coinsTextViewLayoutParams.height = (int) (coinsTextViewLayoutParams.width / 3.44f);

        coinsTextView.setText(String.valueOf(wallet.getCoins()));

        coinsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils
                .scaledTextSize(getActivity().getWindowManager(), getActivity(), 24));

        coinsTextView.setTypeface(typeface);

        TextView passedLevelsTextView = (TextView) dialog.findViewById(R.id.passedLevelsTextView);
        TextView passedLevelsCountTextView = (TextView) dialog.findViewById(R.id.passedLevelsCountTextView);

        passedLevelsCountTextView.setBackgroundResource(R.drawable.puzzles_solved_count_text);
        passedLevelsTextView.setBackgroundResource(R.drawable.puzzles_solved_text);

        passedLevelsTextView.setText(getString(R.string.solved_count_text));

        LinearLayout.LayoutParams passedLevelsTextViewLayoutParams =
                (LinearLayout.LayoutParams) passedLevelsTextView.getLayoutParams();

        LinearLayout.LayoutParams passedLevelsCountTextViewLayoutParams =
                (LinearLayout.LayoutParams) passedLevelsCountTextView.getLayoutParams();

        // Sized from the height: a 1219 px dialog gives a 109 px square count box and a 244 px
        // label beside it of the same height.
        passedLevelsCountTextViewLayoutParams.width = (int) (dialogHeight / 11.17f);
        passedLevelsCountTextViewLayoutParams.height = passedLevelsCountTextViewLayoutParams.width;

        passedLevelsTextViewLayoutParams.width = (int) (passedLevelsCountTextViewLayoutParams.width * 2.24f);
        passedLevelsTextViewLayoutParams.height = passedLevelsCountTextViewLayoutParams.height;

        passedLevelsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils
                .scaledTextSize(getActivity().getWindowManager(), getActivity(), 18));

        passedLevelsCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils
                .scaledTextSize(getActivity().getWindowManager(), getActivity(), 18));

        passedLevelsTextView.setTypeface(typeface);
        passedLevelsCountTextView.setTypeface(typeface);

        // The same screen-based margin separates the coin text from the solved-puzzle pair inside
        // their shared row.
        int marginLr = ScreenUtils.percentOfWidth(2.0f);

        coinsTextViewLayoutParams.leftMargin = marginLr;
        coinsTextViewLayoutParams.rightMargin = marginLr;

        passedLevelsCountTextViewLayoutParams.leftMargin = marginLr;
        passedLevelsTextViewLayoutParams.rightMargin = marginLr;

        rightArrow.setBackgroundResource(R.drawable.scroll_arrow_right);
        leftArrow.setBackgroundResource(R.drawable.scroll_arrow_left);

        RelativeLayout.LayoutParams leftArrowLayoutParams =
                (RelativeLayout.LayoutParams) leftArrow.getLayoutParams();

        RelativeLayout.LayoutParams rightArrowLayoutParams =
                (RelativeLayout.LayoutParams) rightArrow.getLayoutParams();

        // Both arrows share one size, 121 px tall and 75 px wide for a 1219 px dialog.
        leftArrowLayoutParams.height = (int) (dialogHeight * 0.1f);
        rightArrowLayoutParams.height = leftArrowLayoutParams.height;

        leftArrowLayoutParams.width = (int) (leftArrowLayoutParams.height * 0.62f);
        rightArrowLayoutParams.width = leftArrowLayoutParams.width;

        // The chained assignment gives both arrows one top margin, 677 - 60 = 617 px, which
        // centers them on a point a little below mid-height, across the pager.
        rightArrowLayoutParams.topMargin = leftArrowLayoutParams.topMargin = (int) (dialogHeight / 1.8f)
                - rightArrowLayoutParams.height / 2;

        // Equal side insets of 85 px on a 1000 px dialog keep the arrows inside the frame's edges.
        rightArrowLayoutParams.rightMargin = (int) (dialogWidth * 0.085f);
        leftArrowLayoutParams.leftMargin = (int) (dialogWidth * 0.085f);
    }

}
