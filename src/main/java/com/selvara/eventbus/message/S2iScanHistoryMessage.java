package com.selvara.eventbus.message;

import com.selvara.okhttp.nanogrid.model.DecodeRecord;
import com.selvara.okhttp.trace.model.TraceNumber;

/**
 * Opens the scan history: type 0 a product's history from the server (serial number and
 * activation time), type 1 the scan records of a trace number.
 */
public class S2iScanHistoryMessage {
    private int type;
    private String serialNumber;
    private String activationTime;
    private DecodeRecord decodeRecordDto;
    private TraceNumber traceNumber;

    public void setType(int type) {
        this.type = type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(String activationTime) {
        this.activationTime = activationTime;
    }

    public void setDecodeRecordDto(DecodeRecord decodeRecordDto) {
        this.decodeRecordDto = decodeRecordDto;
    }

    public TraceNumber getTraceNumber() {
        return traceNumber;
    }

    public void setTraceNumber(TraceNumber traceNumber) {
        this.traceNumber = traceNumber;
    }
}
