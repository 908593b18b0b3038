package com.selvara.callback;

/**
 * Verdict of a decode: server result code 2 success, 1 suspicion, anything else failure.
 */
public enum S2iDecodeResultType {
    ENUM_RESULT_SUCCESS,
    ENUM_RESULT_FAILURE,
    ENUM_RESULT_SUSPICION
}
