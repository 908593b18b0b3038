// Stand-in for the native detection library com.selvara.s2iopencv (the real one is a native
// library that can't be had): the shape-detection measurements of one detect call.
package com.selvara.s2iopencv;

/**
 * x, y, width and height locate the code in the upright (portrait) camera frame; score runs
 * from 0 to 100.
 */
public class OpenCVDetectResult {
    public int x;
    public int y;
    public int width;
    public int height;
    public int valid_size;
    public int sharpness;
    public int calculated_sharpness;
    public float dar;
    public int symbol_size;
    public int reflection_diff;
    public int brightness;
    public float rescale_factor;
    public int rotate_degree;
    public int score;
    public int is_90_upload;
    public int[] detect_block_values;
    public int major_version;
    public int minor_version;
    public int revision_number;
}
