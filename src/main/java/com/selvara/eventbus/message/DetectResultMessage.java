package com.selvara.eventbus.message;

import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;

import java.io.Serializable;

/**
 * The same content as DecodeBaseMessage under its own type (sticky events are kept per class); it
 * is also put into saved instance state.
 */
public class DetectResultMessage implements Serializable {
    private NanogridDecodersResponseModel decodersResponseModel;
    private String imageBase64String;
    private String detectResult;

    public NanogridDecodersResponseModel getDecodersResponseModel() {
        return decodersResponseModel;
    }

    public void setDecodersResponseModel(NanogridDecodersResponseModel decodersResponseModel) {
        this.decodersResponseModel = decodersResponseModel;
    }

    public String getImageBase64String() {
        return imageBase64String;
    }

    public void setImageBase64String(String imageBase64String) {
        this.imageBase64String = imageBase64String;
    }

    public String getDetectResult() {
        return detectResult;
    }

    public void setDetectResult(String detectResult) {
        this.detectResult = detectResult;
    }
}
