/*
 * Callback contract with one method for a successful init result and one for an init error.
 */
package com.selvara.main;

import com.selvara.callback.S2iClientInitBase;
import com.selvara.callback.S2iClientInitResult;

/**
 * Receives the outcome of SelvaRaModule.startS2iClient.
 */
public interface S2iClientInitInterface {
    void onS2iClientInit(S2iClientInitResult result);

    void onS2iClientInitError(S2iClientInitBase error);
}
