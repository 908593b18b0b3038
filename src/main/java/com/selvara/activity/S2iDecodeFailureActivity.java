/*
 * Shows the result screen for an unsuccessful decode as a list of mixed item types with colored
 * dividers, plus feedback and retry buttons. initViews builds the list, its divider decoration and
 * the buttons. onCreate then fills traceDataBeans with an image item, system info items and a
 * failure item, builds one divider color per item, and refreshes the adapter. The divider paint
 * and margins look up colorList by adapter position, so they rely on colorList lining up with the
 * item list.
 */
package com.selvara.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.trace.adapter.TraceItemAdapter;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.adapterData.trace.TraceItemFailureData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class S2iDecodeFailureActivity extends S2iDecodeBaseActivity {
    private final ArrayList<MultiItemEntity> traceDataBeans = new ArrayList<>();   // 需要显示的结果集的数据集合
    private TraceItemAdapter traceItemAdapter; // 追溯
    private Button feedbackbtn;  // 反馈页面入口
    private Button restartdecodebtn;
    private List<Integer> colorList;  // 每个 item 的分割线颜色

    // 填充 Item 的颜色
    private void initDividerFactory() {
        // With no items, colorList stays null.
        if (traceDataBeans == null || traceDataBeans.size() == 0) {
            return;
        }
        colorList = new ArrayList<>();
        for (MultiItemEntity entity : traceDataBeans) {
            // Types 11 and 5 get white dividers and type 7 gets the f8f8f8 gray. Any other type
            // adds no entry, so colorList indices match item positions only while every item is
            // one of these three types.
            switch (entity.getItemType()) {
                case 11:
                case 5:
                    colorList.add(Color.WHITE);
                    break;
                case 7:
                    colorList.add(getResources().getColor(R.color.color_f8f8f8));
                    break;
            }
        }
    }

    // 创建各种样式的 ITEM
    private void initAdapterData() {
        // Items are added in display order: the image item if one is built, then the system info
        // items, then the failure item last.
        TraceItemImageData imageData = buildImageData(false);
        if (imageData != null) {
            traceDataBeans.add(imageData);
        }

        ArrayList<MultiItemEntity> systemInfoData = buildSystemInfoItems();
        if (systemInfoData != null) {
            traceDataBeans.addAll(systemInfoData);
        }
        TraceItemFailureData data4 = new TraceItemFailureData();
        data4.setBase64String(imageBase64);
        // Every link of the chain is checked for null. Only a non-empty decode path is joined to
        // apiBaseUrl as the comparison image; otherwise the app icon resource is used.
        if (decodeResponse != null
                && decodeResponse.getNanogrid() != null
                && decodeResponse.getNanogrid().getNanogridProduct() != null
                && decodeResponse.getNanogrid().getNanogridProduct().getNanogridProductPrintingArchive() != null
                && !TextUtils.isEmpty(decodeResponse.getNanogrid().getNanogridProduct().getNanogridProductPrintingArchive().getDecodePath())) {
            data4.setCompareImage(apiBaseUrl + decodeResponse.getNanogrid().getNanogridProduct().getNanogridProductPrintingArchive().getDecodePath());
        } else {
            // APP 默认图
            data4.setCompareImage("res://" + getPackageName() + "/" + R.drawable.s2i_selvara_icon);
        }
        // Without the extra, the scan mode falls back to the ordinal of ENUM_SCAN_STATE_MACRO.
        int scanMode = getIntent().getIntExtra("scan_mode_name", BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO.ordinal());
        data4.setScanMode(scanMode);
        traceDataBeans.add(data4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playResultVoice(false);

        initAdapterData();
        initDividerFactory();
        // traceItemAdapter is created in initViews, so initViews must have run before this line.
        // The notify makes the adapter show the items added after it was built.
        traceItemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        this.setContentView(R.layout.activity_s2i_dec_failure);
        RecyclerView recyclerView = findViewById(R.id.rv_dec_trace);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        traceItemAdapter = new TraceItemAdapter(this, traceDataBeans);
        traceItemAdapter.addChildClickViewIds(R.id.v_chain_background, R.id.btn_dec_scan_history, R.id.tv_dec_trace_history, R.id.tv_dec_trace_security);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).paintProvider((position, parent) -> createDividerPaint(position, parent)).marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {
            private int dividerMargin(int position) {
                // Gray dividers are inset 15dp on both sides, and white dividers span the full
                // width.
                if (colorList.get(position) == getResources().getColor(R.color.color_f8f8f8)) {     // 灰色分割线样式
                    return DisplayUtil.dpToPx(S2iDecodeFailureActivity.this, 15);
                }
                return 0;
            }

            @Override
            public int dividerLeftMargin(int position, RecyclerView parent) {
                return dividerMargin(position);
            }

            @Override
            public int dividerRightMargin(int position, RecyclerView parent) {
                return dividerMargin(position);
            }
        }).build());
        recyclerView.setAdapter(traceItemAdapter);

        this.voiceImageView = findViewById(R.id.base_dec_img_voice);
        this.feedbackbtn = findViewById(R.id.new_dec_result_btn_feedback);
        // The button is shown and clickable only with a feedback URL and a decode id above 0. This
        // guarantees decodeResponse is set when onClick reads its id.
        if (!TextUtils.isEmpty(Constants.getFeedbackUrl()) && decodeResponse != null && decodeResponse.getId() > 0) {
            this.feedbackbtn.setVisibility(View.VISIBLE);
            this.feedbackbtn.setOnClickListener(this);
        } else {
            this.feedbackbtn.setVisibility(View.GONE);
        }
        restartdecodebtn = findViewById(R.id.new_dec_result_btn_detail);
        // The retry button is tinted with the theme color, which is parsed from a color string.
        restartdecodebtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(this))));
        restartdecodebtn.setOnClickListener(this);
        super.initViews();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == restartdecodebtn) {
            // Retry only closes this screen.
            this.finish();
        } else if (view == feedbackbtn) {
            Intent intent = new Intent(this, FeedbackWebActivity.class);
            intent.putExtra("webSiteUrl", Constants.getFeedbackUrl());
            // The title is passed as a string resource id, not as text.
            intent.putExtra("webSiteTitle", R.string.s2i_complaint_and_feedback);
            intent.putExtra("decodeId", decodeResponse.getId());
            this.startActivity(intent);
        }
    }

    // 设置 Item 之间分割线的颜色
    private Paint createDividerPaint(int position, RecyclerView parent) {
        Paint paint = new Paint();   // 创建一个画笔
        paint.setAntiAlias(true);   // 抗锯齿
        // The stroke width sets the divider thickness to 15dp.
        paint.setStrokeWidth(DisplayUtil.dpToPx(this, 15));   // 分割线的高度
        // A null colorList means there were no items, so the divider is drawn transparent.
        if (colorList == null) {
            paint.setColor(Color.TRANSPARENT);
        } else {
            // The position indexes colorList directly, so colorList needs an entry for every
            // adapter position.
            paint.setColor(colorList.get(position));
        }
        return paint;
    }
}
