/*
 * Displays the detection parameters the app currently builds, read-only, as "name:value" lines:
 * one text block for the OpenCV parameters and one for the Slavi parameters. The Slavi set depends
 * on a crop rectangle, which is computed from the stored camera preview size when one is saved.
 * Nothing is written back; the screen only shows what Constants builds at the moment it opens.
 */
package com.selvara.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.s2idetect.SlaviDetectParam;
import com.selvara.s2iopencv.OpenCVDetectParam;
import com.selvara.s2iopencv.OpenCVUtils;
import com.selvara.s2iopencv.Rect;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

import java.util.Locale;

public class S2iViewParamsActivity extends AbsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_view_params);
        setCustomTitle("查看参数");
        enableBackBtn();
        TextView tv_view_opencv_params_detail = findViewById(R.id.tv_view_opencv_params_detail);
        TextView tv_view_slavi_params_detail = findViewById(R.id.tv_view_slavi_params_detail);
        // A null result from buildOpenCvParamsText shows as empty text in the TextView.
        tv_view_opencv_params_detail.setText(buildOpenCvParamsText());
        tv_view_slavi_params_detail.setText(buildSlaviParamsText());

    }

    private String buildOpenCvParamsText() {
        OpenCVDetectParam openCVDetectParam = Constants.buildOpenCvDetectParam();
        // When no OpenCV parameters are built, the result is null rather than an empty template.
        if (openCVDetectParam == null)
            return null;
        // Each %d needs an integer field and each %f a float or double; a mismatch makes format
        // throw IllegalFormatConversionException. %f prints six decimals, so 0.5 becomes
        // "0.500000", and the default locale picks the decimal separator, so some locales show
        // "0,500000". Every line after the first starts with a space because the lines are joined
        // with "\n ".
        return String.format(Locale.getDefault(),
                "min_sharpness:%d\n " +
                        "max_reflection:%d\n " +
                        "min_size_ratio:%f\n " +
                        "max_size_ratio:%f\n " +
                        "frame_width:%d\n " +
                        "focus_length:%f\n " +
                        "rescale_factor:%f\n " +
                        "min_brightness:%d\n " +
                        "max_brightness:%d\n " +
                        "auto_zoom:%f\n " +
                        "border_size:%d\n " +
                        "resize_width:%d\n " +
                        "resize_height:%d\n " +
                        "is_auto_zoomed:%d\n " +
                        "no_opencv:%d\n " +
                        "detect_mseq:%d\n " +
                        "qrcode_with_selvara:%d\n " +
                        "current_dpi:%d\n " +
                        "reduce_sharpness_ratio:%f"
                , openCVDetectParam.min_sharpness
                , openCVDetectParam.max_reflection
                , openCVDetectParam.min_size_ratio
                , openCVDetectParam.max_size_ratio
                , openCVDetectParam.frame_width
                , openCVDetectParam.focus_length
                , openCVDetectParam.rescale_factor
                , openCVDetectParam.min_brightness
                , openCVDetectParam.max_brightness
                , openCVDetectParam.auto_zoom
                , openCVDetectParam.border_size
                , openCVDetectParam.resize_width
                , openCVDetectParam.resize_height
                , openCVDetectParam.is_auto_zoomed
                , openCVDetectParam.no_opencv
                , openCVDetectParam.detect_mseq
                , openCVDetectParam.qrcode_with_selvara
                , openCVDetectParam.current_dpi
                , openCVDetectParam.reduce_sharpness_ratio
        );
    }

    private String buildSlaviParamsText() {
        // Stays a freshly constructed Rect when no preview size is saved, and is then passed
        // unchanged to buildSlaviDetectParam.
        Rect currentCropRect = new Rect();
        OpenCVUtils openCVUtils = new OpenCVUtils();
        String previewSize = GlobInfo.getConfigValue("currentPreviewSize", null);
        // Expects "WIDTHxHEIGHT": "1280x720" gives 1280 and 720. Both parts must parse as
        // integers, or parseInt throws NumberFormatException.
        if (!TextUtils.isEmpty(previewSize) && previewSize.contains("x")) {
            String[] sizeArr = previewSize.split("x");
            int previewWidth = Integer.parseInt(sizeArr[0]);
            int previewHeight = Integer.parseInt(sizeArr[1]);
            // The crop comes from the preview size together with the focus box width and the
            // picture border and width settings from Constants, with currentCropRect passed as the
            // target.
            openCVUtils.getCropArea(previewWidth, previewHeight, GlobInfo.M_PREVIEWHEIGHT, Constants.getFocusBoxWidth(), Constants.getS2iPicBorderValue(), Constants.getS2iPicWidthValue(), currentCropRect);
        }
        SlaviDetectParam param = Constants.buildSlaviDetectParam(currentCropRect);
        // Same format rules as the OpenCV text, except that here the first line also starts with a
        // space and the block ends with a newline.
        return String.format(Locale.getDefault(),
                " image_rotate:%d\n " +
                        "crop_center_x:%d\n " +
                        "crop_center_y:%d\n " +
                        "crop_width:%d\n " +
                        "crop_height:%d\n " +
                        "resize_width:%d\n " +
                        "resize_height:%d\n " +
                        "border_size:%d\n " +
                        "min_dist_bw:%d\n " +
                        "min_sharpness:%d\n " +
                        "min_mseq_intensitive:%d\n " +
                        "min_mseq_snr:%f\n " +
                        "min_brightness:%d\n " +
                        "max_brightness:%d\n " +
                        "min_rescale_factor:%f\n " +
                        "max_rescale_factor:%f\n " +
                        "offset_y:%d\n " +
                        "improve_histogram:%d\n " +
                        "thumbnail:%d\n " +
                        "detect_rotate:%d\n " +
                        "invert_image:%d\n " +
                        "color_channel:%d\n " +
                        "no_detect:%d\n " +
                        "no_mseq:%d\n " +
                        "detect_center:%d\n " +
                        "rescale_factor:%f\n " +
                        "code_type:%d\n"
                , param.image_rotate
                , param.crop_center_x
                , param.crop_center_y
                , param.crop_width
                , param.crop_height
                , param.resize_width
                , param.resize_height
                , param.border_size
                , param.min_dist_bw
                , param.min_sharpness
                , param.min_mseq_intensitive
                , param.min_mseq_snr
                , param.min_brightness
                , param.max_brightness
                , param.min_rescale_factor
                , param.max_rescale_factor
                , param.offset_y
                , param.improve_histogram
                , param.thumbnail
                , param.detect_rotate
                , param.invert_image
                , param.color_channel
                , param.no_detect
                , param.no_mseq
                , param.detect_center
                , param.rescale_factor
                , param.code_type
        );
    }
}
