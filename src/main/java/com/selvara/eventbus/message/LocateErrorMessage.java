package com.selvara.eventbus.message;

import com.huawei.hms.common.ResolvableApiException;

/**
 * A location settings error the user can resolve (posted sticky by the Huawei locator).
 */
public class LocateErrorMessage {
    private final int errorCode;
    private final ResolvableApiException e;

    public LocateErrorMessage(int errorCode, ResolvableApiException e) {
        this.errorCode = errorCode;
        this.e = e;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ResolvableApiException getE() {
        return e;
    }
}
