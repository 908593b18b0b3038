// Stand-in for the native detection library com.selvara.s2idetect (the real one is a native
// library that can't be had): the detect states, compared by ordinal().
package com.selvara.s2idetect;

public class SlaviDetectState {
    /**
     * The order is the one the scan screen's debug labels use (0 NOEXIST ... 14 ROTATE).
     */
    public enum DetectState {
        ENUM_OCV_DETECT_STATE_NOEXIST,
        DETECT_STATE_DPI2000,
        DETECT_STATE_DPI800,
        ENUM_OCV_DETECT_STATE_EXIST,
        ENUM_DETECT_SIZE_TOO_BIG,
        ENUM_DETECT_SIZE_TOO_SMALL,
        ENUM_DETECT_INVALID_CODE,
        ENUM_DETECT_UNSHARP,
        ENUM_DETECT_REFLECTION,
        ENUM_DETECT_S2I_SUCCESS,
        ENUM_DETECT_S2I_SUCCESS_TO_RESIZE,
        ENUM_DETECT_S2I_TOO_DARK,
        ENUM_DETECT_S2I_TOO_BRIGHT,
        ENUM_DETECT_SHARP,
        ENUM_DETECT_ROTATE
    }
}
