/*
 * A QR-scanning variant of BaseScanView that inflates its own layout and adds a light check box.
 * It disables the detection controls inherited from the base. The skip-detect box is hidden at
 * init, and its visibility setter forces GONE, as does the change-detect setter. The setters for
 * the detection image, the change-detect listener and the skip listener do nothing. The light box
 * is positioned either by a fixed top margin through setLayout or from a FocusView through
 * setLightPosition.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.S2i.s2i.R;
import com.selvara.camera.FocusView;

public class QrView extends BaseScanView {
    private CheckBox lightCheckBox;

    public QrView(Context context) {
        this(context, null);
    }

    public QrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QrView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);


    }

    @Override
    protected void initViews() {
        super.initViews();

        lightCheckBox = findViewById(R.id.cb_qr_light);

        // Hidden here, and setSkipDetectCheckBoxVisibility ignores its argument and hides it
        // again, so callers cannot show it.
        if (skipDetectCheckBox != null) {
            skipDetectCheckBox.setVisibility(GONE);
        }

    }

    @Override
    public void setChangeDetectListener(View.OnClickListener listener) {

    }


    @Override
    public void setDetectedImage(Bitmap bitmap) {

    }

    @Override
    public void setOnSkipDetectCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {

    }

    @Override
    public void setSkipDetectCheckBoxVisibility(int visibility) {
        if (skipDetectCheckBox != null) {
            skipDetectCheckBox.setVisibility(GONE);
        }
    }

    @Override
    public void setChangeDetectButtonVisibility(int visibility) {
        if (detectThresholdButton != null) {
            detectThresholdButton.setVisibility(GONE);
        }
    }

    /**
     * setLayout and setLightPosition use lightCheckBox without a null check, so they require
     * initViews to have found it.
     */
    public void setLayout(int height) {

        // Copies size and margins from the current params, then sets a top margin of height with
        // zero on the other sides. Wrapping the result in new RelativeLayout params keeps size and
        // margins but carries no relative rules, so any alignment rules the box had are dropped.
        ViewGroup.MarginLayoutParams oldMarginLayoutParams = new ViewGroup.MarginLayoutParams(lightCheckBox.getLayoutParams());

        Log.d("xy", oldMarginLayoutParams.width + " " + oldMarginLayoutParams.height);

        oldMarginLayoutParams.setMargins(0, height, 0, 0);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(oldMarginLayoutParams);
        lightCheckBox.setLayoutParams(layoutParams);
    }


    public void setLightChangeListener(CompoundButton.OnCheckedChangeListener listener) {

        if (lightCheckBox != null) {
            lightCheckBox.setOnCheckedChangeListener(listener);
        }
    }

    public void setLightPosition(FocusView index) {
        // The cast requires the box's params to be RelativeLayout params. The top margin becomes
        // whatever FocusView.resolveIndex returns for the box's measured height, and that height
        // is 0 until the box has been measured.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lightCheckBox.getLayoutParams();
        layoutParams.topMargin = index.resolveIndex(lightCheckBox.getMeasuredHeight());

        lightCheckBox.setLayoutParams(layoutParams);
    }

    public void setLightVisibility(int visibility) {
        if (lightCheckBox != null) {
            lightCheckBox.setVisibility(visibility);
        }
    }

    @Override
    protected void setRootLayout() {
        // Inflates the QR scan layout as this view's content, in place of a base layout.
        LayoutInflater.from(getContext()).inflate(R.layout.s2i_view_qr_scan, this);
    }
}
