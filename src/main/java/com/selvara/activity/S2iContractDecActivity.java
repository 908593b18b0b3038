/*
 * Shows a decoded contract document as a vertical list of trace items with colored dividers, plus
 * a button that opens the document as a PDF. initState reads the DocumentDetail extra "pdfDetail".
 * initViews sets the layout, runs the base setup and builds the items. It then attaches the
 * divider decoration and adapter, and only after that fills ids_colors from the item types; the
 * decoration reads that list when it draws. buildItems adds the trace image, epic info, document
 * info (only when a detail is present), user info and auth info, in that order, to the shared
 * items list.
 */
package com.selvara.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemInfoData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.okhttp.android.base.model.DocumentDetail;
import com.selvara.okhttp.android.base.model.DocumentRole;
import com.selvara.util.DateUtil;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import app.trace.adapter.TraceItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class S2iContractDecActivity extends S2iDecodeBaseActivity {

    /**
     * Kept so onClick can tell this button apart from views the base class handles.
     */
    private Button btnTrace;

    private DocumentDetail documentDetail;
    /**
     * Holds one color per item, at the same index as items. The switch adds a color only for types
     * 5, 6 and 7, so positions line up only while every item has one of those types.
     */
    private List<Integer> ids_colors;
    private final ArrayList<MultiItemEntity> items = new ArrayList<>();

    /**
     * Rebuilds the list from scratch on each call; if items is empty it returns first, leaving
     * ids_colors null, and createDividerPaint then paints transparent.
     */
    private void initTypeAndColors() {
        if (items == null || items.size() == 0) {
            return;
        }

        ids_colors = new ArrayList<>();

        for (MultiItemEntity item : items) {
            int type = item.getItemType();
            // Example: items of types [5, 7, 6] give [WHITE, color_f8f8f8, color_f8f8f8].
            switch (type) {
                case 6:
                case 7:
                    ids_colors.add(getResources().getColor(R.color.color_f8f8f8));
                    break;
                case 5:
                    ids_colors.add(Color.WHITE);
                    break;
            }
        }
    }

    /**
     * Called only when documentDetail is non-null. It adds a title, then name, readable-code,
     * remark and creation-time rows, dropping empty ones except the remark.
     */
    private ArrayList<MultiItemEntity> buildDocumentInfoItems() {
        ArrayList<MultiItemEntity> infoItems = new ArrayList<>();
        TraceItemTitleData itemTitle = new TraceItemTitleData();
        String title = getString(R.string.s2i_contract_title_info);
        itemTitle.setTitle(title);
        itemTitle.setDrawableId(R.drawable.s2i_ic_decode_wdpj);
        infoItems.add(itemTitle);

        String documentName = documentDetail.getFileName();
        if (!TextUtils.isEmpty(documentName)) {
            // 去掉文件名前36位的前缀
            int documentUriIdLength = 36;
            // Only a name longer than 36 characters gets a row; e.g. a 40-character name shows its
            // last 4 characters, and a name of 36 or fewer adds nothing.
            int userInputFileNamePos = documentUriIdLength;
            if (documentName.length() > userInputFileNamePos) {
                TraceItemInfoData itemDocName = new TraceItemInfoData();
                itemDocName.setKey(getString(R.string.s2i_document_name));
                documentName = documentDetail.getFileName().substring(userInputFileNamePos);
                itemDocName.setValue(documentName);
                infoItems.add(itemDocName);
            }
        }

        String readableCode = documentDetail.getEncodeText();
        if (!TextUtils.isEmpty(readableCode)) {
            // 可识别码
            TraceItemInfoData itemEncodeResult = new TraceItemInfoData();
            itemEncodeResult.setKey(getString(R.string.s2i_data_in_code));
            itemEncodeResult.setValue(readableCode);
            infoItems.add(itemEncodeResult);
        }

        String note = documentDetail.getDescription();
        // 备注
        TraceItemInfoData itemNote = new TraceItemInfoData();
        itemNote.setKey(getString(R.string.s2i_remarks_with_whitespace));
        // An empty remark shows the placeholder "无" rather than being dropped, so this row is
        // always present.
        if (TextUtils.isEmpty(note)) {
            note = "无";
        }
        itemNote.setValue(note);
        infoItems.add(itemNote);

        // 创建时间
        String createTime = DateUtil.formatDate(documentDetail.getCreateTime());
        // The creation-time row appears only when DateUtil returns non-empty text.
        if (!TextUtils.isEmpty(createTime)) {
            TraceItemInfoData itemCreateTime = new TraceItemInfoData();
            itemCreateTime.setKey(getString(R.string.s2i_creation_time));
            itemCreateTime.setValue(createTime);
            infoItems.add(itemCreateTime);
        }

        // The list always holds the title and remark rows, so index is never negative; the last
        // row gets bottom padding when it is an info row.
        int index = infoItems.size() - 1;
        MultiItemEntity item = infoItems.get(index);

        if (item instanceof TraceItemInfoData) {
            ((TraceItemInfoData) item).setAddBottomPadding(true);
        }

        return infoItems;
    }

    /**
     * The theme color becomes the button's background tint, and clicks go to this activity's
     * onClick.
     */
    private void initEViewFilesButton() {
        btnTrace = findViewById(R.id.btn_dec_trace_more);
        btnTrace.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(this))));
        btnTrace.setText(R.string.s2i_view_e_file);
        btnTrace.setVisibility(View.VISIBLE);
        btnTrace.setOnClickListener(this);
    }

    /**
     * Without a document detail, falls back to the raw nanogrid data from decodeResponse as one
     * description row. With a detail, it adds company name and email rows when they are present.
     * The title always comes first, so the list is never empty.
     */
    private ArrayList<MultiItemEntity> buildUserInfoItems() {
        ArrayList<MultiItemEntity> userInfoItems = new ArrayList<>();
        // 用户信息
        TraceItemTitleData itemTitle = new TraceItemTitleData();
        String title = getString(R.string.s2i_contract_user_info);
        itemTitle.setTitle(title);
        itemTitle.setDrawableId(R.drawable.s2i_ic_decode_yh);
        userInfoItems.add(itemTitle);

        if (documentDetail == null) {
            if (decodeResponse != null && decodeResponse.getNanogrid() != null) {
                TraceItemDescriptionData itemDescriptionData = new TraceItemDescriptionData();
                itemDescriptionData.setContent(decodeResponse.getNanogrid().getData());
                userInfoItems.add(itemDescriptionData);
            }

        } else {
            DocumentRole role = documentDetail.getUser();
            if (role != null) {
                // 公司名称
                String companyName = role.getCompanyName();
                if (!TextUtils.isEmpty(companyName)) {
                    TraceItemInfoData itemCompanyName = new TraceItemInfoData();
                    itemCompanyName.setKey(getString(R.string.s2i_company_name));
                    itemCompanyName.setValue(companyName);
                    userInfoItems.add(itemCompanyName);
                }
                // 邮箱
                String email = role.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    TraceItemInfoData itemEMail = new TraceItemInfoData();
                    itemEMail.setKey(getString(R.string.s2i_emai_with_whitespace));
                    itemEMail.setValue(email);
                    userInfoItems.add(itemEMail);
                }
            }
        }

        int index = userInfoItems.size() - 1;
        MultiItemEntity item = userInfoItems.get(index);
        // Only an info row gets the padding; a description row or a lone title is left unchanged.
        if (item instanceof TraceItemInfoData) {
            ((TraceItemInfoData) item).setAddBottomPadding(true);
        }

        return userInfoItems;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_s2i_dec_trace);
        // The lookup needs the layout set on the line above; voiceImageView is an inherited field.
        voiceImageView = findViewById(R.id.base_dec_img_voice);
        super.initViews();

        RecyclerView rvTraceRecords = findViewById(R.id.rv_dec_trace);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvTraceRecords.setLayoutManager(layoutManager);

        // Fills items before the adapter below is created over the same list.
        buildItems();

        rvTraceRecords.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .paintProvider(this::createDividerPaint)
                .marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {

                    // Rows colored color_f8f8f8 get a 15 dp inset on both sides, and all others
                    // run edge to edge; e.g. a grey row at position 2 returns dpToPx(15) for left
                    // and right.
                    private int marginForPosition(int position) {
                        int color = ids_colors.get(position);
                        if (color != getResources().getColor(R.color.color_f8f8f8)) {
                            return 0;
                        } else {
                            return DisplayUtil.dpToPx(S2iContractDecActivity.this, 15.0F);
                        }
                    }

                    @Override
                    public int dividerLeftMargin(int position, RecyclerView parent) {
                        return marginForPosition(position);
                    }

                    @Override
                    public int dividerRightMargin(int position, RecyclerView parent) {
                        return marginForPosition(position);
                    }

                })
                .build());

        // The adapter shares the items list, so later changes show once it is notified.
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> adapter = new TraceItemAdapter(this, items);
        rvTraceRecords.setAdapter(adapter);
        // ids_colors is filled after the decoration and adapter are attached but before the next
        // draw reads it; notifyDataSetChanged asks for a fresh layout.
        initTypeAndColors();
        adapter.notifyDataSetChanged();

        initEViewFilesButton();
    }

    /**
     * The image, epic and auth builders can return null, and those results are skipped; document
     * info depends on documentDetail, and user info is always added.
     */
    protected void buildItems() {
        // 追溯码
        TraceItemImageData itemTraceNum = buildImageData(true);
        if (itemTraceNum != null) {
            items.add(itemTraceNum);
        }

        ArrayList<MultiItemEntity> epicItems = buildEpicInfoItems();
        if (epicItems != null) {
            items.addAll(epicItems);
        }

        if (documentDetail != null) {
            ArrayList<MultiItemEntity> docItems = buildDocumentInfoItems();
            items.addAll(docItems);
        }

        ArrayList<MultiItemEntity> userItems = buildUserInfoItems();
        items.addAll(userItems);

        ArrayList<MultiItemEntity> authItems = buildAuthInfoItems();
        if (authItems != null) {
            items.addAll(authItems);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnTrace) {
            if (documentDetail != null) {
                // The download address is the doc server plus "/documents/download/" and the id,
                // e.g. id 42 gives "<docServer>/documents/download/42". It is passed as "pdfLink";
                // without a detail the tap does nothing.
                String webUrl = NetUtil.getDocServer() + "/documents/download/" + documentDetail.getId();
                startActivity(new Intent(this, S2iPDFPreviewActivity.class)
                        .putExtra("pdfLink", webUrl));
            }
        } else {
            // Every other view is left to the base class.
            super.onClick(v);
        }
    }


    @Override
    protected void initState() {
        super.initState();
        // A missing extra leaves documentDetail null, which drops the document section and
        // switches user info to the decode fallback.
        documentDetail = (DocumentDetail) getIntent().getSerializableExtra("pdfDetail");
    }

    /**
     * Each divider is drawn as a 15 dp stroke in its row's color, and stays transparent until
     * ids_colors is built.
     */
    private Paint createDividerPaint(int position, RecyclerView parent) {
        Paint colorPaint = new Paint();
        colorPaint.setAntiAlias(true);
        colorPaint.setStrokeWidth(DisplayUtil.dpToPx(this, 15.0F));

        if (ids_colors == null) {
            colorPaint.setColor(Color.TRANSPARENT);
        } else {
            int color = ids_colors.get(position);
            colorPaint.setColor(color);
        }

        return colorPaint;
    }

    @Override
    protected TraceItemImageData buildImageItem(String urlString, int drawableID) {
        return super.buildImageItem(urlString, R.drawable.s2i_seg_verified_pdf);
    }

}
