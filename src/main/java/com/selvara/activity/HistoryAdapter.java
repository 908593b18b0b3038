/*
 * Binds scan history entries to list rows, one row per S2iShowHistoryDto in the list given at
 * construction. getView reuses inflated rows through a HistoryViewHolder stored in the view tag.
 * On each bind it fills the thumbnail, date, result text and a pass or fail badge, then rebinds
 * the row's checkbox. Checkbox state lives in a map keyed by row position, not in the views, so
 * recycled rows show the correct value.
 */
package com.selvara.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.main.S2iClientManager;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Holds one slot per position, sized from the list length at construction; each getView
     * overwrites the slot for its own row.
     */
    private Bitmap[] thumbnails = null;
    private List<S2iShowHistoryDto> histories;
    private Context context;
    /**
     * Maps each row position to its checkbox state; getView unboxes these values, so every bound
     * position needs an entry.
     */
    private Map<Integer, Boolean> checkedStates = null;

    public HistoryAdapter(Context context, List<S2iShowHistoryDto> histories) {
        // If histories is null, the exception from histories.size() is caught and printed, and
        // thumbnails, context and the check states are never filled in.
        try {
            inflater = LayoutInflater.from(context);
            checkedStates = new HashMap<Integer, Boolean>();
            this.histories = histories;
            this.thumbnails = new Bitmap[histories.size()];
            this.context = context;
            initCheckStates();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public List<S2iShowHistoryDto> getHistories() {
        return histories;
    }

    /**
     * Marks every position from 0 to size minus 1 as unchecked; getView relies on this because a
     * missing key would unbox null in setChecked.
     */
    void initCheckStates() {
        for (int i = 0; i < histories.size(); i++)
            checkedStates.put(i, false);
    }

    public int getCount() {
        return histories.size();
    }

    /**
     * getItem and getItemId return fixed values; callers read entries through getHistory or
     * getHistories instead.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HistoryViewHolder holder = null;
        if (view == null) {
            holder = new HistoryViewHolder();

            // get layout from s2i_vlist.xml
            view = this.inflater.inflate(R.layout.s2i_vlist, new LinearLayout(this.context));

            // thumbnail image
            holder.thumbnailView = view.findViewById(R.id.img);

            // date title
            holder.titleView = view.findViewById(R.id.title);

            // result info
            holder.infoView = view.findViewById(R.id.info);
            holder.signView = view.findViewById(R.id.iv_sign);
            holder.checkBox = view.findViewById(R.id.cb_deletehistory);
            holder.groupView = view.findViewById(R.id.tv_history_epic_group);
            view.setTag(holder);
        } else {
            holder = (HistoryViewHolder) view.getTag();
        }

        // load thumbnail
        thumbnails[i] = GlobInfo.getImageThumbnail(histories.get(i).getPath(), 100, 100);
        if (thumbnails[i] != null)
            holder.thumbnailView.setImageBitmap(thumbnails[i]);
        else
            holder.thumbnailView.setImageDrawable(null);

        // Result code 2 counts as a pass, showing the brand owner, a badge in the theme color and
        // the epic group; any other code shows the error color, the fail icon, fixed failure text
        // and hides the group.
        if (histories.get(i).getResultCode() == 2) {
            holder.infoView.setText(histories.get(i).getBrandOwnerName());
            holder.signView.setBackgroundResource(R.drawable.s2i_shape_dialog_color);
            // The cast assumes that s2i_shape_dialog_color inflates to a GradientDrawable, which
            // is why the background resource is set first in both branches.
            GradientDrawable mGroupDrawable = (GradientDrawable) holder.signView.getBackground();
            String color = GlobInfo.getThemeColor(S2iClientManager.ThisApplication);
            // Color.parseColor throws IllegalArgumentException if the theme color string is not a
            // color it can parse.
            mGroupDrawable.setColor(Color.parseColor(color));
            holder.signView.setText(context.getString(R.string.s2i_icon_history_pass));
            holder.groupView.setText(histories.get(i).getEpicGroup());
            holder.groupView.setVisibility(View.VISIBLE);
        } else {
            holder.signView.setBackgroundResource(R.drawable.s2i_shape_dialog_color);
            GradientDrawable mGroupDrawable = (GradientDrawable) holder.signView.getBackground();
            mGroupDrawable.setColor(context.getResources().getColor(R.color.historyErrorBg));
            holder.signView.setText(context.getString(R.string.s2i_icon_history_fail));
            holder.infoView.setText("验证失败");
            holder.groupView.setVisibility(View.GONE);
        }
        holder.titleView.setText(histories.get(i).getDate());

        // set check mark based on whether item selected
        holder.checkBox.setOnCheckedChangeListener(null);
        // The old listener was removed first, so the setChecked below does not fire a recycled
        // row's listener and write this value into its previous position; the new lambda captures
        // the current position i.
        holder.checkBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> onCheckChanged(i, compoundButton, b));
        holder.checkBox.setChecked(checkedStates.get(i));
        return view;
    }

    public S2iShowHistoryDto getHistory(int i) {
        return histories.get(i);
    }

    /**
     * Stores the new checked value for position i; compoundButton is not used.
     */
    private void onCheckChanged(int i, CompoundButton compoundButton, boolean b) {
        if (b) {
            RLog.i("HISTORY", "CHECKBOX....add");
            checkedStates.put(i, true);
            return;
        }
        RLog.i("HISTORY", "CHECKBOX....REMOVE");
        checkedStates.put(i, false);
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById calls.
     */
    public static class HistoryViewHolder {

        ImageView thumbnailView;
        TextView titleView;
        TextView groupView;
        TextView infoView;
        TextView signView;
        CheckBox checkBox;
    }
}
