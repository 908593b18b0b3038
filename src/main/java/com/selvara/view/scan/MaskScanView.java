package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;

/**
 * Scan view of the custom (mask) mode: a row of the five mask shapes at the bottom; tapping one
 * selects it and tells the listener.
 */
public class MaskScanView extends ScanningView {
    public enum MaskType {
        STAR,
        HEXAGON,
        FLOWER,
        CIRCLE,
        BARCODE
    }

    public interface OnMaskSelectedListener {
        void onMaskSelected(MaskType type);
    }

    private static final int[] MASK_DRAWABLES = {R.drawable.s2i_scan_box_1001, R.drawable.s2i_scan_box_1002,
            R.drawable.s2i_scan_box_1003, R.drawable.s2i_scan_box_1004, R.drawable.s2i_scan_box_1005};

    private LinearLayout maskRow;
    private ImageView[] maskButtons;
    private MaskType maskType;
    private OnMaskSelectedListener maskSelectedListener;

    public MaskScanView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        s2iDpiSwitchView.setVisibility(GONE);
        lightCheckBox.setVisibility(GONE);
        maskRow = new LinearLayout(getContext());
        maskRow.setOrientation(LinearLayout.HORIZONTAL);
        maskButtons = new ImageView[MaskType.values().length];
        for (MaskType type : MaskType.values()) {
            ImageView button = new ImageView(getContext());
            button.setImageResource(MASK_DRAWABLES[type.ordinal()]);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setPadding(dp(6), dp(6), dp(6), dp(6));
            button.setOnClickListener(v -> {
                setMaskType(type);
                if (maskSelectedListener != null) {
                    maskSelectedListener.onMaskSelected(type);
                }
            });
            maskButtons[type.ordinal()] = button;
            maskRow.addView(button, new LinearLayout.LayoutParams(0, dp(56), 1f));
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.bottomMargin = dp(110);
        addView(maskRow, params);
    }

    /**
     * Marks the chosen shape in the row.
     */
    public void setMaskType(MaskType type) {
        maskType = type;
        int selected = Color.parseColor(GlobInfo.getThemeColor(getContext()));
        for (MaskType t : MaskType.values()) {
            maskButtons[t.ordinal()].setBackgroundColor(t == maskType ? selected : Color.TRANSPARENT);
        }
    }

    /**
     * Lifts the row by the height the system bars take at the bottom.
     */
    public void setMaskBottomPadding(int padding) {
        LayoutParams params = (LayoutParams) maskRow.getLayoutParams();
        int bottom = dp(110) + Math.max(0, padding);
        if (params.bottomMargin != bottom) {
            params.bottomMargin = bottom;
            maskRow.setLayoutParams(params);
        }
    }

    public void setOnMaskSelectedListener(OnMaskSelectedListener listener) {
        maskSelectedListener = listener;
    }
}
