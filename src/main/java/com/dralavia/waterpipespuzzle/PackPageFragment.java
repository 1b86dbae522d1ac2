/*
 * Builds one page of the level-selection menu, a square grid of numbered level tiles inside a
 * PackMenu host. The host configures the fragment through the setters before the view is created,
 * because onCreateView reads packIndex, mode, tileDrawables and tileStates. Each tile's background
 * is chosen by its level state. Locked tiles lose their number and click handler, and tapping an
 * open tile asks the host to start that level.
 */
package com.dralavia.waterpipespuzzle;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

public class PackPageFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Sixteen cell views in row-then-column order. PackMenu.LEVELS_PER_PAGE must not exceed this
     * length, or the loop indexes past the end.
     */
    private static final int[] gridViewIds = {R.id.imageView00, R.id.imageView01, R.id.imageView02, R.id.imageView03, R.id.imageView10, R.id.imageView11, R.id.imageView12, R.id.imageView13, R.id.imageView20, R.id.imageView21, R.id.imageView22, R.id.imageView23, R.id.imageView30, R.id.imageView31, R.id.imageView32, R.id.imageView33};
    private int packIndex;
    /**
     * Indexed by LevelState ordinal, so its order must match the order of the LevelState
     * constants.
     */
    private Drawable[] tileDrawables;
    /**
     * Indexed by absolute level number across all packs, not by position on this page.
     */
    private LevelStateManager.LevelState[] tileStates;
    private int selectedIndex;
    private GameMode mode;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Starts selectedIndex whatever position i was clicked.
        PackMenu host = (PackMenu) getActivity();
        host.startLevel(selectedIndex);
    }

    // Sizes the grid as a square that fits the screen
    private void resizeGrid(View layoutView)
    {
        // The top bar is 15% of the screen width, and twice that height is reserved below.
        int topBarHeight = ScreenUtils.percentOfWidth(15);

        View grid = layoutView.findViewById(R.id.tableLayout);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) grid.getLayoutParams();

        // Space kept for the ad banner: the banner's reported height is passed through a
        // dp-to-pixel conversion.
        float bannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(getActivity()), getResources().getDisplayMetrics());
        // Example: width 1080, height 1920, top bar 162 and banner 150 give min(1080, 1446) =
        // 1080.
        int size = (int) Math.min(ScreenUtils.getWidth(), ScreenUtils.getHeight() - topBarHeight * 2 - bannerHeight);
        // Changes the existing params in place; onCreateView reads the height back from them
        // straight afterwards.
        param.height = param.width = size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_packages_layout, container, false);

        Typeface fontType = MainMenu.getFontTypeface(getActivity());

        resizeGrid(view);

        View grid = view.findViewById(R.id.tableLayout);
        int size = grid.getLayoutParams().height;

        // Each of the four columns loses two margins, one on each side. With a side of 1000 and 1%
        // of the diagonal at 20, cells are 250 - 40 = 210 px, or 250 with margins.
        size = size / 4 - ScreenUtils.percentOfDiagonal(1) * 2;

        for (int i = 0; i < PackMenu.LEVELS_PER_PAGE; i++)
        {
            // Levels are numbered across pages. With 16 per page, pack 2 shows indices 32 to 47,
            // labelled 33 to 48.
            final int levelIndex = packIndex * PackMenu.LEVELS_PER_PAGE + i;

            final TextView tileCell = view.findViewById(gridViewIds[i]);
            tileCell.getLayoutParams().height = size;
            tileCell.getLayoutParams().width = size;

            tileCell.setGravity(Gravity.CENTER);
            tileCell.setText(String.valueOf(levelIndex + 1));
            tileCell.setTextColor(Color.WHITE);

            if (mode == GameMode.P)
            {
                tileCell.setTextColor(Color.BLACK);
            }

            tileCell.setTypeface(fontType);

            int margin = ScreenUtils.percentOfDiagonal(1);
            ((TableRow.LayoutParams) tileCell.getLayoutParams()).setMargins(margin, margin, margin, margin);
            tileCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScreenUtils.scaledTextSize(getActivity().getWindowManager(), getActivity(), 24));

            tileCell.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Recovers the level from the label, so the label must stay levelIndex + 1.
                    // Locked tiles never reach this point because their listener is removed.
                    int n = Integer.parseInt(((TextView) view).getText().toString()) - 1;
                    PackMenu host = (PackMenu) getActivity();
                    host.startLevel(n);
                }
            });

            // When the activity is attached and either array is missing, the host is closed
            // instead of drawing tiles; the check repeats for every cell.
            if (getActivity() != null && (tileDrawables == null || tileStates == null))
            {
                getActivity().finish();
            }
            else
            {
                tileCell.setBackground(tileDrawables[tileStates[levelIndex].ordinal()]);

                switch (tileStates[levelIndex])
                {
                    case LOCKED:
                        // Clearing the text hides the number, and removing the listener makes the
                        // tile unclickable.
                        tileCell.setText("");
                        tileCell.setOnClickListener(null);
                        break;
                    default:
                        break;
                }
            }
        }

        return view;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public void setTileDrawables(Drawable[] tileDrawables)
    {
        this.tileDrawables = tileDrawables;
    }

    public void setMode(GameMode mode)
    {
        this.mode = mode;
    }

    void setPackIndex(int i)
    {
        packIndex = i;
    }

    public void setTileStates(LevelStateManager.LevelState[] tileStates)
    {
        this.tileStates = tileStates;
    }
}
