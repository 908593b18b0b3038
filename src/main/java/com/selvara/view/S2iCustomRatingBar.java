package com.selvara.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.selvara.util.GlobInfo;

/**
 * One star of the rating bar (XLHRatingBar creates it by class name): the library's star
 * drawables in the theme colour. state: 0 empty, 1 half, 2 full.
 */
public class S2iCustomRatingBar extends ImageView {

    public S2iCustomRatingBar(Context context) {
        super(context);
        setColorFilter(Color.parseColor(GlobInfo.getThemeColor(context)), PorterDuff.Mode.SRC_IN);
        setState(0);
    }

    public void setState(int state) {
        int drawable;
        if (state >= 2) {
            drawable = com.valvalix.xlhratingbar.R.drawable.icon_star_full;
        } else if (state == 1) {
            drawable = com.valvalix.xlhratingbar.R.drawable.icon_star_half;
        } else {
            drawable = com.valvalix.xlhratingbar.R.drawable.icon_star_none;
        }
        setImageResource(drawable);
    }
}
