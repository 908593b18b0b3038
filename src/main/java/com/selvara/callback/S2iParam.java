/*
 * Carries the camera settings that a client init hands to the host app through
 * S2iClientInitResult.getS2iParam. Every field is private with a plain getter and setter, no
 * checks and no constructor logic, so a field never set reads as 0, false or 0f.
 */
package com.selvara.callback;

/**
 * Camera parameters from the client config, for a host app that feeds its own frames to
 * SelvaRaModule.startS2iDecode.
 */
public class S2iParam {
    /**
     * Frame and preview sizes are stored as given; nothing ties the focus frame to the preview
     * image or rejects zero, so a caller dividing by them must check first.
     */
    private int focusFrameWidth;
    private int focusFrameHeight;
    private int previewImageWidth;
    private int previewImageHeight;
    private boolean takePic;
    /**
     * Kept as a plain int; nothing here checks it against the device's camera count.
     */
    private int cameraId;
    private boolean camera2Api;
    private float zoom;

    public int getFocusFrameWidth() {
        return focusFrameWidth;
    }

    public void setFocusFrameWidth(int focusFrameWidth) {
        this.focusFrameWidth = focusFrameWidth;
    }

    public int getFocusFrameHeight() {
        return focusFrameHeight;
    }

    public void setFocusFrameHeight(int focusFrameHeight) {
        this.focusFrameHeight = focusFrameHeight;
    }

    public int getPreviewImageWidth() {
        return previewImageWidth;
    }

    public void setPreviewImageWidth(int previewImageWidth) {
        this.previewImageWidth = previewImageWidth;
    }

    public int getPreviewImageHeight() {
        return previewImageHeight;
    }

    public void setPreviewImageHeight(int previewImageHeight) {
        this.previewImageHeight = previewImageHeight;
    }

    public boolean isTakePic() {
        return takePic;
    }

    public void setTakePic(boolean takePic) {
        this.takePic = takePic;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isCamera2Api() {
        return camera2Api;
    }

    public void setCamera2Api(boolean camera2Api) {
        this.camera2Api = camera2Api;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
