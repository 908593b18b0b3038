/*
 * Builds a rounded red card in code: a close mark at the top right, a title, and a round open
 * button below it. Taps on the close mark and on the open button are passed to the one listener
 * set with setListener, and with no listener set they do nothing.
 */
package com.selvara.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.DisplayUtil;

/**
 * A red packet card with a close mark and an open button; taps go to the listener.
 */
public class RedPacketView extends LinearLayout {
    /**
     * Receives the card's two taps; there is one listener at a time, and each setListener call
     * replaces the last.
     */
    public interface OnChildClickListener {
        void onClose();

        void onOpenPacket();
    }

    private OnChildClickListener listener;

    public RedPacketView(Context context) {
        this(context, null);
    }

    public RedPacketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The 16 dp padding also sets the card's corner radius and the open button's top margin;
        // the top padding is half of it, since the close mark sits there.
        int padding = DisplayUtil.dpToPx(context, 16);
        setPadding(padding, padding / 2, padding, padding);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xffd64541);
        card.setCornerRadius(padding);
        setBackground(card);

        TextView close = new TextView(context);
        close.setText("\u00d7");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Gravity END inside this vertical LinearLayout pushes the close mark to the right edge
        // while the other children stay centred.
        closeParams.gravity = Gravity.END;
        addView(close, closeParams);
        // The listener field is read at tap time, so a listener set after construction still gets
        // the taps.
        close.setOnClickListener(v -> {
            if (listener != null) listener.onClose();
        });

        TextView title = new TextView(context);
        title.setText(R.string.s2i_red_packet_title);
        title.setTextColor(0xffffe08a);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(title);

        TextView open = new TextView(context);
        open.setText(R.string.s2i_red_packet_open);
        open.setTextColor(0xffd64541);
        open.setGravity(Gravity.CENTER);
        GradientDrawable button = new GradientDrawable();
        button.setShape(GradientDrawable.OVAL);
        button.setColor(0xffffc94d);
        open.setBackground(button);
        // Width and height are both 72 dp, so the OVAL background draws as a circle.
        int size = DisplayUtil.dpToPx(context, 72);
        LayoutParams openParams = new LayoutParams(size, size);
        openParams.topMargin = padding;
        addView(open, openParams);
        open.setOnClickListener(v -> {
            if (listener != null) listener.onOpenPacket();
        });
    }

    public void setListener(OnChildClickListener listener) {
        this.listener = listener;
    }
}
