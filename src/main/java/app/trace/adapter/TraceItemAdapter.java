/*
 * Binds a mixed list of trace-result rows to a RecyclerView, where each entry's item type picks
 * both a layout registered in initItemTypes and a branch of convert. The constructor reads the
 * theme color once, and most branches tint backgrounds, icons and text with it on every bind. Some
 * branches defer work: image rows build a Banner whose pages load through Fresco, description rows
 * may parse HTML on a worker thread with loadDrawable fetching embedded images, and failure rows
 * post bindFailureItem so it runs after layout, when measured widths exist. The useHtml flag, set
 * only through the three-argument constructor, decides whether description rows show parsed HTML
 * or the raw string.
 */
package app.trace.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.adapterData.trace.TraceItemAddressInfoData;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemFailureData;
import com.selvara.adapterData.trace.TraceItemHistoryData;
import com.selvara.adapterData.trace.TraceItemIdentifyData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemInfoData;
import com.selvara.adapterData.trace.TraceItemScanData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.LanguageUtil;
import com.selvara.util.RLog;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * Multi-type adapter: the entity's getItemType value selects the layout registered for it, and
 * convert fills that layout, casting the entity to the data class each type expects.
 */
public class TraceItemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    // 是否使用 html
    private boolean useHtml = false;
    /**
     * Parsed once from the theme color string, so a later change to that setting is not seen by
     * this adapter; Color.parseColor throws IllegalArgumentException if the string is not a color.
     */
    private final int themeColor;

    /**
     * Registers the item types here, so the adapter is ready to bind as soon as construction ends.
     */
    public TraceItemAdapter(Context context, List<MultiItemEntity> list) {
        super(list);
        this.themeColor = Color.parseColor(GlobInfo.getThemeColor(context));
        initItemTypes();
    }

    /**
     * Delegates first and only then sets useHtml; this order is harmless because initItemTypes
     * never reads the flag.
     */
    public TraceItemAdapter(Context context, List<MultiItemEntity> list, boolean useHtml) {
        this(context, list);
        this.useHtml = useHtml;
    }

    /**
     * The numbers here must match the case labels in convert; 8 and 9 are not registered. Being
     * protected and called from the constructor, an override in a subclass runs before that
     * subclass's own constructor body and field initializers.
     */
    protected void initItemTypes() {
        addItemType(0, R.layout.item_s2i_dec_trace_image);
        addItemType(1, R.layout.item_s2i_dec_trace_scan);
        addItemType(2, R.layout.item_s2i_dec_trace_blockchain);
        addItemType(3, R.layout.item_s2i_dec_trace_history);
        addItemType(4, R.layout.item_s2i_dec_trace_identify_flee);
        addItemType(5, R.layout.item_s2i_dec_trace_title);
        addItemType(6, R.layout.item_s2i_dec_trace_info);
        addItemType(7, R.layout.item_s2i_dec_trace_description);

        addItemType(10, R.layout.item_s2i_dec_trace_security);
        addItemType(11, R.layout.item_s2i_dec_failure);
        addItemType(12, R.layout.item_s2i_decode_address_info);
        addItemType(13, R.layout.item_s2i_decode_image_info);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // Each case casts the item to one data class, so an entity whose type number does not
        // match its class fails with ClassCastException.
        int type = item.getItemType();
        switch (type) {
            // Tints both button backgrounds with the theme color and both icons white, then makes
            // both buttons visible.
            case 13:
                // 详情和图表按钮
                View scanBgView = helper.getView(R.id.s2i_view_decode_button_background);
                scanBgView.setBackgroundTintList(ColorStateList.valueOf(themeColor));
                final Drawable scanIcDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_decode_ckgd);
                if (scanIcDrawable != null) {
                    // wrap plus mutate gives this row its own drawable state, so the white tint
                    // does not spread to other users of the same resource.
                    Drawable scanIcon = DrawableCompat.wrap(scanIcDrawable).mutate();
                    DrawableCompat.setTint(scanIcon, Color.WHITE);
                    ImageView scanImageView = helper.getView(R.id.s2i_view_decode_button_imageView);
                    scanImageView.setImageDrawable(scanIcon);
                }
                scanBgView.setVisibility(View.VISIBLE);
                View lineBgView = helper.getView(R.id.s2i_view_chart_button_background);
                lineBgView.setBackgroundTintList(ColorStateList.valueOf(themeColor));
                final Drawable lineIcDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_decode_sstb);
                if (lineIcDrawable != null) {
                    Drawable lineIcon = DrawableCompat.wrap(lineIcDrawable).mutate();
                    DrawableCompat.setTint(lineIcon, Color.WHITE);
                    ImageView lineImageView = helper.getView(R.id.s2i_view_chart_button_imageView);
                    lineImageView.setImageDrawable(lineIcon);
                }
                lineBgView.setVisibility(View.VISIBLE);
                break;
            case 0:

                // A non-null image list is shown as a swiping banner; a null list falls back to
                // the single bitmap the item carries.
                TraceItemImageData imageData = (TraceItemImageData) item;
                List<String> images = imageData.getImages();

                if (images != null) {
                    Banner banner = helper.getView(R.id.banner_dec_trace_picture);
                    // A new BannerAdapter is created on each bind, so a recycled row always shows
                    // the current item's list.
                    banner.setAdapter(new BannerAdapter<String, ImageViewHolder>(images) {
                                @Override
                                public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
                                    // Pages are built in code rather than inflated: full size, a
                                    // 300 ms fade-in, and the image scaled to fit inside the page.
                                    SimpleDraweeView imageView = new SimpleDraweeView(TraceItemAdapter.this.getContext());
                                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    imageView.setHierarchy(new GenericDraweeHierarchyBuilder(TraceItemAdapter.this.getContext().getResources())
                                            .setFadeDuration(300)
                                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                            .build());
                                    return new ImageViewHolder(imageView);
                                }

                                @Override
                                public void onBindView(ImageViewHolder holder, String data, int position, int size) {
                                    // Each list entry is treated as a URI string and handed to
                                    // Fresco as is.
                                    Uri uri = Uri.parse(data);
                                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                                @Override
                                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                                    // With a single image, the page and banner take that
                                                    // image's own proportions; with several, the fixed
                                                    // height set below is kept and only the scale type
                                                    // is set.
                                                    if (imageInfo != null) {
                                                        if (images.size() == 1) {
                                                            holder.image.setAspectRatio(1.0f * imageInfo.getWidth() / imageInfo.getHeight());
                                                            // Posted so the height change runs after the current
                                                            // layout pass rather than inside the image callback.
                                                            banner.post(() -> setBannerHeight(banner, imageInfo));
                                                        }
                                                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                    }
                                                }

                                                // Height is the image's height-to-width ratio times
                                                // the screen width; for an 800x600 image and a 1080
                                                // px screen width it is 600/800 * 1080 = 810. The
                                                // cast requires the banner to sit in a
                                                // ConstraintLayout.
                                                private static void setBannerHeight(Banner banner, ImageInfo info) {
                                                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) banner.getLayoutParams();
                                                    int height = (int) (1.0F * info.getHeight() / info.getWidth() * GlobInfo.M_NSCREENWIDTH);
                                                    layoutParams.height = height;
                                                    banner.setLayoutParams(layoutParams);
                                                }
                                            })
                                            .setUri(uri)
                                            .build();
                                    holder.image.setController(controller);
                                }
                            })
                            .setIndicator(new CircleIndicator(getContext()))
                            .setIndicatorSelectedColor(Color.parseColor(GlobInfo.getThemeColor(getContext())));
                    // With more than one image, height comes from the proportions of a bundled
                    // drawable; for intrinsic size 300x200 and screen width 1080 it is 200/300 *
                    // 1080 = 720. If the drawable is missing, the current params are set back
                    // unchanged.
                    if (images.size() > 1) {
                        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_seg_verified);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) banner.getLayoutParams();
                        if (drawable != null) {
                            int height = (int) (1.0F * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() * GlobInfo.M_NSCREENWIDTH);
                            layoutParams.height = height;
                        }
                        banner.setLayoutParams(layoutParams);
                    }
                    // Starts the banner after its adapter, indicator and size are in place.
                    banner.start();
                } else {
                    ((ImageView) helper.getView(R.id.iv_dec_success_face_view)).setImageBitmap(imageData.getBitmap());
                }
                break;
            case 1:
                // Builds the scan-count text: the title is split at its first newline, the part
                // before it shown gray at 15 dp, and the part after it styled according to the
                // count.
                TraceItemScanData scanData = (TraceItemScanData) item;

                // Whole row takes the theme color; the rounded panel on top of it is white at 230
                // of 255 alpha.
                helper.itemView.setBackgroundColor(themeColor);

                Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_trace_corner_background);
                if (background != null) {
                    Drawable bg = DrawableCompat.wrap(background).mutate();
                    bg.setTint(Color.WHITE);
                    // 256 * 90 / 100 in integer arithmetic is 23040 / 100 = 230, roughly 90
                    // percent opacity.
                    bg.setAlpha(256 * 90 / 100);
                    helper.getView(R.id.v_corner_background).setBackground(bg);
                }

                // The label icon is tinted with the theme color so it stands out on the white
                // panel.
                Drawable label = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_label);
                if (label != null) {
                    Drawable lbl = DrawableCompat.wrap(label).mutate();
                    lbl.setTint(themeColor);
                    ((ImageView) helper.getView(R.id.iv_dec_trace_label)).setImageDrawable(lbl);
                }

                TextView scanNumberView = helper.getView(R.id.tv_dec_trace_query_numbers);
                SpannableStringBuilder builder = new SpannableStringBuilder(scanData.getIdentifyTitle());
                // index is the position of the first newline. Every span below assumes the title
                // holds a newline with at least as many characters after it as the offsets used.
                int index = scanData.getIdentifyTitle().indexOf("\n");
                int length = scanData.getIdentifyTitle().length();
                // For a count of one, the character spans depend on the current language, because
                // the highlighted words differ in length per translation: after the newline a
                // first run is shown large (36 dp) in theme color, a second run at 15 dp in theme
                // color, and the rest gray.
                if (scanData.getIdentifyNum() == 1) {
                    builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(15, true), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    switch (LanguageUtil.getCurrentLanguage()) {
                        // Chinese: one large character, then one theme-colored character.
                        case S2I_LANGUAGE_ZH:
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 2, index + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 2, index + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), index + 3, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 3, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        // French: eight large characters, then five theme-colored ones.
                        case S2I_LANGUAGE_FR:
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 9, index + 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 9, index + 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), index + 14, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 14, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        // German: ten large characters, then four theme-colored ones.
                        case S2I_LANGUAGE_DE:
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 11, index + 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 11, index + 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), index + 15, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 15, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        // Japanese: one large character, then two theme-colored ones.
                        case S2I_LANGUAGE_JP:
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 2, index + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 2, index + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), index + 4, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 4, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        // Any other language: one large character, then three theme-colored ones.
                        default:
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(themeColor), index + 2, index + 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 2, index + 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), index + 5, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            builder.setSpan(new AbsoluteSizeSpan(15, true), index + 5, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                    }
                    scanNumberView.setText(builder);
                } else if (scanData.getIdentifyNum() == 0) {
                    builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(15, true), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(30, true), index + 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    // For other counts the large run is as wide as the number's decimal text; for
                    // title "Scanned\n125 times", index is 7, length 17 and tokenLength 3, so
                    // characters 8 to 11 ("125") are 36 dp and 11 to 17 (" times") are 15 dp, all
                    // in theme color.
                    int tokenLength = String.valueOf(scanData.getIdentifyNum()).length();
                    builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wenligray)), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(15, true), 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(themeColor), index + 1, index + 1 + tokenLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(36, true), index + 1, index + 1 + tokenLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(themeColor), index + 1 + tokenLength, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(15, true), index + 1 + tokenLength, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // Runs after every branch, so the zero and many cases also get their styled text
                // here.
                scanNumberView.setText(builder);

                // The hint is hidden when null or empty, and otherwise shown and set, so a
                // recycled row never keeps an earlier hint.
                TextView identifyHintView = helper.getView(R.id.tv_dec_trace_not_first);
                if (TextUtils.isEmpty(scanData.getIdentifyHint())) {
                    identifyHintView.setVisibility(View.GONE);
                } else {
                    identifyHintView.setVisibility(View.VISIBLE);
                    identifyHintView.setText(scanData.getIdentifyHint());
                }

                // underline logic
                // all others are kept the default.
                int pos = getData().indexOf(item);
                // pos comes from indexOf, which returns the first equal entry or -1; with -1 the
                // check below looks at the first row.
                View underlineView = helper.getView(R.id.v_bottom_holder);
                // The underline is hidden only when the next row is a blockchain or history row;
                // it is shown when this row is last or is followed by any other type.
                if (getData().size() > pos + 1) {
                    if (getData().get(pos + 1) instanceof TraceItemBlockChainData || getData().get(pos + 1) instanceof TraceItemHistoryData) {
                        underlineView.setVisibility(View.GONE);
                    } else {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    underlineView.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Unlike most rows, every color here comes from the item: row background, panel
                // tint and alpha, text and icon colors.
                TraceItemBlockChainData itemBlockChainData = (TraceItemBlockChainData) item;
                helper.itemView.setBackgroundColor(itemBlockChainData.getBackgroundColor());

                helper.setText(R.id.tv_dec_trace_blockchain_number, itemBlockChainData.getDataHash());

                Drawable chainBackground = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_blockchain_corner_background);
                if (chainBackground != null) {
                    Drawable bg = DrawableCompat.wrap(chainBackground).mutate();
                    // The panel drawable is mutated first, so the item's alpha and tint apply to
                    // this row only.
                    bg.setAlpha(itemBlockChainData.getAlpha());
                    bg.setTint(itemBlockChainData.getBackgroundDrawableColor());
                    helper.getView(R.id.v_chain_background).setBackground(bg);
                }
                TextView blockchainTitle = helper.getView(R.id.tv_dec_trace_blockchain_title);
                blockchainTitle.setTextColor(itemBlockChainData.getTextColor());
                blockchainTitle.setText(itemBlockChainData.getTitle());

                Drawable chainDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_blockchain);
                if (chainDrawable != null) {
                    Drawable chainIcon = DrawableCompat.wrap(chainDrawable).mutate();
                    chainIcon.setTint(itemBlockChainData.getDrawableColor());
                    // The chain icon goes on the start side of the title.
                    blockchainTitle.setCompoundDrawablesWithIntrinsicBounds(chainIcon, null, null, null);
                }

                TextView chainNumberView = helper.getView(R.id.tv_dec_trace_blockchain_number);
                chainNumberView.setTextColor(itemBlockChainData.getTextColor());
                Drawable traceDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_into_trace);
                if (traceDrawable != null) {
                    Drawable traceIcon = DrawableCompat.wrap(traceDrawable).mutate();
                    traceIcon.setTint(itemBlockChainData.getDrawableColor());
                    // Index 0 of getCompoundDrawables is the left drawable; passing it back keeps
                    // any existing left icon while the arrow is added on the right.
                    chainNumberView.setCompoundDrawablesWithIntrinsicBounds(chainNumberView.getCompoundDrawables()[0], null, traceIcon, null);
                }
                break;
            case 3:
                // Background is the theme color; the records button is shown or hidden per item,
                // and four text fields are filled from the item.
                TraceItemHistoryData historyData = (TraceItemHistoryData) item;
                helper.itemView.setBackgroundColor(themeColor);
                if (historyData.isShowRecords()) {
                    helper.getView(R.id.btn_dec_scan_history).setVisibility(View.VISIBLE);
                } else {
                    helper.getView(R.id.btn_dec_scan_history).setVisibility(View.GONE);
                }

                helper.setText(R.id.tv_dec_trace_time, historyData.getTime())
                        .setText(R.id.tv_dec_trace_location, historyData.getLocation())
                        .setText(R.id.tv_dec_trace_time_title, historyData.getTimeTitle())
                        .setText(R.id.tv_dec_trace_location_title, historyData.getLocationTitle());
                break;
            case 4:
                // Result text is theme-colored on success and a fixed color on failure, over a
                // panel tinted with the theme color at low alpha.
                TraceItemIdentifyData identifyData = (TraceItemIdentifyData) item;
                helper.setTextColor(R.id.tv_dec_trace_identify_flee, identifyData.isSuccess() ? themeColor : Color.parseColor("#fe8085"));
                helper.setText(R.id.tv_dec_trace_identify_flee, identifyData.getResult());
                Drawable backgrondIdentify = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_trace_corner_top_background);
                if (backgrondIdentify != null) {
                    Drawable bg = DrawableCompat.wrap(backgrondIdentify).mutate();
                    // 10 * 256 / 100 in integer arithmetic is 25 of 255, about 10 percent opacity.
                    bg.setAlpha(10 * 256 / 100);
                    bg.setTint(themeColor);
                    helper.getView(R.id.v_trace_identify).setBackground(bg);
                }
                break;
            // Title row: same faint themed panel as the identify row, with an icon taken from the
            // item's drawable id.
            case 5:
                TextView titleView = helper.getView(R.id.tv_trace_info_title);
                TraceItemTitleData titleData = (TraceItemTitleData) item;
                Drawable backgrondIdentifyTitle = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_trace_corner_top_background);
                if (backgrondIdentifyTitle != null) {
                    Drawable bg = DrawableCompat.wrap(backgrondIdentifyTitle).mutate();
                    bg.setAlpha(10 * 256 / 100);
                    bg.setTint(themeColor);
                    titleView.setBackground(bg);
                }
                helper.setText(R.id.tv_trace_info_title, titleData.getTitle());
                // ContextCompat.getDrawable throws Resources.NotFoundException for an id that is
                // not a resource; that is caught and logged, and the title keeps its text without
                // an icon.
                try {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), titleData.getDrawableId()), null, null, null);
                } catch (Exception e) {
                    RLog.i(getClass().getName(), "unavailable drawable id");
                }
                break;
            case 6:
                // Key and value pairs; the flag picks a bottom padding of 15 dp and a rounded
                // background, or no bottom padding and a flat color.
                TraceItemInfoData infoData = (TraceItemInfoData) item;
                helper.setText(R.id.tv_dec_trace_info_title, infoData.getKey())
                        .setText(R.id.tv_dec_trace_info_detail, infoData.getValue());

                if (infoData.isAddBottomPadding()) {
                    helper.itemView.setPadding(helper.itemView.getPaddingStart(), 0, helper.itemView.getPaddingRight(), DisplayUtil.dpToPx(getContext(), 15.0F));
                    helper.itemView.setBackgroundResource(R.drawable.s2i_shape_decode_result_background);
                } else {
                    // Both branches set padding and background, because rows are recycled and a
                    // view last bound with the other style would otherwise keep it.
                    helper.itemView.setPadding(helper.itemView.getPaddingStart(), 0, helper.itemView.getPaddingRight(), 0);
                    // Resource 0 removes the drawable background before the flat color is applied.
                    helper.itemView.setBackgroundResource(0);
                    helper.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.color_f8f8f8));
                }
                break;
            case 7:
                TraceItemDescriptionData data = (TraceItemDescriptionData) item;
                String content = data.getContent();
                CharSequence descriptionContent = content;
                Spanned spanned = null;
                TextView descriptionView = helper.getView(R.id.tv_dec_trace_description);
                // The tag records which content this view was bound to; the worker thread's result
                // is applied only if the tag still matches, since the view may have been rebound
                // meanwhile.
                descriptionView.setTag(content);
                // Images are only loaded on API 24 and later, where empty content leaves spanned
                // null: the text shows at once, and again with its images once a worker thread has
                // fetched them, if the row still shows this content. On older versions the plain
                // fromHtml call is used and loads no images. The HTML result is shown only when
                // useHtml is set. Otherwise the raw string is shown as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!TextUtils.isEmpty(descriptionContent)) {
                        spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
                        if (useHtml) {
                            // Each bind with useHtml and non-empty content starts a new thread,
                            // because loadDrawable opens network streams and must stay off the
                            // main thread.
                            new Thread(() -> {
                                Spanned withImages = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT, TraceItemAdapter::loadDrawable, null);
                                // The result is handed back through post, because the TextView may
                                // only be changed on the main thread.
                                descriptionView.post(() -> {
                                    if (content.equals(descriptionView.getTag())) {
                                        descriptionView.setText(withImages);
                                    }
                                });
                            }).start();
                        }
                    }
                } else {
                    // Older versions use the one-argument fromHtml, which loads no images.
                    spanned = Html.fromHtml(content);
                }
                // This is the text shown immediately; with useHtml on API 24+ it may be replaced
                // later by the version with images.
                helper.setText(R.id.tv_dec_trace_description, useHtml ? spanned : descriptionContent);
                break;
            case 10:
                // Security row: text, faint panel, left security icon and right arrow, all in the
                // theme color.
                TextView securityView = helper.getView(R.id.tv_dec_trace_security);
                securityView.setTextColor(themeColor);

                Drawable securityBackground = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_blockchain_corner_background);
                if (securityBackground != null) {
                    Drawable bg = DrawableCompat.wrap(securityBackground).mutate();
                    bg.setAlpha(10 * 256 / 100);
                    bg.setTint(themeColor);
                    securityView.setBackground(bg);
                }
                Drawable securityDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_security);
                if (securityDrawable != null) {
                    Drawable securityIcon = DrawableCompat.wrap(securityDrawable).mutate();
                    securityIcon.setTint(themeColor);
                    securityView.setCompoundDrawablesWithIntrinsicBounds(securityIcon, null, null, null);
                }
                Drawable securityTraceDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_ic_into_trace);
                if (securityTraceDrawable != null) {
                    Drawable securityTraceIcon = DrawableCompat.wrap(securityTraceDrawable).mutate();
                    securityTraceIcon.setTint(themeColor);
                    // Reuses the left drawable just set, so both icons stay when the arrow is
                    // added on the right.
                    securityView.setCompoundDrawablesWithIntrinsicBounds(securityView.getCompoundDrawables()[0], null, securityTraceIcon, null);
                }
                break;
            case 11:
                // Failure row: frames and comparison icon depend on scan mode, plus an animated
                // help image and the current capture shown with rounded corners.
                TraceItemFailureData failureData = (TraceItemFailureData) item;
                SimpleDraweeView gifView = helper.getView(R.id.gif_help);
                // For QR-code mode, fixed icons are set directly; other modes need the measured
                // size of the current image, so their setup is posted until after layout.
                if (failureData.getScanMode() == BaseScanMode.ScanModel.ENUM_SCAN_STATE_S2I_QRCODE.ordinal()) {
                    helper.setImageResource(R.id.iv_dec_right_icon, R.drawable.s2i_qrcode_icon)
                            .setImageResource(R.id.iv_dec_frame_left, R.drawable.s2i_qrkuang_icon)
                            .setImageResource(R.id.iv_dec_frame_right, R.drawable.s2i_qrkuang_icon);
                } else {
                    helper.itemView.post(() -> bindFailureItem(helper, failureData));
                }
                // The animation resource is chosen by scan mode: one for the LUPE mode, another
                // for all other modes, and it plays on its own once loaded.
                gifView.setController(Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(true)
                        .setUri(UriUtil.getUriForResourceId(failureData.getScanMode() == BaseScanMode.ScanModel.ENUM_SCAN_STATE_LUPE.ordinal() ? R.drawable.s2i_help_lg_size_fail : R.drawable.s2i_fail))
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                // The view takes the loaded image's proportions; if no image info
                                // arrives it is hidden.
                                if (imageInfo != null) {
                                    gifView.setAspectRatio(1.0F * imageInfo.getWidth() / imageInfo.getHeight());
                                } else {
                                    gifView.setVisibility(View.GONE);
                                }
                            }
                        })
                        .build());
                // The capture arrives as a Base64 string and is decoded to a bitmap before
                // rounding.
                Bitmap circleImage = ImageUtil.stringToBitmap(failureData.getBase64String());
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), circleImage);
                // Corner radius is 18 dp converted to pixels for this screen.
                roundedBitmapDrawable.setCornerRadius(DisplayUtil.dpToPx(getContext(), 18.0F));
                roundedBitmapDrawable.setAntiAlias(true);

                helper.setImageDrawable(R.id.iv_dec_current_icon, roundedBitmapDrawable);
                break;
            case 12:
                // Address row: key and value texts, with the value in the theme color.
                TraceItemAddressInfoData addressInfoData = (TraceItemAddressInfoData) item;
                helper.setText(R.id.tv_s2i_decode_address_info_title, addressInfoData.getKey())
                        .setText(R.id.tv_s2i_decode_address_info_detail, addressInfoData.getValue());
                helper.setTextColor(R.id.tv_s2i_decode_address_info_detail, themeColor);
            // There is no break before default, but default only breaks, so nothing more runs.
            default:
                break;
        }
    }

    /**
     * Image getter for Html.fromHtml: opens each img source as a URL, decodes the stream to a
     * Drawable and gives it bounds equal to its intrinsic size, since Html needs bounds to lay it
     * out. Any failure, such as a malformed URL or a network error, is printed and null is
     * returned. It blocks on the network, so it is only called from the worker thread in convert.
     */
    private static Drawable loadDrawable(String source) {
        URL url;
        Drawable drawable = null;
        try {
            url = new URL(source);
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream is = url.openStream()) {
                drawable = Drawable.createFromStream(is, "");
            }
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Holder for one banner page; the cast relies on onCreateHolder always passing a
     * SimpleDraweeView.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView image;

        public ImageViewHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view;
        }
    }

    /**
     * Runs from a post after layout, because it sizes the frames from the measured width of the
     * current image, which is still 0 before layout. Both frames share one tinted drawable, and
     * the comparison icon is sized only once its image has loaded.
     */
    private void bindFailureItem(BaseViewHolder helper, TraceItemFailureData failureData) {
        Drawable shapeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.s2i_shape_dec_failure_rect);
        // requireNonNull throws NullPointerException if the shape resource cannot be loaded;
        // mutate keeps the theme tint off other users of the resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(Objects.requireNonNull(shapeDrawable)).mutate();
        wrappedDrawable.setTint(Color.parseColor(GlobInfo.getThemeColor(getContext())));
        ImageView frameLeftImage = helper.getView(R.id.iv_dec_frame_left);
        frameLeftImage.setImageDrawable(wrappedDrawable);
        ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) frameLeftImage.getLayoutParams();
        // Frame width scales the measured width; for 640 px it is 640 * 0.9087049 / 640 * 432,
        // about 392.56, truncated to 392. Height is that width / 1.2, so 392 gives 326.
        int widthAmount = (int) (helper.<ImageView>getView(R.id.iv_dec_current).getMeasuredWidth() * 0.9087049F / 640.0F * 432.0F);
        leftParams.width = widthAmount;
        leftParams.height = (int) (widthAmount / 1.2f);
        frameLeftImage.setLayoutParams(leftParams);
        ImageView frameRightImage = helper.getView(R.id.iv_dec_frame_right);
        frameRightImage.setImageDrawable(wrappedDrawable);
        ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams) frameRightImage.getLayoutParams();
        rightParams.width = widthAmount;
        // Right frame copies the left frame's size so the pair stays symmetric.
        rightParams.height = leftParams.height;
        frameRightImage.setLayoutParams(rightParams);

        SimpleDraweeView rightIcon = helper.getView(R.id.iv_dec_right_icon);
        rightIcon.setController(Fresco.newDraweeControllerBuilder()
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        if (imageInfo != null) {
                            ConstraintLayout.LayoutParams iconLayoutParams = (ConstraintLayout.LayoutParams) rightIcon.getLayoutParams();
                            // Uses the right frame's params captured above; with 392x326 frames
                            // the icon becomes 392 / 330 * 384, about 456, by 326 / 270 * 329,
                            // about 397 px.
                            iconLayoutParams.width = (int) (1.0f * rightParams.width / 330 * 384);
                            iconLayoutParams.height = (int) (1.0f * rightParams.height / 270 * 329);
                            rightIcon.setLayoutParams(iconLayoutParams);
                        }
                    }
                })
                .setUri(Uri.parse(failureData.getCompareImage()))
                .build());
    }
}
