/*
 * Shows the decode result for an identity code as one vertical list: the decoded image, the code's
 * trace info, an identity section with the raw decoded text, and the authentication info. Each
 * part is added only when its builder returns something. initViews builds the items, then gives
 * each one a divider colour in resolveColors; the divider paint and margin providers read that
 * colour list by position when the list is drawn. The system image path is set to the decoded
 * product's marketing URL.
 */
package com.selvara.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.trace.adapter.TraceItemAdapter;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class S2iNewDecIdentityCardActivity extends S2iDecodeBaseActivity {

    /**
     * One divider colour per item, filled by resolveColors. It stays null until then, and the
     * paint provider treats null as a transparent divider.
     */
    private List<Integer> colors;
    /**
     * Filled once by loadItems and handed to the adapter as its data.
     */
    private final ArrayList<MultiItemEntity> items = new ArrayList<>();

    /**
     * Maps item type to divider colour: type 5 gives white, and types 6 and 7 give the light grey
     * color_f8f8f8. Other types add no entry. The providers look colours up by adapter position,
     * so they rely on every item being one of these types.
     */
    private void resolveColors() {
        if (items == null || items.size() == 0) {
            return;
        }

        colors = new ArrayList<>();
        Color.parseColor(GlobInfo.getThemeColor(this));
        for (MultiItemEntity item : items) {
            switch (item.getItemType()) {
                case 5:
                    colors.add(Color.WHITE);
                    break;
                case 6:
                case 7:
                    colors.add(getResources().getColor(R.color.color_f8f8f8));
                    break;
            }
        }
    }

    /**
     * Returns null when the decode response or its nanogrid is missing. Otherwise it returns a
     * title row followed by a row holding the nanogrid's data string as is.
     */
    private ArrayList<MultiItemEntity> buildIdentityItems() {
        if (decodeResponse == null || decodeResponse.getNanogrid() == null) {
            return null;
        }
        ArrayList<MultiItemEntity> tmps = new ArrayList<>();
        TraceItemTitleData title = new TraceItemTitleData();
        title.setTitle(getString(R.string.s2i_identity_information));
        title.setDrawableId(R.drawable.s2i_ic_decode_zj);
        tmps.add(title);

        TraceItemDescriptionData description = new TraceItemDescriptionData();
        description.setContent(decodeResponse.getNanogrid().getData());
        tmps.add(description);
        return tmps;
    }

    /**
     * The order here is the on-screen order: image, trace info, identity, authentication. A
     * builder that returns null leaves its part out.
     */
    private void loadItems() {
        // 图片
        TraceItemImageData imageData = buildImageData(true);
        if (imageData != null) {
            items.add(imageData);
        }

        // 溯源码信息
        ArrayList<MultiItemEntity> epic_items = buildEpicInfoItems();
        if (epic_items != null) {
            items.addAll(epic_items);
        }

        // 身份信息
        ArrayList<MultiItemEntity> id_items = buildIdentityItems();
        if (id_items != null) {
            items.addAll(id_items);
        }


        // 认证信息
        ArrayList<MultiItemEntity> auth_items = buildAuthInfoItems();
        if (auth_items != null) {
            items.addAll(auth_items);
        }
    }

    @Override
    protected void initViews() {
        // The layout and the voice image view are set before super.initViews, so the parent's
        // setup finds them.
        setContentView(R.layout.activity_s2i_dec_trace);
        voiceImageView = findViewById(R.id.base_dec_img_voice);
        super.initViews();

        RecyclerView rvDecTrace = findViewById(R.id.rv_dec_trace);
        rvDecTrace.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        loadItems();
        // The providers run when dividers are drawn, not now, so resolveColors can still fill the
        // colours afterwards.
        rvDecTrace.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .paintProvider((position, recyclerView) -> createDividerPaint(position, recyclerView))
                .marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {
                    private int createMargin(int position) {
                        int color = colors.get(position);
                        // Grey dividers are inset 15 dp on both sides; white ones span the full
                        // width.
                        if (color == getResources().getColor(R.color.color_f8f8f8)) {
                            return DisplayUtil.dpToPx(S2iNewDecIdentityCardActivity.this, 15.0F);
                        }
                        return 0;
                    }

                    @Override
                    public int dividerLeftMargin(int position, RecyclerView recyclerView) {
                        return createMargin(position);
                    }
                    @Override
                    public int dividerRightMargin(int position, RecyclerView recyclerView) {
                        return createMargin(position);
                    }
                })
                .build());

        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> adapter = new TraceItemAdapter(this, items);
        rvDecTrace.setAdapter(adapter);

        // Runs after the adapter is set; the notify below then redraws with the colours in place.
        resolveColors();

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadSystemImage(boolean isNewVer) {
        // systemImagePath is overwritten only when the whole chain down to the product exists;
        // otherwise it keeps its earlier value.
        if (decodeResponse != null
                && decodeResponse.getNanogrid() != null
                && decodeResponse.getNanogrid().getNanogridProduct() != null) {
            systemImagePath = decodeResponse.getNanogrid().getNanogridProduct().getMarketingUrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each divider is a 15 dp stroke in the colour for its position, or colour 0, fully
     * transparent, before resolveColors has run.
     */
    private Paint createDividerPaint(int position, RecyclerView parent) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float strokeWidth = DisplayUtil.dpToPx(this, 15.0F);
        paint.setStrokeWidth(strokeWidth);
        if (colors == null) {
            paint.setColor(0);
        }
        else {
            paint.setColor(colors.get(position));
        }
        return paint;
    }

    @Override
    protected TraceItemImageData buildImageItem(String path, int index) {
        TraceItemImageData imageData = new TraceItemImageData();
        ArrayList<String> paths = new ArrayList<>();
        if (!TextUtils.isEmpty(path)) {
            paths.add(path);
        }
        imageData.setImages(paths);
        return imageData;
    }
}
