package com.selvara.main;

import com.selvara.callback.SelvaRaResult;
import com.selvara.callback.SelvaRaResultBase;

/**
 * Receives decode results in SDK mode (set through SelvaRaModule.setSelvaRaResultInterface).
 */
public interface SelvaRaResultInterface {
    void onSelvaRaResult(SelvaRaResult result);

    void onSelvaRaError(SelvaRaResultBase error);
}
