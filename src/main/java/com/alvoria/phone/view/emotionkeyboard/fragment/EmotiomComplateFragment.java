/*
 * The whole view is built in code: a ViewPager2 taking all the height left above a 16 dp row of
 * dots. The chosen set's emoji names are split into chunks of EMOJI_PER_PAGE, and each chunk plus
 * the delete key becomes one GridView page and one dot. A page-change callback dims every dot
 * except the current page's. Taps on any grid go to the shared click manager, which reads the
 * tapped key back through the grid's adapter.
 */
package com.alvoria.phone.view.emotionkeyboard.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.alvoria.phone.view.emotionkeyboard.adapter.EmotionPagerAdapter;
import com.alvoria.phone.view.emotionkeyboard.utils.EmotionUtils;
import com.alvoria.phone.view.emotionkeyboard.utils.GlobalOnItemClickManagerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One emoji set as swipeable pages of 3 x 7 keys (20 emoji and a delete key each), with a dot
 * per page below. The set comes from the FragmentFactory.EMOTION_MAP_TYPE argument.
 */
public class EmotiomComplateFragment extends BaseFragment {
    /**
     * Seven keys per row, three rows per page.
     */
    private static final int COLUMNS = 7;
    /**
     * One slot of the 21 is kept for the delete key, leaving 20 emoji per page.
     */
    private static final int EMOJI_PER_PAGE = COLUMNS * 3 - 1;
    /**
     * Kept as a field so the page callback can reach the dots; it is cleared whenever the view is
     * built again so dot indexes line up with this view's pages.
     */
    private final List<View> dots = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // Falls back to the classic set when there are no arguments or the type key is absent.
        int emotionType = args != null ? args.getInt(FragmentFactory.EMOTION_MAP_TYPE, EmotionUtils.EMOTION_CLASSIC_TYPE)
                : EmotionUtils.EMOTION_CLASSIC_TYPE;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ViewPager2 pager = new ViewPager2(context);
        // Height 0 with weight 1 makes the pager take whatever space the dot row leaves.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout dotRow = new LinearLayout(context);
        dotRow.setGravity(Gravity.CENTER);
        root.addView(dotRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 16)));

        // Page contents follow the iteration order of the map's key set.
        List<String> names = new ArrayList<>(EmotionUtils.getEmojiMap(emotionType).keySet());
        List<GridView> pages = new ArrayList<>();
        dots.clear();
        // Chunking example: 45 names give starts 0, 20 and 40, hence pages of 20, 20 and 5 emoji,
        // each plus delete, so 3 pages and 3 dots; an empty set gives no pages and no dots.
        for (int from = 0; from < names.size(); from += EMOJI_PER_PAGE) {
            // The subList is copied because adding the delete key to the view itself would insert
            // it into names.
            List<String> keys = new ArrayList<>(names.subList(from, Math.min(from + EMOJI_PER_PAGE, names.size())));
            keys.add(GlobalOnItemClickManagerUtils.DELETE_KEY);
            pages.add(createGrid(context, emotionType, keys));
            View dot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.GRAY);
            dot.setBackground(shape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 6), dp(context, 6));
            lp.setMargins(dp(context, 3), 0, dp(context, 3), 0);
            dotRow.addView(dot, lp);
            dots.add(dot);
        }
        pager.setAdapter(new EmotionPagerAdapter(pages));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < dots.size(); i++) {
                    // The current page's dot is fully opaque and the others are at 30 percent.
                    dots.get(i).setAlpha(i == position ? 1f : 0.3f);
                }
            }
        });
        return root;
    }

    private GridView createGrid(Context context, int emotionType, List<String> keys) {
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(dp(context, 8));
        grid.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
        // Replaces the grid's default selector with a plain shape drawable.
        grid.setSelector(new GradientDrawable());
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return keys.size();
            }

            @Override
            public Object getItem(int position) {
                return keys.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled ImageView is reused; anything else is replaced with a new one.
                ImageView icon = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                icon.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 32)));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String key = keys.get(position);
                // The delete key uses the platform delete icon; every other key is looked up by
                // name in the chosen set.
                if (GlobalOnItemClickManagerUtils.DELETE_KEY.equals(key)) {
                    icon.setImageResource(android.R.drawable.ic_input_delete);
                } else {
                    icon.setImageResource(EmotionUtils.getImgByName(emotionType, key));
                }
                return icon;
            }
        });
        // That listener reads the key with getItem, so getItem here must keep returning the key
        // string.
        grid.setOnItemClickListener(GlobalOnItemClickManagerUtils.getInstance(context).getOnItemClickListener(emotionType));
        return grid;
    }

    private static int dp(Context context, int dp) {
        // Rounded rather than truncated, e.g. 6 dp at density 2.75 is 16.5, giving 17 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
