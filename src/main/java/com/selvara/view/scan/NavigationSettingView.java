/*
 * A bar of eleven image buttons (one left slot, ten right slots) inflated from a layout, where
 * callers bind each logical ButtonType to a physical ButtonLocation. initImageButton fills a
 * type-to-location map. Every styling, listener and visibility setter looks its type up in that
 * map and goes through getButton to reach the widget, and does nothing for a type that has no
 * binding. Callers bind types first and then call hideUseLessButton to collapse the unbound slots.
 * reset empties the map but does not restore any hidden button.
 */
package com.selvara.view.scan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.S2i.s2i.R;
import com.selvara.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导航和设置按钮
 */

public class NavigationSettingView extends RelativeLayout  {
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private ImageButton right2ImageButton;
    private ImageButton right3ImageButton;
    private ImageButton right4ImageButton;
    private ImageButton right5ImageButton;
    private ImageButton right6ImageButton;
    private ImageButton right7ImageButton;
    private ImageButton right8ImageButton;
    private ImageButton right9ImageButton;
    private ImageButton right10ImageButton;
    /**
     * Type-to-location bindings. Several types may point at one location, and then they all drive
     * the same button; binding a type again replaces its earlier location.
     */
    private Map<ButtonType, ButtonLocation> map = new HashMap<>();

    public NavigationSettingView(Context context) {
        this(context, null);
    }

    public NavigationSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NavigationSettingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }


    /**
     * Maps a location onto the widget that init found. A null location makes the switch throw
     * NullPointerException, which is what happens when map.get is passed for an unbound type. The
     * default branch falls back to the left button.
     */
    private ImageButton getButton(ButtonLocation location) {
        switch (location) {
            case LEFT:
                return leftImageButton;
            case RIGHT1:
                return rightImageButton;
            case RIGHT2:
                return right2ImageButton;
            case RIGHT3:
                return right3ImageButton;
            case RIGHT4:
                return right4ImageButton;
            case RIGHT5:
                return right5ImageButton;
            case RIGHT6:
                return right6ImageButton;
            case RIGHT7:
                return right7ImageButton;
            case RIGHT8:
                return right8ImageButton;
            case RIGHT9:
                return right9ImageButton;
            case RIGHT10:
                return right10ImageButton;
            default:
                return leftImageButton;
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_s2i_setting_buttons, this);

        // Adds 20 dp of top padding, converted to pixels, and leaves the other sides at zero.
        setPadding(0, DisplayUtil.dpToPx(getContext(), 20.0F), 0, 0);

        leftImageButton = findViewById(R.id.setting_button_left);
        rightImageButton = findViewById(R.id.setting_button_right);
        right2ImageButton = findViewById(R.id.setting_button_right2);
        right3ImageButton = findViewById(R.id.setting_button_right3);
        right4ImageButton = findViewById(R.id.setting_button_right4);
        right5ImageButton = findViewById(R.id.setting_button_right5);
        right6ImageButton = findViewById(R.id.setting_button_right6);
        right7ImageButton = findViewById(R.id.setting_button_right7);
        right8ImageButton = findViewById(R.id.setting_button_right8);
        right9ImageButton = findViewById(R.id.setting_button_right9);
        right10ImageButton = findViewById(R.id.setting_button_right10);
    }

    /**
     * Precondition: SETTING must already be bound through initImageButton; otherwise map.get
     * returns null and getButton throws.
     */
    public ImageButton getSettingButton() {
        return getButton(map.get(ButtonType.SETTING));
    }

    /**
     * Collects the button behind every bound location, then sets every other slot to GONE. Bound
     * buttons keep whatever visibility they had, and nothing here sets a button back to VISIBLE,
     * so a slot hidden by an earlier call stays hidden even if it is bound later. Example: with
     * BACK on LEFT and SETTING on RIGHT1, the nine buttons RIGHT2 to RIGHT10 become GONE.
     */
    public void hideUseLessButton() {

        List<ImageButton> list = new ArrayList<>();
        for (ButtonType buttonType : map.keySet()) {


            for (ButtonType type : ButtonType.values()) {
                if (type == buttonType) {
                    list.add(getButton(map.get(buttonType)));
                    break;
                }
            }


        }


        List<ImageButton> listAll = new ArrayList<>(Arrays.asList(
                leftImageButton,
                rightImageButton,
                right2ImageButton,
                right3ImageButton,
                right4ImageButton,
                right5ImageButton,
                right6ImageButton,
                right7ImageButton,
                right8ImageButton,
                right9ImageButton,
                right10ImageButton
        ));

        // removeAll drops every occurrence of each bound button, so two types sharing one location
        // still keep that single button.
        listAll.removeAll(list);

        for (ImageButton button : listAll) {
            button.setVisibility(GONE);
        }
    }


    /**
     * Records or replaces the location for a type and touches no widget. Setters called for the
     * type before this binding were ignored, because they found no entry in the map.
     */
    public void initImageButton(ButtonType type, ButtonLocation buttonLocation) {

        map.put(type, buttonLocation);
    }


    /**
     * 清空按钮位置映射
     */
    public void reset() {

        // Only the bindings are dropped; buttons keep their listeners, images, tints and
        // visibility. Every per-type setter is a no-op until types are bound again.
        map.clear();
    }

    public void setButtonColor(ButtonType type, @ColorInt int color) {
        if (map.containsKey(type)) {
            // A single-colour ColorStateList gives every state of the button the same tint.
            getButton(map.get(type)).setBackgroundTintList(ColorStateList.valueOf(color));
        }

    }

    public void setButtonImage(ButtonType type, @DrawableRes int srcId) {
        if (map.containsKey(type)) {
            // The drawable is set as the button's background, not as its ImageButton source.
            getButton(map.get(type)).setBackgroundResource(srcId);
        }
    }

    public void setButtonListener(ButtonType type, View.OnClickListener listener) {
        if (map.containsKey(type)) {
            getButton(map.get(type)).setOnClickListener(listener);
        }
    }

    public void setButtonVisibility(ButtonType type, int visibility) {
        if (map.containsKey(type)) {
            getButton(map.get(type)).setVisibility(visibility);
        }
    }


    /**
     * Logical roles a button can be bound to. The order of the constants has no effect here,
     * because buttons are chosen only through the bindings.
     */
    public enum ButtonType {
        /**
         * 返回按钮
         */
        BACK,
        /**
         * 声音静音按钮
         */
        SOUND,
        /**
         * 分辨率按钮
         */
        DPI,
        /**
         * 设置按钮
         */
        SETTING,
        /**
         * 闪光灯按钮
         */
        FLASH,
        /**
         * 帮助按钮
         */
        HELP,

        /**
         * 刷新按钮
         */
        REFRESH,

        /**
         * 切换功能
         */
        CAMERA,
        /**
         * 对焦模式
         */
        FOCUS_MODE,
        /**
         * 拍照按钮
         */
        TAKE_PIC,
        /**
         * 分辩率
         */
        RESOLUTION
    }

    /**
     * Physical slots, one per ImageButton field; getButton maps each constant to its field.
     */
    public enum ButtonLocation {
        LEFT,
        RIGHT1,
        RIGHT2,
        RIGHT3,
        RIGHT4,
        RIGHT5,
        RIGHT6,
        RIGHT7,
        RIGHT8,
        RIGHT9,
        RIGHT10
    }
}
