/*
 * Shows the screen for a successful decode. It is a RecyclerView of trace items built from the
 * inherited decodeResponse, with an optional red packet banner and an optional product-details
 * button. initViews wires the list, its divider decoration, the red packet and the button, and
 * onCreate plays the result voice and fills the list. The shared itemEntries list feeds the
 * adapter, and itemColors is derived from it and gives each position its divider color and margin.
 * Child clicks in the list go through onItemChildClick to the map, scan history, blockchain, image
 * upload or chart screens, several of them handing data over with sticky EventBus posts.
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.adapterData.trace.TraceItemHistoryData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.eventbus.message.S2iScanHistoryMessage;
import com.selvara.main.SelvaRaModule;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.LanguageUtil;
import com.selvara.util.NetUtil;
import com.selvara.util.ToastUtil;
import com.selvara.view.RedPacketView;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import app.trace.adapter.TraceItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class S2iDecodeSuccessActivity extends S2iDecodeBaseActivity implements OnItemChildClickListener {
    /**
     * Renders itemEntries; it must exist before buildItemList runs, since that method calls
     * notifyDataSetChanged on it.
     */
    private TraceItemAdapter adapter;
    protected Button traceMoreButton;
    private RedPacketView redPacketView;
    /**
     * Taken from the product in updateRedPacketVisibility and rewritten in place when the red
     * packet is opened.
     */
    private String lotteryUrl;
    private String marketingUrl;
    /**
     * One color per collected entry, read by adapter position in the divider paint and margin
     * providers; stays null until collectItemColors runs on a non-empty list.
     */
    private List<Integer> itemColors;
    /**
     * Handed to the adapter by reference, so entries appended later appear once
     * notifyDataSetChanged is called.
     */
    private final ArrayList<MultiItemEntity> itemEntries = new ArrayList<>();

    @Override
    protected void initViews() {
        // 设置主页面
        setContentView(R.layout.activity_s2i_dec_trace);
        initDebugViews();
        RecyclerView rvDecTrace = findViewById(R.id.rv_dec_trace);
        rvDecTrace.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TraceItemAdapter(this, itemEntries);
        // Only clicks on these child view ids reach onItemChildClick.
        adapter.addChildClickViewIds(R.id.v_chain_background, R.id.btn_dec_scan_history,
                R.id.tv_dec_trace_history, R.id.tv_dec_trace_security, R.id.s2i_view_decode_button_background,
                R.id.s2i_view_chart_button_background, R.id.tv_s2i_decode_address_info_detail);
        S2iDecodeSuccessActivity activity = this;
        // Divider stroke color and side margins are both looked up per position from itemColors.
        rvDecTrace.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .paintProvider(activity::createDividerPaint)
                .marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {
                    // A position whose color equals the color_f8f8f8 resource (item types 6, 7,
                    // 12, 13) gets a 15dp inset on both sides; every other position gets a
                    // full-width divider.
                    private int getMarginForItem(int index) {
                        return (itemColors.get(index) == getResources().getColor(R.color.color_f8f8f8)) ? DisplayUtil.dpToPx(S2iDecodeSuccessActivity.this, 15.0F) : 0;
                    }

                    @Override
                    public int dividerLeftMargin(int index, RecyclerView parent) {
                        return getMarginForItem(index);
                    }

                    @Override
                    public int dividerRightMargin(int index, RecyclerView parent) {
                        return getMarginForItem(index);
                    }
                })
                .build());
        rvDecTrace.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this);
        // 设置语音播报按钮
        voiceImageView = findViewById(R.id.base_dec_img_voice);
        // 初始化红包视图
        redPacketView = findViewById(R.id.ll_red_packet);
        redPacketView.setListener(new RedPacketView.OnChildClickListener() {
            @Override
            public void onClose() {
                redPacketView.setVisibility(View.GONE);
            }

            @Override
            public void onOpenPacket() {
                if (decodeResponse == null || decodeResponse.getNanogrid() == null) {
                    ToastUtil.showToast("此红包已失效");
                }
                ToastUtil.showToast("点击了红包");
                Intent intent = new Intent(S2iDecodeSuccessActivity.this, S2iWebViewActivity.class);
                intent.putExtra("webSiteTitle", "中奖啦!!");
                // Only a URL ending in "?" is rewritten: the "?" is dropped, the joined client id,
                // serial number and product id are appended, and the result is stored back in
                // lotteryUrl, so a later tap finds no trailing "?" and reuses the same URL.
                if (lotteryUrl.endsWith("?")) {
                    lotteryUrl = lotteryUrl.substring(0, lotteryUrl.length() - 1)
                            + Constants.joinEncodedIntegers(decodeResponse.getNanogrid().getClientId(),
                            decodeResponse.getNanogrid().getSerialNumber(),
                            decodeResponse.getNanogrid().getProductId());
                }
                intent.putExtra("webSiteUrl", lotteryUrl);
                startActivity(intent);
            }
        });
        // 设置产品信息按钮
        setupTraceMoreButton();
        // 更新红包视图显示状态
        updateRedPacketVisibility();
        super.initViews();
    }

    /**
     * Maps item types to colors: 1 and 3 take the theme color, 2 takes the block item's own
     * background, 4, 5 and 10 take white, and 6, 7, 12 and 13 take the color_f8f8f8 resource;
     * other types add no color.
     */
    private void collectItemColors() {
        // On an empty list itemColors keeps its previous value, which is null on the first call,
        // so the divider paint falls back to transparent.
        if (itemEntries == null || itemEntries.size() == 0) {
            return;
        }
        itemColors = new ArrayList<>();
        // The theme color string goes through Color.parseColor, which throws
        // IllegalArgumentException if the string cannot be parsed.
        int themeColorValue = Color.parseColor(GlobInfo.getThemeColor(this));
        for (MultiItemEntity item : itemEntries) {
            switch (item.getItemType()) {
                case 1:
                case 3:
                    itemColors.add(themeColorValue);
                    break;
                case 2:
                    TraceItemBlockChainData blockData = ((TraceItemBlockChainData) item);
                    itemColors.add(blockData.getBackgroundColor());
                    break;
                case 4:
                case 5:
                case 10:
                    itemColors.add(Color.WHITE);
                    break;
                case 6:
                case 7:
                case 12:
                case 13:
                    itemColors.add(getResources().getColor(R.color.color_f8f8f8));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Appends sections in a fixed order: image, scan, blockchain, history, system, epic, auth,
     * encrypted, certificate and product blockchain, then big data for some roles; any builder
     * that returns null is skipped.
     */
    private void buildItemList() {
        TraceItemImageData imageData = buildImageData(true);
        if (null != imageData) {
            itemEntries.add(imageData);
        }

        if (null != buildScanItem()) {
            itemEntries.add(buildScanItem());
        }

        TraceItemBlockChainData blockChainItem = buildBlockChainItem();
        if (blockChainItem != null) {
            itemEntries.add(blockChainItem);
        }

        TraceItemHistoryData traceHistoryItem = buildHistoryItem();
        if (traceHistoryItem != null) {
            itemEntries.add(traceHistoryItem);
        }

        ArrayList<MultiItemEntity> entityTraceItem = buildSystemInfoItems();
        if (entityTraceItem != null) {
            itemEntries.addAll(entityTraceItem);
        }

        ArrayList<MultiItemEntity> entityTraceEpicItem = buildEpicInfoItems();
        if (entityTraceEpicItem != null) {
            itemEntries.addAll(entityTraceEpicItem);
        }

        ArrayList<MultiItemEntity> entityTraceAuth = buildAuthInfoItems();
        if (entityTraceAuth != null) {
            itemEntries.addAll(entityTraceAuth);
        }

        ArrayList<MultiItemEntity> entityTraceEncrypt = buildEncryptedInfoItems();
        if (entityTraceEncrypt != null) {
            itemEntries.addAll(entityTraceEncrypt);
        }

        ArrayList<MultiItemEntity> entityTraceCertificateSection = buildCertificateSection();
        if (entityTraceCertificateSection != null) {
            itemEntries.addAll(entityTraceCertificateSection);
        }

        TraceItemBlockChainData productBlockChainItem = buildProductBlockChainItem();
        if (productBlockChainItem != null) {
            itemEntries.add(productBlockChainItem);
        }
        // Role defaults to 0; the big data section is added only for roles other than 0, 8 and 9,
        // and only when the encrypted section was also built.
        int role = GlobInfo.getConfigValue(GlobInfo.USER_ROLE, 0);
        if (role != 0 && role != 9 && role != 8) {
            ArrayList<MultiItemEntity> entityTraceDataSection = buildBigDataItems();
            if (null != entityTraceEncrypt && null != entityTraceDataSection) {
                itemEntries.addAll(entityTraceDataSection);
            }
        }
        // Colors are collected after the list is final and before the adapter is notified, so the
        // decoration reads colors that match the positions it draws.
        collectItemColors();
        adapter.notifyDataSetChanged();
    }

    /**
     * The banner shows only when both the lottery URL and the stored WeChat id are non-empty;
     * without a product, visibility is left untouched and lotteryUrl is not set here.
     */
    private void updateRedPacketVisibility() {
        if (decodeResponse != null && decodeResponse.getNanogrid() != null && decodeResponse.getNanogrid().getNanogridProduct() != null) {
            lotteryUrl = decodeResponse.getNanogrid().getNanogridProduct().getLotteryWebsiteUrl();
            if (!TextUtils.isEmpty(lotteryUrl) && !TextUtils.isEmpty(GlobInfo.getWechatId(this))) {
                redPacketView.setVisibility(View.VISIBLE);
            } else {
                redPacketView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the product-details button only when a marketing URL is present; the button keeps its
     * hidden layout state otherwise.
     */
    private void setupTraceMoreButton() {
        if (decodeResponse != null && decodeResponse.getNanogrid() != null && decodeResponse.getNanogrid().getNanogridProduct() != null) {
            marketingUrl = decodeResponse.getNanogrid().getNanogridProduct().getMarketingUrl();
            // When isConnectUrl is set, the nanogrid data string is appended to the marketing URL
            // before the empty check.
            if (GlobInfo.isConnectUrl(this)) {
                marketingUrl += decodeResponse.getNanogrid().getData();
            }

            if (!TextUtils.isEmpty(marketingUrl)) {
                traceMoreButton = findViewById(R.id.btn_dec_trace_more);
                // Tints the button with the configured theme color so it matches the theme-colored
                // list items.
                traceMoreButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(this))));
                traceMoreButton.setVisibility(View.VISIBLE);
                traceMoreButton.setOnClickListener(this);

                String zhTraceMoreButtonMessage = decodeResponse.getNanogrid().getNanogridProduct().getS2iSuccessButtonMessageZh();
                String enTraceMoreButtonMessage = decodeResponse.getNanogrid().getNanogridProduct().getS2iSuccessButtonMessageEn();
                // Under Chinese the Chinese label is used, otherwise the English one; an empty
                // label leaves the layout's default text.
                if (LanguageUtil.getCurrentLanguage() == SelvaRaModule.Language.S2I_LANGUAGE_ZH) {
                    if (!TextUtils.isEmpty(zhTraceMoreButtonMessage)) {
                        traceMoreButton.setText(zhTraceMoreButtonMessage);
                    }
                } else {
                    if (!TextUtils.isEmpty(enTraceMoreButtonMessage)) {
                        traceMoreButton.setText(enTraceMoreButtonMessage);
                    }
                }
            }
        }
    }

    @Override
    protected void initDebugViews() {
        super.initDebugViews();
        // Outside debug mode the score and picture views are hidden and the empty view is shown in
        // their place.
        if (!GlobInfo.isDebug()) {
            findViewById(R.id.s2i_empty_view).setVisibility(View.VISIBLE);
            scoreView.setVisibility(View.GONE);
            viewPicImage.setVisibility(View.GONE);
            updateDebugText();
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own views first; traceMoreButton stays null when
        // setupTraceMoreButton did not find a marketing URL, so no clicked view matches it then.
        super.onClick(view);
        if (view == traceMoreButton) {
            Intent intent = new Intent(this, S2iWebViewActivity.class);
            intent.putExtra("webSiteTitle", R.string.s2i_product_details);
            intent.putExtra("webSiteUrl", marketingUrl);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result voice starts before the list is built.
        playResultVoice(true);
        buildItemList();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int iResourceId = view.getId();
        if (iResourceId == R.id.tv_s2i_decode_address_info_detail) {
            TextView textView = (TextView) view;
            String address = textView.getText().toString();
            // Only an address text that contains the "➤" marker opens the map; it receives
            // "longitude,latitude" under lat_lan, with longitude first, plus the address.
            if (address.contains("➤")) {
                Intent sInt = new Intent();
                sInt.putExtra("lat_lan", decodeResponse.getLongitude() + "," + decodeResponse.getLatitude());
                sInt.putExtra("location_address", decodeResponse.getAddress());
                sInt.setClass(this, S2iIMapActivity.class);
                startActivity(sInt);
            }
        } else if (iResourceId == R.id.btn_dec_scan_history) {
            // Type 0 history message carrying the joined ids and the decode record, plus the
            // activation time as epoch milliseconds in a string when decodeCountDate exists.
            S2iScanHistoryMessage message = new S2iScanHistoryMessage();
            message.setType(0);
            message.setSerialNumber(Constants.joinEncodedIntegers(decodeResponse.getNanogrid().getClientId(),
                    decodeResponse.getNanogrid().getSerialNumber(), decodeResponse.getNanogrid().getProductId()));
            message.setDecodeRecordDto(decodeResponse.getDecodeRecord());
            if (decodeResponse.getNanogrid() != null && decodeResponse.getNanogrid().getNanogridProduct() != null && decodeResponse.getNanogrid().getNanogridProduct().getDecodeCountDate() != null) {
                message.setActivationTime(String.valueOf(decodeResponse.getNanogrid().getNanogridProduct().getDecodeCountDate().getTime()));
            }
            // Posted sticky so the history screen can still receive the message after it starts.
            EventBus.getDefault().postSticky(message);
            startActivity(new Intent(this, S2iDecTraceScanHistoryActivity.class).putExtra("isNormal", true));
        } else if (iResourceId == R.id.v_chain_background) {
            // The clicked entry is posted sticky for the blockchain screen, and its title is also
            // passed as the block_data extra after a cast to TraceItemBlockChainData.
            EventBus.getDefault().postSticky(itemEntries.get(position));
            Intent intent = new Intent();
            intent.setClass(this, S2iTraceBlockChainActivity.class);
            intent.putExtra("block_data", ((TraceItemBlockChainData) itemEntries.get(position)).getTitle());
            startActivity(intent);
        } else if (iResourceId == R.id.s2i_view_decode_button_background) {
            showUploadImage();
        } else if (iResourceId == R.id.s2i_view_chart_button_background) {
            Intent chartIntent = new Intent(this, S2iWebViewActivity.class);
            chartIntent.putExtra("webSiteTitle", R.string.s2i_real_time_chart);
            // URL is chart server, "/", user token (empty when none), "/", joined ids, then
            // "?time=" with the current millis; for example server S, token T and ids X give
            // "S/T/X?time=…", so each open gets a distinct URL.
            chartIntent.putExtra("webSiteUrl", NetUtil.getChartServer() + "/" + GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "") + "/" + Constants.joinEncodedIntegers(decodeResponse.getNanogrid().getClientId(), decodeResponse.getNanogrid().getSerialNumber(), decodeResponse.getNanogrid().getProductId()) + "?time=" + System.currentTimeMillis());
            startActivity(chartIntent);
        }
    }

    /**
     * Builds a fresh 15dp-wide anti-aliased stroke per divider, colored from itemColors at
     * position i, or transparent before colors are collected.
     */
    private Paint createDividerPaint(int i, RecyclerView recyclerView) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DisplayUtil.dpToPx(S2iDecodeSuccessActivity.this, 15.0F));
        if (itemColors == null) {
            paint.setColor(Color.TRANSPARENT);
        } else {
            paint.setColor(itemColors.get(i));
        }
        return paint;
    }
}
