// Stand-in for the native detection library com.selvara.s2idetect (the real one is a native
// library that can't be had): the detection parameters, filled by Constants and the scan modes.
package com.selvara.s2idetect;

/**
 * Thresholds and geometry for one detect call. Sizes are in pixels of the camera frame (crop) or
 * of the output image (resize, border).
 */
public class SlaviDetectParam {
    public int image_rotate;
    public int crop_center_x;
    public int crop_center_y;
    public int crop_width;
    public int crop_height;
    public int resize_width;
    public int resize_height;
    public int border_size;
    public int min_dist_bw;
    public int min_sharpness;
    public int min_mseq_intensitive;
    public float min_mseq_snr;
    public int min_brightness;
    public int max_brightness;
    public float min_rescale_factor;
    public float max_rescale_factor;
    public float rescale_factor;
    public int offset_y;
    public int improve_histogram;
    public int thumbnail;
    public int detect_rotate;
    public int invert_image;
    public int color_channel;
    public int no_detect;
    public int no_mseq;
    public int detect_center;
    public int code_type;
}
