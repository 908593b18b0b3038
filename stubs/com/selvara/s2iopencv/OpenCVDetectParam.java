// Stand-in for the native detection library com.selvara.s2iopencv (the real one is a native
// library that can't be had): the shape-detection parameters built by Constants.
package com.selvara.s2iopencv;

public class OpenCVDetectParam {
    public int border_size;
    public int min_brightness;
    public int max_brightness;
    public int max_reflection;
    public int min_sharpness;
    public int resize_width;
    public int resize_height;
    public int frame_width;
    public int is_auto_zoomed;
    public int double_pixel;
    public int validate_size_ratio;
    public int is_allow_90_upload;
    public int detect_rotate;
    public int detect_block;
    public int image_color;
    public int no_opencv;
    public int detect_mseq;
    public int qrcode_with_selvara;
    public int current_dpi;
    public int partition_width_num;
    public int partition_height_num;
    public float min_size_ratio;
    public float max_size_ratio;
    public float rescale_factor;
    public float auto_zoom;
    public float focus_length;
    public float reduce_sharpness_ratio;
}
