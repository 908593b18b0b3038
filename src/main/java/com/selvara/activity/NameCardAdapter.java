/*
 * Shows a name card as a RecyclerView list with two row kinds. Position 0 is a header row with an
 * avatar, a name and an English name. Every later position is a detail row with a title, a detail
 * text and an optional image button. The first NameCardData in the list must carry the header
 * fields. Button clicks go to the listener that was set, together with the row's position.
 */
package com.selvara.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.selvara.adapterData.NameCardData;

import java.util.List;

public class NameCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the clicked button view and the adapter position of its row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private List<NameCardData> cards;

    private Context context;

    /**
     * Stays null until setOnItemClickListener is called; onItemButtonClick calls it without a
     * check, so it must be set before any row with a button can be clicked.
     */
    private OnItemClickListener itemClickListener;

    public NameCardAdapter(Context context, List<NameCardData> cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeadViewHolder(LayoutInflater.from(context).inflate(R.layout.item_s2i_name_card_head, parent, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_s2i_name_card, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }
        else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Uses the holder's current adapter position instead of pos; the button lambda below
        // captures this value.
        int position = holder.getAdapterPosition();
        // 1.获取数据
        NameCardData data = cards.get(position);
        if (position == 0) {
            HeadViewHolder holderHead = (HeadViewHolder) holder;
            // setImageURI on the SimpleDraweeView loads the avatar from the given URL string.
            holderHead.avatarView.setImageURI(data.getHeadImageUrl());
            holderHead.nameView.setText(data.getName());
            holderHead.englishNameView.setText(data.getEnglishName());
        } else {
            ItemViewHolder holderItem = (ItemViewHolder) holder;
            holderItem.titleView.setText(data.getTitle());
            holderItem.detailView.setText(data.getDetail());
            // A button image of 0 means the row has no button; any other value is used as a
            // drawable resource id. Visibility is set in both branches, so a recycled holder never
            // keeps a previous row's state.
            if (data.getButtonImage() == 0) {
                holderItem.buttonView.setVisibility(View.GONE);
            } else {
                holderItem.buttonView.setVisibility(View.VISIBLE);
                holderItem.buttonView.setImageResource(data.getButtonImage());
                holderItem.buttonView.setOnClickListener((View v) -> {
                    onItemButtonClick(position, v);
                });
            }
        }
    }

    private void onItemButtonClick(int position, View v) {
        itemClickListener.onItemClick(v, position);
    }

    @Override
    public int getItemCount() {
        // 2.获取数据总量
        if (cards != null) {
            return cards.size();
        }
        return 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }


    /**
     * Holds the detail row's title, detail and button views, found once when the holder is
     * created.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView detailView;
        ImageButton buttonView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_card_title);
            detailView = itemView.findViewById(R.id.tv_card_detail);
            buttonView = itemView.findViewById(R.id.iv_card_button);
        }
    }

    /**
     * Holds the header row's avatar and name views, found once when the holder is created.
     */
    static class HeadViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatarView;
        TextView nameView;
        TextView englishNameView;

        HeadViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_card_avatar);
            nameView = itemView.findViewById(R.id.tv_card_name);
            englishNameView = itemView.findViewById(R.id.tv_card_english_name);
        }
    }
}
