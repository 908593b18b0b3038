/*
 * Runs the custom scan mode in which the user frames a code inside a selectable mask shape.
 * initNavigation builds the mask scan view and the focus mask from the mask name stored in config.
 * It also wires the scan view's selection callback to applyMaskType, which stores the new shape,
 * updates both views, sets GlobInfo.maskDpi and notifies the view callback. A global layout
 * listener keeps the mask's bottom padding matched to the visible window frame. Navigation buttons
 * and detection flags are adjusted on top of what MacroScanMode sets up.
 */
package com.selvara.activity.ScanMode;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.bean.helpModel.HelpModel;
import com.selvara.camera.MaskView;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.view.scan.MaskScanView;
import com.selvara.view.scan.MaskScanView.MaskType;
import com.selvara.view.scan.NavigationSettingView;

public class MaskScanMode extends MacroScanMode {
    /**
     * Held in a field so the very instance added to the tree observer on attach is the one removed
     * on detach; a fresh lambda at removal would not match the registered one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public MaskScanMode(ScanHost scanHost, boolean showBackButton, ViewCallback viewCallback) {
        super(scanHost, showBackButton, viewCallback);
    }

    /**
     * Sets the mask's bottom padding to the part of the physical screen below the visible window
     * frame. Example: a real height of 2400 px and a visible frame bottom of 2256 px give a
     * padding of 144 px. Does nothing when context is not an Activity, since the window and
     * display are taken from it.
     */
    private void updateMaskPadding() {
        // 更新遮罩底部間距
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics reports the full display size including system decorations, so the
            // difference below measures what the visible frame leaves out.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            int diff = metrics.heightPixels - rect.bottom;
            ((MaskScanView) scanView).setMaskBottomPadding(diff);
        }
    }

    /**
     * Called from the scan view's mask selection listener; keeps the config, both views and
     * maskDpi on the same shape.
     */
    private void applyMaskType(MaskScanView.MaskType maskType) {
        // Stored by enum name, which is what initNavigation reads back through MaskType.valueOf.
        GlobInfo.setConfigValue(Constants.S2I_SCAN_CODE_MASK, maskType.toString());
        ((MaskScanView) scanView).setMaskType(maskType);
        ((MaskView) focusView).setMaskType(maskType);
        // Same rule as in initNavigation: FLOWER and STAR use 1200, every other shape uses 2000,
        // so both places must change together.
        GlobInfo.maskDpi =
            maskType == MaskType.FLOWER
                || maskType == MaskType.STAR
                ? 1200
                : 2000;
        callback.notifyCameraClosed();
    }

    @Override
    protected void setupNavigationButtons() {
        super.setupNavigationButtons();

        // The navigation bar may be absent, in which case no buttons are arranged.
        if (navigationView == null) {
            return;
        }

        navigationView.reset();
        // With a back button, BACK takes the left slot, followed by REFRESH alone, or by SETTING
        // and then REFRESH when scan settings are enabled. Without one, SETTING takes the left
        // slot and REFRESH the first right slot.
        if (showBackButton) {
            navigationView.initImageButton(NavigationSettingView.ButtonType.BACK, NavigationSettingView.ButtonLocation.LEFT);

            if (!Constants.isScanSettings()) {
                navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT1);
            } else {
                navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.RIGHT1);
                navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT2);
            }

            // 隐藏返回按钮
            navigationView.setButtonVisibility(NavigationSettingView.ButtonType.SETTING, View.VISIBLE);
            // BACK is hidden when this is the top-level activity and shown otherwise.
            navigationView.setButtonVisibility(
                NavigationSettingView.ButtonType.BACK,
                    isTopLevelActivity() ? View.GONE : View.VISIBLE
            );
        } else {
            navigationView.initImageButton(NavigationSettingView.ButtonType.SETTING, NavigationSettingView.ButtonLocation.LEFT);
            navigationView.initImageButton(NavigationSettingView.ButtonType.REFRESH, NavigationSettingView.ButtonLocation.RIGHT1);
        }

        // Whatever the layout, REFRESH is visible only when GlobInfo.isDebug() is true, and it
        // always gets the refresh icon and refreshClickListener.
        navigationView.setButtonVisibility(NavigationSettingView.ButtonType.REFRESH, GlobInfo.isDebug() ?
            View.VISIBLE : View.GONE);
        navigationView.setButtonImage(NavigationSettingView.ButtonType.REFRESH, R.drawable.s2i_ic_refresh);

        navigationView.setButtonListener(NavigationSettingView.ButtonType.REFRESH, refreshClickListener);
        navigationView.hideUseLessButton();
        // 幫助按鈕
        setupHelpButton();

        // 統一修改幫助按鈕顏色
        updateButtonColors();
    }

    @Override
    public OpenCVDetectParam createDetectParam() {
        // Starts from the parent's parameters and sets to 0 the same five flags that
        // S2iCloudScanMode.getDetectParam sets to 0.
        OpenCVDetectParam ret = super.createDetectParam();
        ret.double_pixel = 0;
        ret.image_color = 0;
        ret.validate_size_ratio = 0;
        ret.detect_rotate = 0;
        ret.detect_block = 0;
        return ret;
    }

    @Override
    public BaseScanMode.ScanModel getScanModel() {
        // Reports the custom scan state for this mode.
        return BaseScanMode.ScanModel.ENUM_SCAN_STATE_CUSTOM;
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();

        // Requires config to hold the name of a MaskType constant; with the empty default or any
        // other text, valueOf throws IllegalArgumentException.
        MaskType maskType =
            MaskType.valueOf(GlobInfo.getConfigValue(Constants.S2I_SCAN_CODE_MASK, ""));
        scanView = new MaskScanView(context);
        // The focus view receives the shape in its constructor, while the scan view gets it
        // through setMaskType below.
        focusView = new MaskView(context, maskType);

        ((MaskScanView) scanView).setMaskType(maskType);
        focusView.setDetectParam(detectParam);
        GlobInfo.maskDpi =
            maskType == MaskType.FLOWER
                || maskType == MaskType.STAR
                ? 1200
                : 2000;

        ((MaskScanView) scanView).setOnMaskSelectedListener(
            type -> applyMaskType(type));


        scanView.setScanTipViewVisible();

        // Kept in a field and re-run on every global layout pass while the scan view is attached,
        // so the bottom padding follows changes to the visible frame.
        layoutListener = () -> updateMaskPadding();
        // Registration follows attachment: each attach adds layoutListener to the current tree
        // observer and each detach removes it, so repeated attach cycles do not stack listeners.
        scanView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
    }

    /**
     * This and the three overrides below are empty, so this mode does nothing on sensor Y refresh,
     * before or after help is shown, or on DPI level changes.
     */
    @Override
    protected void refreshSensorY() {
    }

    @Override
    protected void onHelpShown(HelpModel helpModel) {
    }

    @Override
    protected void beforeHelpShow(HelpModel helpModel) {
    }

    @Override
    public void onDpiLevelChanged(int i) {
    }
}
