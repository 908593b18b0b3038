package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;

/**
 * Two-way switch between the small code (MINI, scanned at 2000 dpi) and the large code (LARGE,
 * 1200 dpi). A tap on the other side selects it and tells the listener; setSize does not.
 */
public class S2iDpiSwitchView extends LinearLayout {
    public enum S2iSize {
        MINI,
        LARGE
    }

    public interface OnSizeSwitchListener {
        void onSizeSwitched(S2iSize size);
    }

    private final TextView miniText;
    private final TextView largeText;
    private S2iSize size = S2iSize.MINI;
    private OnSizeSwitchListener listener;

    public S2iDpiSwitchView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        miniText = option(context, R.string.s2i_scan_dpi_mini, S2iSize.MINI);
        largeText = option(context, R.string.s2i_scan_dpi_large, S2iSize.LARGE);
        addView(miniText);
        addView(largeText);
        showSize();
    }

    private TextView option(Context context, int textId, S2iSize optionSize) {
        TextView view = new TextView(context);
        view.setText(textId);
        view.setGravity(Gravity.CENTER);
        int padding = DisplayUtil.dpToPx(context, 8);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        view.setOnClickListener(v -> {
            if (size != optionSize) {
                setSize(optionSize);
                if (listener != null) {
                    listener.onSizeSwitched(optionSize);
                }
            }
        });
        return view;
    }

    public void setSize(S2iSize size) {
        this.size = size;
        showSize();
    }

    private void showSize() {
        int selected = Color.parseColor(GlobInfo.getThemeColor(getContext()));
        miniText.setBackgroundColor(size == S2iSize.MINI ? selected : 0x66000000);
        largeText.setBackgroundColor(size == S2iSize.LARGE ? selected : 0x66000000);
        miniText.setTextColor(Color.WHITE);
        largeText.setTextColor(Color.WHITE);
    }

    public void setOnSizeSwitchListener(OnSizeSwitchListener listener) {
        this.listener = listener;
    }
}
