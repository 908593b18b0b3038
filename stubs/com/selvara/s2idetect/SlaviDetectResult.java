// Stand-in for the native detection library com.selvara.s2idetect (the real one is a native
// library that can't be had): the measurements of one detect call.
package com.selvara.s2idetect;

/**
 * Filled by OpenCVUtils.s2iOpencvSlaviDetect. detectState is an ordinal of
 * SlaviDetectState.DetectState; x1..y2 is the code region in the output image.
 */
public class SlaviDetectResult {
    public int detectState;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int dist_bw;
    public int brightness;
    public int sharpness;
    public int mseq_x1;
    public int mseq_x2;
    public float mseq_x1_intensitive;
    public float mseq_x2_intensitive;
    public float mseq_x1_snr;
    public float mseq_x2_snr;
    public float rescale_factor;
    public float rescale_factor_first;
    public int symbol_size;
    public int detected_color_channel;
    public int major_version;
    public int minor_version;
    public int revision_number;
}
