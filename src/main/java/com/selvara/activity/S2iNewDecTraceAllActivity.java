/*
 * Turns one decode result into a scrollable trace-report screen built from rows of several item
 * types. The result arrives either as a sticky DetectResultMessage through getDetectResult or from
 * the saved-state Bundle in onCreate. Both paths hand the decoder response to buildTraceItems,
 * which appends rows to itemList and records traceNumber and marketingLink. initViews then derives
 * per-row colors with computeItemColors, feeds them to the divider paint and margin providers, and
 * binds itemList to the adapter. Row and button clicks post sticky EventBus messages and open
 * follow-up screens; in debug mode a preview panel also shows the decoded image, detection text
 * and scores.
 */
package com.selvara.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemHistoryData;
import com.selvara.adapterData.trace.TraceItemIdentifyData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemInfoData;
import com.selvara.adapterData.trace.TraceItemScanData;
import com.selvara.adapterData.trace.TraceItemSecurityData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.adapterData.trace.TraceMessageData;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.eventbus.message.S2iScanHistoryMessage;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.UploadFileContentModel;
import com.selvara.okhttp.trace.model.TraceBatch;
import com.selvara.okhttp.trace.model.TraceNumber;
import com.selvara.okhttp.trace.model.TraceNumberRecord;
import com.selvara.okhttp.trace.model.TraceNumberSharingResponse;
import com.selvara.okhttp.trace.model.TraceProduct;
import com.selvara.okhttp.trace.model.TraceProductBlockchain;
import com.selvara.okhttp.trace.model.TraceTransregionalModel;
import com.selvara.util.Constants;
import com.selvara.util.DisplayUtil;
import com.selvara.util.FileUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.NetUtil;
import com.selvara.util.ToastUtil;
import com.selvara.view.RedPacketView;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.trace.adapter.TraceItemAdapter;

/**
 * The adapter is built over the same itemList instance, so rows must be appended before the
 * adapter is created in initViews for them to appear on first layout.
 */
public class S2iNewDecTraceAllActivity extends AbsBaseActivity implements OnItemChildClickListener, View.OnClickListener {
    /**
     * Filled only by buildTraceItems, which appends and never clears it; row order here is display
     * order.
     */
    private final ArrayList<MultiItemEntity> itemList = new ArrayList<>();
    private Button traceMoreButton;
    /**
     * Taken from the product in buildTraceItems; when non-empty, initViews shows a button that
     * opens this link in a web view.
     */
    private String marketingLink;
    private TraceNumber traceNumber;
    private RedPacketView redPacketView;
    private NanogridDecodersResponseModel decodersResponse;

    protected String imageBase64;
    protected String detectResult;
    /**
     * Parallel to itemList: entry i is the background color of row i, read by the divider paint
     * and margin providers by adapter position.
     */
    private List<Integer> itemColors;

    /**
     * Maps each row's item type to a color: types 1 and 3 use the theme color, 4, 5 and 10 white,
     * 2 the block-chain row's own background, and 6 and 7 the color_f8f8f8 resource. On an empty
     * list it returns early and itemColors stays null.
     */
    private void computeItemColors(){
        if (itemList == null || itemList.size() == 0)
            return;

        // Any other item type adds no entry, so indices line up with adapter positions only while
        // every row has one of the types listed below.
        itemColors = new ArrayList<>();
        final int themeColor = Color.parseColor(GlobInfo.getThemeColor(this));

        for (MultiItemEntity multiItemEntity : itemList) {
            switch (multiItemEntity.getItemType()){
                case 1:
                case 3:{
                    itemColors.add(themeColor);
                    break;
                }
                case 4:
                case 5:
                case 10:{
                    itemColors.add(Color.WHITE);
                    break;
                }
                case 2:{
                    // Type 2 rows are cast to TraceItemBlockChainData, so they must be built as
                    // that class; buildTraceItems gives them either the theme color or white as
                    // background.
                    itemColors.add(((TraceItemBlockChainData)multiItemEntity).getBackgroundColor());
                    break;
                }
                case 6:
                case 7:{
                    itemColors.add(getResources().getColor(R.color.color_f8f8f8));
                }
                    break;
                default:{
                    break;
                }
            }
        }
    }

    protected TextView scoreText;
    private Group debugInfoGroup;
    protected GestureImageView uploadImageView;
    protected ImageView previewImageView;
    private TextView detectResultText;

    protected Button closeUploadButton;

    private String debugInfo;

    //异常重置时保存数据
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The decoder response, Base64 image and detection text are packed into one
        // DetectResultMessage under "destroyedMessage" so onCreate can rebuild the rows after the
        // activity is recreated.
        DetectResultMessage message = new DetectResultMessage();
        message.setDecodersResponseModel(decodersResponse);
        message.setImageBase64String(imageBase64);
        message.setDetectResult(detectResult);
        outState.putSerializable("destroyedMessage", message);
    }

    /**
     * Restores saved data first, then registers with EventBus. Registering delivers any pending
     * sticky DetectResultMessage to getDetectResult on the main thread, so rows are built before
     * initViews reads itemList, marketingLink and decodersResponse.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            //取出数据
            DetectResultMessage message = (DetectResultMessage)savedInstanceState.getSerializable("destroyedMessage");
            if (null != message){
                decodersResponse = message.getDecodersResponseModel();
                imageBase64 = message.getImageBase64String();
                detectResult = message.getDetectResult();
                // Rows are built only when a decoder response survived; otherwise itemList stays
                // empty and the list shows nothing.
                if (null != decodersResponse) {
                    buildTraceItems(decodersResponse.getTraceExtensionModel());
                }
            }
        }
        EventBus.getDefault().register(this);
        Fresco.initialize(this);
        initViews();
    }

    /**
     * Removes the sticky DetectResultMessage so the next instance of this screen does not get the
     * same result again on registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DetectResultMessage stickyMessage = EventBus.getDefault().getStickyEvent(DetectResultMessage.class);
        if (stickyMessage != null) {
            EventBus.getDefault().removeStickyEvent(stickyMessage);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run after the data has arrived: computeItemColors, the marketing button check and
     * buildDebugInfo all read state that buildTraceItems or the restore path set.
     */
    private void initViews() {
        setContentView(R.layout.activity_s2i_dec_trace);

        final RecyclerView recyclerView = findViewById(R.id.rv_dec_trace);
        redPacketView = findViewById(R.id.ll_red_packet);
        // Called once, here; rows appended later would have no color entry.
        computeItemColors();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .paintProvider((position, parent) -> createDividerPaint(position, parent))
                .marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {
                    // Rows colored with color_f8f8f8 get a 15 dp inset on both sides; every other
                    // row's divider spans the full width. With a density of 2, for example, that
                    // is 30 px each side.
                    private int dividerMargin(int position){
                        final int margin =  itemColors.get(position) == getResources().getColor(R.color.color_f8f8f8) ? DisplayUtil.dpToPx(S2iNewDecTraceAllActivity.this, 15.0F) : 0;
                        return margin;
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

        // These four child views are the only ones whose clicks reach onItemChildClick.
        final BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> adapter = new TraceItemAdapter(this, itemList, true);
        adapter.addChildClickViewIds(R.id.v_chain_background);
        adapter.addChildClickViewIds(R.id.btn_dec_scan_history);
        adapter.addChildClickViewIds(R.id.tv_dec_trace_history);
        adapter.addChildClickViewIds(R.id.tv_dec_trace_security);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this);

        // 有营销码的情况下，要显示营销连接
        if (!TextUtils.isEmpty(marketingLink)) {
            // The button is looked up only here, so traceMoreButton stays null without a marketing
            // link and onClick's identity check never matches it.
            traceMoreButton = findViewById(R.id.btn_dec_trace_more);
            traceMoreButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(this))));
            traceMoreButton.setVisibility(View.VISIBLE);
            traceMoreButton.setOnClickListener(this);
        }

        redPacketView.setListener(new RedPacketView.OnChildClickListener() {
            @Override
            public void onClose() {
                redPacketView.setVisibility(View.GONE);
            }
            @Override
            public void onOpenPacket() {
                ToastUtil.showToast("点击了红包");
            }
        });

        setCustomTitle(getString(R.string.s2i_result_title));
        enableBackBtn();

        // In debug mode the preview views are looked up and wired. uploadPreviewImage uses them
        // and is reached only through clicks on views given listeners here.
        if (GlobInfo.isDebug()) {
            // Built now, from the decoder response present at this moment; the same text is also
            // stored in the upload record.
            debugInfo = buildDebugInfo();
            debugInfoGroup = findViewById(R.id.group_dec_debug_info);
            uploadImageView = findViewById(R.id.upload_image);
            detectResultText = findViewById(R.id.detect_result);

            closeUploadButton = findViewById(R.id.close_upload_image);
            closeUploadButton.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));

            previewImageView = findViewById(R.id.iv_view_pic);
            scoreText = findViewById(R.id.new_dec_tv_score);

            previewImageView.setVisibility(View.VISIBLE);
            scoreText.setVisibility(View.VISIBLE);

            previewImageView.setOnClickListener(this);
            closeUploadButton.setOnClickListener(this);
            scoreText.setText(debugInfo);
        }
    }

    /**
     * Ensures the upload record is written at most once per activity instance, however often the
     * preview is opened.
     */
    private boolean previewUploaded = false;

    /**
     * Shows the decoded bitmap and detection text in the debug panel. When a decoder response
     * exists it builds an upload model and writes it through FileUtil once, and only while the
     * STR_PREVIEW_DETECTION_PICTIRE setting is false; without a response it shows an invalid-data
     * toast.
     */
    protected void uploadPreviewImage() {
        debugInfoGroup.setVisibility(View.VISIBLE);
        final Bitmap bitmap = ImageUtil.stringToBitmap(imageBase64);
        uploadImageView.setImageBitmap(bitmap);
        detectResultText.setText(detectResult);
        if (decodersResponse != null) {
            final UploadFileContentModel uploadFileContentModel = new UploadFileContentModel();
            fillUploadModel(uploadFileContentModel);
            // If the setting is true, nothing is written and the flag stays false, so a later open
            // checks the setting again.
            if (!previewUploaded) {
                if (!GlobInfo.getConfigValue(GlobInfo.STR_PREVIEW_DETECTION_PICTIRE, false)) {
                    FileUtil.writeUploadRecord(this, uploadFileContentModel);
                    previewUploaded = true;
                }
            }
        } else {
            ToastUtil.showToast(getString(R.string.s2i_invalid_data_android));
        }
    }

    /**
     * Sticky subscriber on the main thread: it receives a result posted before this activity
     * registered. It replaces the three result fields and appends rows for the trace response, if
     * there is one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getDetectResult(DetectResultMessage message) {
        if (null != message) {
            decodersResponse = message.getDecodersResponseModel();
            imageBase64 = message.getImageBase64String();
            detectResult = message.getDetectResult();
            if (decodersResponse != null) {
                buildTraceItems(decodersResponse.getTraceExtensionModel());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The title extra is passed as a string resource id (an int), not as text.
        if (v == traceMoreButton) {
            {
                final Intent intent = new Intent(this, S2iWebViewActivity.class);
                intent.putExtra("webSiteTitle", R.string.s2i_product_details);
                intent.putExtra("webSiteUrl", marketingLink);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.iv_view_pic) {
            // 预览解码，包括图片、特征值
            uploadPreviewImage();
        } else if (v.getId() == R.id.close_upload_image) {
            // 关闭解码图片预览
            debugInfoGroup.setVisibility(View.GONE);
            // Resets zoom and pan on the gesture view so the next preview starts unscaled.
            uploadImageView.getController().resetState();
        }
    }

    /**
     * Each branch posts a sticky message before starting the next screen, so that screen can pick
     * up the data when it registers.
     */
    @Override
    public void onItemChildClick(@NonNull final BaseQuickAdapter adapter, @NonNull final View view, final int position) {
        final int viewId = view.getId();
        if (viewId == R.id.btn_dec_scan_history) {
            // Type 1 together with isNormal=false is what this screen tells the scan-history
            // screen.
            final S2iScanHistoryMessage message = new S2iScanHistoryMessage();
            message.setTraceNumber(traceNumber);
            message.setType(1);
            EventBus.getDefault().postSticky(message);
            startActivity(new Intent(this, S2iDecTraceScanHistoryActivity.class).putExtra("isNormal", false));
        } else if (viewId == R.id.tv_dec_trace_history) {
            // The TraceNumber itself is posted as the sticky event, with no wrapper message.
            EventBus.getDefault().postSticky(traceNumber);
            startActivity(new Intent(this, S2iDecTraceRecordsActivity.class));
        } else if (viewId == R.id.v_chain_background) {
            // Assumes the row at this position is a TraceItemBlockChainData; the chain background
            // view is registered as clickable, and the row is both posted and used for the title
            // extra.
            EventBus.getDefault().postSticky(itemList.get(position));
            Intent intent = new Intent();
            intent.setClass(this, S2iTraceBlockChainActivity.class);
            intent.putExtra("block_data", ((TraceItemBlockChainData)itemList.get(position)).getTitle());
            startActivity(intent);
        } else if (viewId == R.id.tv_dec_trace_security) {
            DecodeBaseMessage message = new DecodeBaseMessage();
            // 角色为 0、8、9 以外的用户才传递解码图片和检测结果
            int role = GlobInfo.getConfigValue(GlobInfo.USER_ROLE, 0);
            // The role defaults to 0 when unset, so without a stored role the image and detection
            // text are left out and only the decoder response is sent.
            if (role != 0 && role != 9 && role != 8) {
                if (!TextUtils.isEmpty(imageBase64)) {
                    message.setImageBase64String(imageBase64);
                }
                if (!TextUtils.isEmpty(detectResult)) {
                    message.setDetectResult(detectResult);
                }
            }
            message.setDecodersResponseModel(decodersResponse);
            EventBus.getDefault().postSticky(message);

            final Intent intent = new Intent(this, S2iDecodeSuccessActivity.class);
            // The web URL and the fromCapture flag are passed on from this screen's own intent
            // rather than computed here.
            intent.putExtra("webSiteUrl", getIntent().getStringExtra("webSiteUrl"));
            intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA, S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
            intent.putExtra("fromCapture", getIntent().getBooleanExtra("fromCapture", false));
            startActivity(intent);
        }
    }

    /**
     * Returns null without a decoder response. Otherwise it builds labelled lines (decode id,
     * score, nano count) with the score at two decimals; for example, 0.8567 becomes "0.86".
     */
    protected String buildDebugInfo() {
        if (decodersResponse == null) {
            return null;
        }

        final StringBuilder debugInfo = new StringBuilder();
        final DecimalFormat df = new DecimalFormat("#0.00");
        final DecimalFormat epichDecimalFormat = new DecimalFormat("#0.000");
        debugInfo.append("解码id:").append(decodersResponse.getId()).append("    ").append("分值:")
                .append(df.format(decodersResponse.getImageQuality())).append("    ").append("纳米:")
                .append(decodersResponse.getNanoCount());
        // Texture lines are added only when an epic result exists; the value is shown at three
        // decimals, with success for 0, failure for 1 and no verdict for any other value.
        if (decodersResponse.getEpicSuccess() != null) {
            debugInfo.append("\n").append("纹理:").append(epichDecimalFormat.format(decodersResponse.getEpicValue()));
            if (decodersResponse.getEpicSuccess() == 0) {
                debugInfo.append("    ").append("纹理对比结果:").append("成功");
            } else if (decodersResponse.getEpicSuccess() == 1) {
                debugInfo.append("    ").append("纹理对比结果:").append("失败");
            }
        }
        if (!TextUtils.isEmpty(decodersResponse.getDebugEpicSampleName())) {
            debugInfo.append("\n").append("纹理样本名称:").append(decodersResponse.getDebugEpicSampleName());
        }
        // The sample ID is appended on the current line, so it follows the sample name when both
        // exist.
        if (!TextUtils.isEmpty(decodersResponse.getDebugEpicSampleSerialNumber())) {
            debugInfo.append("    ").append("纹理样本ID:").append(decodersResponse.getDebugEpicSampleSerialNumber());
        }

        return debugInfo.toString();
    }

    /**创建分割线的画笔**/
    private Paint createDividerPaint(int position, RecyclerView recyclerView) {
        // Each divider is drawn 15 dp thick in its row's color, so it reads as padding in that
        // row's background.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DisplayUtil.dpToPx(this, 15.0F));
        // With no color list (an empty itemList) the divider is transparent.
        if (itemColors == null)
            paint.setColor(Color.TRANSPARENT);
        else paint.setColor(itemColors.get(position));
        return paint;
    }

    //按时间正序
    private static int compareRecordTimeAsc(TraceNumberRecord first, TraceNumberRecord second) {
        // Ascending order by create time, with records that are null or have no time placed first.
        boolean firstMissing = first == null || first.getCreateTime() == null;
        boolean secondMissing = second == null || second.getCreateTime() == null;
        if (firstMissing && secondMissing) {
            return 0;
        } else if (firstMissing) {
            return -1;
        } else if (secondMissing) {
            return 1;
        } else {
            // Only the sign of the long difference is returned. Casting it to int could overflow:
            // a gap of 3,000,000,000 ms would wrap to a negative number.
            long diff = first.getCreateTime().getTime() - second.getCreateTime().getTime();
            if (diff > 0L) {
                return 1;
            } else {
                return diff < 0L ? -1 : 0;
            }
        }
    }
    //按时间逆序
    private static int compareRecordTimeDesc(TraceNumberRecord first, TraceNumberRecord second) {
        // Mirror of the ascending comparator: newest first, and null or timeless records last.
        boolean firstMissing = first == null || first.getCreateTime() == null;
        boolean secondMissing = second == null || second.getCreateTime() == null;
        if (firstMissing && secondMissing) {
            return 0;
        } else if (firstMissing) {
            return 1;
        } else if (secondMissing) {
            return -1;
        } else {
            // Subtracting first from second flips the order: a newer first record gives a negative
            // difference and sorts earlier.
            long diff = second.getCreateTime().getTime() - first.getCreateTime().getTime();
            if (diff > 0L) {
                return 1;
            } else {
                return diff < 0L ? -1 : 0;
            }
        }
    }
    /**
     * Copies device, user and decoder fields into the upload model. Apart from the serial-number
     * expression, it reads decodersResponse directly, so callers must pass only when it is
     * non-null, as uploadPreviewImage does.
     */
    private void fillUploadModel(UploadFileContentModel uploadFileContentModel) {
        uploadFileContentModel.setDeviceName(Constants.getDeviceModel());
        uploadFileContentModel.setUniqueDevice(GlobInfo.getUUID(this, false));
        // The serial number is empty when there is no response or nanogrid; otherwise client id,
        // serial number and product id are joined by Constants.joinEncodedIntegers.
        uploadFileContentModel.setSerialNumber((decodersResponse == null) ? "" :
                (decodersResponse.getNanogrid() == null ) ? "" : Constants.joinEncodedIntegers(
                        decodersResponse.getNanogrid().getClientId(),
                        decodersResponse.getNanogrid().getSerialNumber(),
                        decodersResponse.getNanogrid().getProductId()));
        uploadFileContentModel.setUsername(GlobInfo.getConfigValue(GlobInfo.USER_LOGIN_USER_NAME, null));
        // Only result code 2 counts as "Success"; every other code is recorded as "Failed".
        uploadFileContentModel.setDecodeResult(decodersResponse.getResultCode() == 2 ? "Success" : "Failed");
        uploadFileContentModel.setDecodeId(String.valueOf(decodersResponse.getId()));
        uploadFileContentModel.setImageQuality(String.valueOf(decodersResponse.getImageQuality()));
        uploadFileContentModel.setNanoCount(String.valueOf(decodersResponse.getNanoCount()));
        if (decodersResponse.getEpicSuccess() != null) {
            uploadFileContentModel.setEpicValue(String.valueOf(decodersResponse.getEpicValue()));
            uploadFileContentModel.setEpicSampleName(decodersResponse.getDebugEpicSampleName());
        }
        uploadFileContentModel.setDebugInfo(debugInfo);
        uploadFileContentModel.setDetectInfo(detectResult);
    }

    /**
     * Appends the report rows in a fixed order: logo image, scan count, chain data of the latest
     * successful scan, first successful scan, cross-region warning, batch fields, product info,
     * serial and logistics numbers, product chain data, and finally a security row. A null
     * response adds nothing.
     */
    private void buildTraceItems(TraceNumberSharingResponse traceNumberSharingResponse) {

        if (traceNumberSharingResponse == null) {
            return;
        }

        final TraceNumber traceNumber = traceNumberSharingResponse.getTraceNumber();
        // Without a trace number, only an empty image row and the security row are shown.
        if (traceNumber == null){
            itemList.add(new TraceItemImageData());
            itemList.add(new TraceItemSecurityData());
            return;
        }
        this.traceNumber = traceNumber;
        final TraceBatch traceBatch = traceNumber.getBatch();
        // traceProduct is non-null only when traceBatch is, so later blocks guarded by
        // traceProduct may use traceBatch freely.
        final TraceProduct traceProduct = traceBatch != null ? traceBatch.getProduct() : null;
        if (traceProduct != null) {
            marketingLink = traceProduct.getMarketingLink();
        }

        // 产品的图片
        if (traceProduct != null && traceProduct.isShowLogoPath() && !TextUtils.isEmpty(traceProduct.getLogoPath())) {
            // The logo path is relative; the trace server address is prefixed to make the image
            // URL.
            TraceItemImageData traceItemImageData = new TraceItemImageData();
            traceItemImageData.setImages(Collections.singletonList(NetUtil.getTraceServer() + traceProduct.getLogoPath()));
            itemList.add(traceItemImageData);
        }

        // 扫码统计信息
        if (traceProduct != null && traceProduct.isShowCountMessage() && traceNumber.getTraceNumberRecords() != null) {
            // Collections.frequency calls this object's equals with each record, so the result
            // counts records whose status id is 6, the status this class treats as a successful
            // check.
            final int identifyNum = Collections.frequency(
                    traceNumber.getTraceNumberRecords(),
                    new TraceNumberRecord() {
                        @Override
                        public boolean equals(Object obj) {
                            if (obj instanceof TraceNumberRecord)
                                return ((TraceNumberRecord)obj).getTraceNumberStatus().getId() == 6 ;
                            return super.equals(obj);
                        }
                    }
            );
            final TraceItemScanData traceItemScanData = new TraceItemScanData();
            traceItemScanData.setIdentifyNum(identifyNum);

            // If the product's activation time is later than the decode's create time (both in
            // milliseconds), the row says "not activated", sets the count to 0 and hints at the
            // activation date as yyyy-MM-dd.
            if (traceProduct.getActivationTime() != null &&
                    traceProduct.getActivationTime().getTime() - decodersResponse.getCreateTime()> 0) {
                traceItemScanData.setIdentifyNum(0);
                traceItemScanData.setIdentifyTitle(String.format("%s\n%s", getString(R.string.s2i_result_active_state), getString(R.string.s2i_result_active_state_unactive)));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                traceItemScanData.setIdentifyHint(getString(R.string.s2i_result_active_date, simpleDateFormat.format(traceProduct.getActivationTime())));
            } else {
                // Message tiers come from the batch's JSON when set, otherwise from the product's.
                // Gson returns null for null input, which sends it to the defaults below.
                String data;
                // 首先是批次是否设置,批次没设置在用产品的看
                if (TextUtils.isEmpty(traceBatch.getRecordMessageJson())) {
                    data = TextUtils.isEmpty(traceProduct.getRecordMessageJson()) ? null
                            : traceProduct.getRecordMessageJson();
                } else {
                    data = traceBatch.getRecordMessageJson();
                }

                Type type = new TypeToken<List<TraceMessageData>>() {
                }.getType();

                List<TraceMessageData> traceMessageDataList = new Gson().fromJson(data,type);

                // The default tiers start at counts 1 and 2: a first-scan message, and a message
                // quoting the success count.
                if (traceMessageDataList == null || traceMessageDataList.size() == 0) {
                    traceMessageDataList = new ArrayList<>();
                    TraceMessageData traceMessageData = new TraceMessageData();
                    traceMessageData.setCount("1");
                    traceMessageData.setMessage(getString(R.string.s2i_first_scan_tip_android));
                    traceMessageDataList.add(traceMessageData);

                    traceMessageData = new TraceMessageData();
                    traceMessageData.setCount("2");
                    traceMessageData.setMessage(getString(R.string.s2i_result_query_count_sub_describe_android, identifyNum));
                    traceMessageDataList.add(traceMessageData);
                }

                // 根据防伪验证次数，匹配对应的防伪信息，查询次数大于匹配的次数，下一次的次数，显示匹配的信息
                int size = traceMessageDataList.size();

                TraceMessageData traceMessageData;

                // Tier i covers counts from its own count up to, but not including, the next
                // tier's; the last tier is open-ended through Integer.MAX_VALUE. Counts must be
                // ascending integer strings, since parseInt throws on anything else.
                for (int i = 0; i < size; i++) {
                    traceMessageData = traceMessageDataList.get(i);
                    int count = Integer.parseInt(traceMessageData.getCount());

                    TraceMessageData traceMessageData1;

                    int next = i + 1;

                    if (next >= size) {
                        next = Integer.MAX_VALUE;
                    } else {
                        traceMessageData1 = traceMessageDataList.get(next);
                        next = Integer.parseInt(traceMessageData1.getCount());
                    }
                    // With the default tiers, a count of 1 matches tier 0 and a count of 5 matches
                    // tier 1 with hint text. A count of 0 matches nothing, so no title is set.
                    if (identifyNum >= count && identifyNum < next) {
                        // The first tier always shows the first-scan text and forces the count to
                        // 1, ignoring that tier's own message.
                        if (i == 0) {
                            traceItemScanData.setIdentifyTitle(getString(R.string.s2i_first_scan_tip_android));
                            traceItemScanData.setIdentifyNum(1);
                        } else {
                            traceItemScanData.setIdentifyTitle(getString(R.string.s2i_result_query_count_sub_describe_android, identifyNum));
                            traceItemScanData.setIdentifyHint(traceMessageData.getMessage());
                        }
                        break;
                    }
                }
            }
            itemList.add(traceItemScanData);
        }

        // 最近一次成功查询记录的区块链信息
        if (traceNumber.getTraceNumberRecords() != null && traceNumber.getTraceNumberRecords().size() > 0) {
            // 按照查询时间排序
            Collections.sort(traceNumber.getTraceNumberRecords(), (firstRecord, secondRecord) -> {
                return compareRecordTimeDesc(firstRecord, secondRecord);
            });
            // The sort above runs in place on the TraceNumber's own list (newest first), so only
            // the newest status-6 record is inspected.
            for (int index = 0; index < traceNumber.getTraceNumberRecords().size(); index++) {
                TraceNumberRecord traceNumberRecord = traceNumber.getTraceNumberRecords().get(index);
                if (traceNumberRecord.getTraceNumberStatus().getId() == 6) {

                    // A chain row is added only when that record has blockchain data with a
                    // non-empty hash; it uses the theme color as background with white text and
                    // icon.
                    if (traceNumberRecord.getTraceNumberRecordBlockchain() != null && !TextUtils.isEmpty(traceNumberRecord.getTraceNumberRecordBlockchain().getDataHash())) {
                        TraceItemBlockChainData traceItemBlockChainData = new TraceItemBlockChainData();
                        traceItemBlockChainData.setBackgroundDrawableColor(Color.WHITE);
                        traceItemBlockChainData.setTextColor(Color.WHITE);
                        traceItemBlockChainData.setDrawableColor(Color.WHITE);
                        traceItemBlockChainData.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                        traceItemBlockChainData.setAlpha(25);
                        traceItemBlockChainData.setDataHash(traceNumberRecord.getTraceNumberRecordBlockchain().getDataHash());
                        traceItemBlockChainData.setDataInfo(traceNumberRecord.getTraceNumberRecordBlockchain().getDataInfo());
                        traceItemBlockChainData.setCreateTime(traceNumberRecord.getTraceNumberRecordBlockchain().getCreateTime());
                        traceItemBlockChainData.setTxHash(traceNumberRecord.getTraceNumberRecordBlockchain().getTxHash());
                        traceItemBlockChainData.setTitle("解码区块链信息");

                        itemList.add(traceItemBlockChainData);
                    }

                    // The loop stops at the first successful record even if it added no row, so
                    // older records are never tried.
                    break;
                }
            }
        }

        // 第一次成功查询记录
        if (traceNumber.getTraceNumberRecords() != null && traceNumber.getTraceNumberRecords().size() > 0) {
            // 按照查询时间排序
            Collections.sort(traceNumber.getTraceNumberRecords(), (firstRecord, secondRecord) -> {
                return compareRecordTimeAsc(firstRecord, secondRecord);
            });
            // Re-sorted oldest first, so this finds the earliest successful record for the
            // first-query time and place.
            for (int index = 0; index < traceNumber.getTraceNumberRecords().size(); index++) {
                TraceNumberRecord traceNumberRecord = traceNumber.getTraceNumberRecords().get(index);
                if (traceNumberRecord.getTraceNumberStatus().getId() == 6) {
                    // 第一次查询时间显示
                    TraceItemHistoryData traceItemHistoryData = new TraceItemHistoryData();
                    // Keeps the text before the first ".0", so "10:15:30.0" becomes "10:15:30".
                    String time = traceNumberRecord.getCreateTime().toString();
                    if (time.endsWith(".0")) {
                        time = time.split("\\.0")[0];
                    }
                    traceItemHistoryData.setTime(time);

                    traceItemHistoryData.setShowRecords(true);

                    traceItemHistoryData.setLocationTitle(getString(R.string.s2i_result_query_first_local));
                    traceItemHistoryData.setTimeTitle(getString(R.string.s2i_result_query_first_time));
                    // Province and city are joined with no separator.
                    traceItemHistoryData.setLocation(traceNumberRecord.getProvince() + traceNumberRecord.getCity());
                    itemList.add(traceItemHistoryData);

                    break;
                }
            }
        }
        // 是否异地重复，异地重复场景，显示对应的提示信息
        TraceTransregionalModel traceTransregionalModel = traceNumberSharingResponse.getTraceTransregionalModel();
        if (traceProduct != null && traceProduct.isShowTransregional() && traceTransregionalModel != null) {
            TraceItemIdentifyData traceItemIdentifyData = new TraceItemIdentifyData();
            traceItemIdentifyData.setResult(traceTransregionalModel.getMessage());
            // Any non-zero code from the cross-region model marks the row as success.
            traceItemIdentifyData.setSuccess(traceTransregionalModel.getCode() != 0 ? true : false);
            itemList.add(traceItemIdentifyData);
        }

        // 批次信息，只显示设置为显示的条目
        if (traceBatch != null && !TextUtils.isEmpty(traceBatch.getBatchJson())) {
            Type type = new TypeToken<List<TraceItemInfoData>>() {
            }.getType();

            // Batch fields come as a JSON array; the section title is added only when at least one
            // entry has isShow true, counted by the same frequency-with-equals trick as the scan
            // count.
            List<TraceItemInfoData> traceItemInfoDataList = new Gson().fromJson(traceBatch.getBatchJson(), type);

            if (traceItemInfoDataList != null && traceItemInfoDataList.size() > 0 &&
                    Collections.frequency(traceItemInfoDataList, new TraceItemInfoData() {
                        @Override
                        public boolean equals(Object obj) {
                            if (obj instanceof TraceItemInfoData)
                                return ((TraceItemInfoData) obj).isShow();
                            return super.equals(obj);
                        }
                    }) != 0) {
                TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
                traceItemTitleData.setTitle(getString(R.string.s2i_reuslt_trace_info));
                traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_sy);

                itemList.add(traceItemTitleData);

                for (TraceItemInfoData traceItemInfoData : traceItemInfoDataList) {
                    if (traceItemInfoData.isShow()) {
                        itemList.add(traceItemInfoData);
                    }
                }

                // Since at least one shown entry was just appended, the last row is always a
                // TraceItemInfoData here, and it gets extra bottom padding to close the section.
                if (itemList.get(itemList.size() - 1) instanceof TraceItemInfoData) {
                    ((TraceItemInfoData) itemList.get(itemList.size() - 1)).setAddBottomPadding(true);
                }
            }
        }

        // 产品信息标题
        if (traceProduct != null && !TextUtils.isEmpty(traceProduct.getInformationTitle())) {
            // Product title and content are checked separately, so either can appear without the
            // other.
            TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
            traceItemTitleData.setTitle(traceProduct.getInformationTitle());
            traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_xx);
            itemList.add(traceItemTitleData);
        }
        // 产品信息内容
        if (traceProduct != null && !TextUtils.isEmpty(traceProduct.getInformation())) {
            // The content row is a TraceItemDescriptionData, the same kind of row used for the
            // serial and logistics numbers below.
            TraceItemDescriptionData traceItemDescriptionData = new TraceItemDescriptionData();
            traceItemDescriptionData.setContent(traceProduct.getInformation());
            itemList.add(traceItemDescriptionData);
        }

        // 产品编码, 这种格式，显示标题和描述
        if (traceProduct != null && traceProduct.isShowProductSerialnumber() && !TextUtils.isEmpty(traceNumber.getProductSerialnumber())) {
            // 显示标题
            TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
            traceItemTitleData.setTitle(getString(R.string.s2i_result_product_index));
            traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_cpbh);
            itemList.add(traceItemTitleData);

            // 显示描述
            TraceItemDescriptionData traceItemDescriptionData = new TraceItemDescriptionData();
            traceItemDescriptionData.setContent(traceNumber.getProductSerialnumber());
            itemList.add(traceItemDescriptionData);
        }

        // 物流编码, 这种格式，显示标题和描述
        if (traceProduct != null && traceProduct.isShowLogisticsNumber() && !TextUtils.isEmpty(traceNumber.getLogisticsNumber())) {
            // 显示标题
            TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
            traceItemTitleData.setTitle(getString(R.string.s2i_result_logistics_index));
            traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_wlbh);
            itemList.add(traceItemTitleData);

            // 显示描述
            TraceItemDescriptionData traceItemDescriptionData = new TraceItemDescriptionData();
            traceItemDescriptionData.setContent(traceNumber.getLogisticsNumber());
            itemList.add(traceItemDescriptionData);
        }

        // 产品区块链
        // 区块链信息, 匹配最新的一条
        if (traceProduct != null && traceProduct.isShowBlockchain()) {
            // The last list element is taken as the newest product chain entry; an empty hash
            // means no row.
            List<TraceProductBlockchain> traceProductBlockchainList = traceProduct.getTraceProductBlockchains();
            if (traceProductBlockchainList != null && traceProductBlockchainList.size() > 0) {
                TraceProductBlockchain traceProductBlockchain = traceProductBlockchainList.get(traceProductBlockchainList.size() - 1);
                if (traceProductBlockchain != null && !TextUtils.isEmpty(traceProductBlockchain.getDataHash())) {
                    // The inverse of the scan chain row: white background with theme-colored text
                    // and icon.
                    TraceItemBlockChainData traceItemBlockChainData = new TraceItemBlockChainData();
                    traceItemBlockChainData.setBackgroundDrawableColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                    traceItemBlockChainData.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                    traceItemBlockChainData.setDrawableColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                    traceItemBlockChainData.setBackgroundColor(Color.WHITE);
                    traceItemBlockChainData.setAlpha(25);
                    traceItemBlockChainData.setDataHash(traceProductBlockchain.getDataHash());
                    traceItemBlockChainData.setDataInfo(traceProductBlockchain.getDataInfo());
                    traceItemBlockChainData.setTxHash(traceProductBlockchain.getTxHash());
                    traceItemBlockChainData.setCreateTime(traceProductBlockchain.getCreateTime());
                    traceItemBlockChainData.setTitle("产品区块链信息");

                    itemList.add(traceItemBlockChainData);
                }
            }
        }

        // The security row is appended last for every response that has a trace number; its
        // security view click opens the decode-success screen.
        final TraceItemSecurityData traceItemSecurityData = new TraceItemSecurityData();

        itemList.add(traceItemSecurityData);
    }

    }
