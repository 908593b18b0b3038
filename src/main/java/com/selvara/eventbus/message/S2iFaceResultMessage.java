/*
 * Event payload built empty and filled through setters; nothing is checked, so any field a sender
 * leaves unset reads as null or false on the receiving side.
 */
package com.selvara.eventbus.message;

import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;

/**
 * The face picture taken for a face check, with the face token and the decode result it belongs
 * to.
 */
public class S2iFaceResultMessage {
    /**
     * Keeps the caller's array itself, not a copy, so changing that array after setData also
     * changes what receivers read.
     */
    private byte[] data;
    private String faceToken;
    private NanogridDecodersResponseModel nanogridDecoderDto;
    /**
     * Starts as false, so a message built without setCameraChanged reads as no camera change.
     */
    private boolean cameraChanged;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getFaceToken() {
        return faceToken;
    }

    public void setFaceToken(String faceToken) {
        this.faceToken = faceToken;
    }

    public NanogridDecodersResponseModel getNanogridDecoderDto() {
        return nanogridDecoderDto;
    }

    public void setNanogridDecoderDto(NanogridDecodersResponseModel nanogridDecoderDto) {
        this.nanogridDecoderDto = nanogridDecoderDto;
    }

    public boolean isCameraChanged() {
        return cameraChanged;
    }

    public void setCameraChanged(boolean cameraChanged) {
        this.cameraChanged = cameraChanged;
    }
}
