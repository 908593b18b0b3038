/*
 * Shows blockchain certification details for a trace item. A header carries the certifying
 * company, a themed backdrop and a fixed five-star rating, and below it is one row for each
 * non-empty field of a sticky TraceItemBlockChainData event. getData takes the event and fills
 * identifyCompany and blockChainItems. onCreate relies on this happening during EventBus
 * registration, before the header text is set and the list is handed to the adapter. onDestroy
 * drops the sticky event only when the screen is finishing.
 */
package com.selvara.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.trace.adapter.BlockChainAdapter;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selvara.adapterData.S2iBlockChainData;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.util.GlobInfo;
import com.selvara.view.S2iCustomRatingBar;
import com.valvalix.xlhratingbar.XLHRatingBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iTraceBlockChainActivity extends AbsBaseActivity {

    /**
     * Rows shown by the adapter, filled by getData in a fixed order: transaction hash, data hash,
     * data info, reside, create time.
     */
    private final List<S2iBlockChainData> blockChainItems = new ArrayList<>();
    private String identifyCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus eventBus = EventBus.getDefault();
        // Registering first matters: EventBus hands a stored sticky event to getData inside
        // register() (main thread, MAIN mode), so identifyCompany and blockChainItems are ready
        // before they are read below.
        eventBus.register(this);
        setContentView(R.layout.activity_s2i_trace_blockchain);
        // The title comes from the "block_data" extra of the launching intent.
        setCustomTitle(getIntent().getStringExtra("block_data"));
        enableBackBtn();
        RecyclerView blockView = (RecyclerView) findViewById(R.id.rv_trace_blocktrain);
        blockView.setLayoutManager(new LinearLayoutManager(this));
        BaseQuickAdapter<S2iBlockChainData, BaseViewHolder> adapter = new BlockChainAdapter(blockChainItems);
        View headerView = getLayoutInflater().inflate(R.layout.s2i_item_trace_blockchain_header, new ConstraintLayout(this), false);
        TextView tvBlockchainTitle = headerView.findViewById(R.id.tv_blockchain_title);

        tvBlockchainTitle.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        // Falls back to the default certification label when no event arrived or the event had no
        // company.
        if (TextUtils.isEmpty(identifyCompany)) {
            identifyCompany = getString(R.string.s2i_resule_block_cretification);
        }
        tvBlockchainTitle.setText(identifyCompany);
        Drawable background = ContextCompat.getDrawable(this, R.drawable.s2i_shape_blockchain_corner_background);
        if (background != null) {
            // mutate() gives this copy its own state, so the alpha and tint do not alter the same
            // drawable used elsewhere. Alpha 25 out of 255 is about 10% opacity, which gives a
            // faint theme-coloured backdrop.
            Drawable wrap = DrawableCompat.wrap(background).mutate();
            wrap.setAlpha(25);
            wrap.setTint(Color.parseColor(GlobInfo.getThemeColor(this)));
            headerView.findViewById(R.id.v_rate_bg).setBackground(wrap);
        }
        XLHRatingBar mCustomRatingBar = headerView.findViewById(R.id.ratingBar);
        // Star count and rating are both fixed at 5 and input is disabled, so the bar always shows
        // five full stars.
        mCustomRatingBar.setRatingViewClassName(S2iCustomRatingBar.class.getName());
        mCustomRatingBar.setNumStars(5);
        mCustomRatingBar.setRating(5);
        mCustomRatingBar.setEnabled(false);
        adapter.addHeaderView(headerView);
        blockView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus eventBus = EventBus.getDefault();
        // Removing the sticky event when the screen is left for good stops a later open of this
        // screen from showing the same data again; a recreated screen (rotation) shows it again.
        TraceItemBlockChainData stickyEvent = eventBus.getStickyEvent(TraceItemBlockChainData.class);
        if (stickyEvent != null && isFinishing()) {
            eventBus.removeStickyEvent(stickyEvent);
        }
        // Unregistered last, after the sticky event has been looked up.
        eventBus.unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getData(TraceItemBlockChainData itemBlockChainData) {
        if (itemBlockChainData != null) {
            identifyCompany = itemBlockChainData.getIdentifyCompany();
            // Each field adds a row only when it has text, so an event whose fields are all empty
            // leaves only the header.
            if (!TextUtils.isEmpty(itemBlockChainData.getTxHash())) {
                S2iBlockChainData blockChainItemOne = new S2iBlockChainData();
                blockChainItemOne.setTitle(getString(R.string.s2i_resule_block_deal_hash));
                blockChainItemOne.setContent(itemBlockChainData.getTxHash());
                blockChainItems.add(blockChainItemOne);
            }
            if (!TextUtils.isEmpty(itemBlockChainData.getDataHash())) {
                S2iBlockChainData blockChainItemTwo = new S2iBlockChainData();
                blockChainItemTwo.setTitle(getString(R.string.s2i_resule_block_data_hash));
                blockChainItemTwo.setContent(itemBlockChainData.getDataHash());
                blockChainItems.add(blockChainItemTwo);
            }
            if (!TextUtils.isEmpty(itemBlockChainData.getDataInfo())) {
                S2iBlockChainData blockChainItemTwo = new S2iBlockChainData();
                blockChainItemTwo.setTitle(getString(R.string.s2i_resule_block_info_hash));
                blockChainItemTwo.setContent(itemBlockChainData.getDataInfo());
                blockChainItems.add(blockChainItemTwo);
            }
            if (!TextUtils.isEmpty(itemBlockChainData.getReside())) {
                S2iBlockChainData blockChainItemThree = new S2iBlockChainData();
                blockChainItemThree.setTitle(getString(R.string.s2i_resule_block_owner_blockchain));
                blockChainItemThree.setContent(itemBlockChainData.getReside());
                blockChainItems.add(blockChainItemThree);
            }
            if (itemBlockChainData.getCreateTime() != null) {
                S2iBlockChainData blockChainItemFour = new S2iBlockChainData();
                blockChainItemFour.setTitle(getString(R.string.s2i_resule_block_ceate_time));
                String createTimeStr = itemBlockChainData.getCreateTime().toString();
                // Drops everything from the last '.' onward, so text ending in "12:30:45.0"
                // becomes "12:30:45". The text must contain a '.': otherwise lastIndexOf returns
                // -1 and substring(0, -1) throws.
                blockChainItemFour.setContent(createTimeStr.substring(0, createTimeStr.lastIndexOf('.')));
                blockChainItems.add(blockChainItemFour);
            }
        }
    }
}
