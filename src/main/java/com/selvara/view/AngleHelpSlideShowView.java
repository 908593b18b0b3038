package com.selvara.view;

import android.content.Context;
import android.util.AttributeSet;

import com.S2i.s2i.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Help slide show of the loupe mode: how to bring the code to the right size under the loupe.
 */
public class AngleHelpSlideShowView extends BaseHelpSlideShowView {

    public AngleHelpSlideShowView(Context context) {
        this(context, null);
    }

    public AngleHelpSlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<int[]> pages() {
        List<int[]> list = new ArrayList<>();
        list.add(new int[]{R.drawable.s2i_img_tip_enlarge, R.string.s2i_msg_help_zoom_in});
        list.add(new int[]{R.drawable.s2i_img_tip_narrow, R.string.s2i_loupe_tip_android});
        return list;
    }
}
