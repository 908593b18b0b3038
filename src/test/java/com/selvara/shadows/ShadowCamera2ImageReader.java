/*
 * Replaces ImageReader's image acquisition for Robolectric. deliver scales a picture to the
 * reader's size, wraps it in a Picture in the reader's format, stores it as the latest image, and
 * then posts the reader's native image event. Both acquire methods take the stored image and clear
 * the slot, so each delivered picture is handed out once, and a newer delivery replaces one not
 * yet acquired.
 */
package com.selvara.shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Host-side stand-in for the buffers a camera fills in an ImageReader (Robolectric's native
 * ImageReader takes only RGBA canvases): a picture from the camera2 session stand-in
 * (ShadowCamera2Session) is written at the reader's size, as YUV_420_888 planes laid out as a
 * planar (I420) camera gives them (Y row stride the width, U and V rows half as long, pixel stride
 * 1) or as a JPEG in one plane, and the reader's listener is told as the platform tells it. The
 * latest picture is what acquireLatestImage and acquireNextImage hand out. Registered in
 * robolectric.properties.
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowCamera2ImageReader extends ShadowNativeImageReader {
    @RealObject
    private ImageReader reader;
    /**
     * An AtomicReference, because deliver may run on a different thread from the one acquiring
     * images.
     */
    private final AtomicReference<Image> latest = new AtomicReference<>();

    void deliver(Bitmap picture) {
        // Scaling to the reader's width and height makes the plane sizes match what the reader was
        // created with; filtering is on.
        latest.set(new Picture(reader.getImageFormat(), Bitmap.createScaledBitmap(picture, reader.getWidth(), reader.getHeight(), true)));
        // postEventFromNative is the static hook the native layer calls with a WeakReference to
        // the reader; calling it here makes the reader's registered listener run as it would for a
        // real frame.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    @Implementation
    protected Image acquireLatestImage() {
        // getAndSet(null) returns the image and empties the slot in one step, so two calls never
        // return the same Picture; null means nothing new.
        return latest.getAndSet(null);
    }

    @Implementation
    protected Image acquireNextImage() {
        return latest.getAndSet(null);
    }

    private static class Picture extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        Picture(int format, Bitmap picture) {
            this.format = format;
            width = picture.getWidth();
            height = picture.getHeight();
            // mIsImageValid is Image's own flag; it is set here so Image accepts this object as
            // valid, and close clears it.
            mIsImageValid = true;
            if (format == ImageFormat.JPEG) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole JPEG at quality 95 goes into a single plane with strides 0.
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
                planes = new Plane[]{plane(out.toByteArray(), 0, 0)};
                return;
            }
            int[] argb = new int[width * height];
            picture.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            // One chroma sample per 2x2 block, so each chroma plane is a quarter of the luma size:
            // for 640x480, 307200 Y bytes and 76800 each for U and V.
            byte[] u = new byte[width * height / 4];
            byte[] v = new byte[width * height / 4];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = c >> 16 & 0xff;
                    int g = c >> 8 & 0xff;
                    int b = c & 0xff;
                    // Integer RGB-to-YUV (BT.601) with coefficients scaled by 256; the +128 rounds
                    // before the >>8, and then the offset is added.
                    y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        // Index of the chroma sample for the 2x2 block whose top-left is (row,
                        // col). For example, row 4 and col 6 at width 640 give 4/2*640/2 + 3 =
                        // 643.
                        int i = row / 2 * width / 2 + col / 2;
                        u[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        v[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
            // The row stride is width for Y and width/2 for U and V, and the pixel stride is 1, so
            // the planes are fully planar with no padding.
            planes = new Plane[]{plane(y, width, 1), plane(u, width / 2, 1), plane(v, width / 2, 1)};
        }

        private static Plane plane(byte[] bytes, int rowStride, int pixelStride) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Plane() {
                public int getRowStride() {
                    return rowStride;
                }

                public int getPixelStride() {
                    return pixelStride;
                }

                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        public int getFormat() {
            return format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getTransform() {
            // No transform or scaling mode is reported; both are 0.
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        public Plane[] getPlanes() {
            return planes;
        }

        public void close() {
            // Only marks the image invalid; the buffers stay referenced until the Picture is
            // dropped.
            mIsImageValid = false;
        }
    }
}
