/*
 * Collects camera capability values through setters and formats them as a multi-line text report
 * in toString. Callers fill in each value first and read the report afterwards. The only read
 * access besides toString is the exposure compensation getter.
 */
package com.selvara.camera;

import android.util.Size;

import java.util.List;

public class CameraInfo {

    private String previewFormat;
    private String previewSizes;
    private Size bestPreviewSize;
    private Size screenSize;
    private String pictureSizes;

    private boolean videoStabilizationSupported;
    /**
     * Package-private, unlike the other fields, so code in this package can assign these lists
     * directly as well as through the setters; the setters store the caller's list itself.
     */
    List<String> focusModes, sceneModes;
    private int maxZoom;

    private String exposureCompensation;


    public void setBestPreviewSize(Size bestPreviewSize) {
        this.bestPreviewSize = bestPreviewSize;
    }

    public void setPictureSizes(String pictureSizes) {
        this.pictureSizes = pictureSizes;
    }

    public void setPreviewFormat(String previewFormat) {
        this.previewFormat = previewFormat;
    }

    public void setPreviewSizes(String previewSizes) {
        this.previewSizes = previewSizes;
    }

    @Override
    public String toString() {
        // Each mode is followed by "; ", so ["auto", "macro"] becomes "auto; macro; ". A null list
        // leaves only the prefix.
        StringBuilder stringBuilder = new StringBuilder("focusModes: ");
        if (focusModes != null) {
            for (String s : focusModes
            ) {
                stringBuilder.append(s);
                stringBuilder.append("; ");
            }
        }

        StringBuilder builder = new StringBuilder("sceneModes: ");
        if (sceneModes != null) {
            for (String s : sceneModes
            ) {
                builder.append(s);
                builder.append("; ");
            }
        }

        // bestPreviewSize and screenSize are dereferenced without a null check, so both setters
        // must be called before toString or it throws NullPointerException. Sizes print as
        // width-height, e.g. 1920-1080.
        return "Camera1 API" +
                "\nHardware Level: " +
                "\npreviewFormat: " + previewFormat +
                "\npreviewSizes: " + previewSizes +
                "\nbestPreviewSize: " + bestPreviewSize.getWidth() + "-" + bestPreviewSize.getHeight() +
                "\nScreenSize: " + screenSize.getWidth() + "-" + screenSize.getHeight() +
                "\npictureSizes: " + pictureSizes +
                "\nvideoStabilizationSupported: " + videoStabilizationSupported +

                "\nfocusModes: " + stringBuilder +
                "\nmaxZoom: " + maxZoom +
                "\nsceneModes: " + builder +

                "\nExposureCompensationRange：" + exposureCompensation;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setScreenSize(Size screenSize) {
        this.screenSize = screenSize;
    }

    public void setVideoStabilizationSupported(boolean videoStabilizationSupported) {
        this.videoStabilizationSupported = videoStabilizationSupported;
    }

    public void setSceneModes(List<String> sceneModes) {
        this.sceneModes = sceneModes;
    }

    public void setFocusModes(List<String> focusModes) {
        this.focusModes = focusModes;
    }

    public String getExposureCompensation() {
        return exposureCompensation;
    }

    public void setExposureCompensation(String exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }
}
