/*
 * Shows a captured camera frame cropped to a movable, zoomable region, or a loading image when no
 * capture is set, with a green or red frame drawn around it. setCapRectSrc seeds the source,
 * current and temp rectangles. scaleCapRect and moveCapRect then derive the current crop from the
 * temp rectangle, and resetCapRectTemp makes the current crop the new temp base. onDraw stretches
 * the current crop into frameRect, and getResultPic cuts the same crop out as a bitmap that is
 * cached until a new capture is set.
 */
package com.selvara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

//用来显示预览的View，时预览图的真正的载体
public class CaptureView extends View {
    private final Context context;

    // 抓拍图。如果不为null就绘制抓拍图，否则绘制loadPic
    private Bitmap capturePic = null;
    // 相对固定的图像，在初始化时加载，不要每次都重复加载，会很慢。
    private Bitmap loadPic = null;
    // 结果图
    private Bitmap resultPic = null;
    // 得分时绘制的框
    private Bitmap greenRect = null;
    // 未得分时绘制的框
    private Bitmap redRect = null;
    // 抓拍取图区域,抓拍图上的取图区域(resX)
    private Rect capRectSrc = null;
    // 临时取图区域,抓拍图上的取图实时区域(resX)
    private Rect capRectTemp = null;
    // 当前取图的区域,位于抓拍图上的区域用同一比例拉伸来显示，防止缩放时取图位置在框的外边(resX)
    private Rect capRectCur = null;
    // 正式显示的时候保持为SrcRect的位置大小(resX)
    private Rect dstRect = null;
    // 需要绘制的框
    private Rect frameRect = null;

    /**
     * Chooses the green frame when true and the red one when false; it is written only by setScore
     * and read only by drawFocusFrame.
     */
    private boolean score = false;
    // 屏幕的宽
    private float screenWidth = 0;
    // 屏幕的高
    private float screenHeight = 0;

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources();
    }

    private void initResources() {
        // Read once at construction. A config default of 0 makes the scale in setDstRect and
        // setRect zero, so the frame offsets vanish and the margin in drawFocusFrame becomes 0.
        this.screenWidth = GlobInfo.getConfigValue("ScreenWidth", 0);
        this.screenHeight = GlobInfo.getConfigValue("ScreenHeight", 0);

        greenRect = GlobInfo.readBitMap(context, R.drawable.s2i_focus_green_rect);
        redRect = GlobInfo.readBitMap(context, R.drawable.s2i_focus_red_rect);

        // The rectangles start empty and are changed in place afterwards, so getDstRect returns
        // the live object rather than a snapshot.
        capRectSrc = new Rect(0, 0, 0, 0);
        capRectTemp = new Rect(0, 0, 0, 0);
        capRectCur = new Rect(0, 0, 0, 0);
        dstRect = new Rect(0, 0, 0, 0);
        frameRect = new Rect(0, 0, 0, 0);

        updateOverlay();
    }

    private void updateOverlay() {
        int snrWidth = (int) (Math.max(screenHeight, screenWidth) * FocusView.frameWidth / GlobInfo.M_NXIAOMI2SWIDTH);
    }

    private void recycleFocusBitmaps() {
        if (greenRect != null) {
            greenRect.recycle();
            greenRect = null;
        }

        if (redRect != null) {
            redRect.recycle();
            redRect = null;
        }
    }

    private void recycleResultPic() {
        if (resultPic != null) {
            resultPic.recycle();
            resultPic = null;
        }
    }

    public void invalidateDstRect() {
        this.invalidate(getDstRect());
    }

    /**
     * The capture and loading images are set from outside and are only dereferenced here, while
     * the frame bitmaps and the cached crop are recycled. Afterwards drawFocusFrame draws nothing,
     * because both frame bitmaps are null.
     */
    public void releaseBitmaps() {
        capturePic = null;
        loadPic = null;
        recycleFocusBitmaps();
        recycleResultPic();
    }

    // 复位temp的位置
    public void resetCapRectTemp() {
        // Call this once a zoom or move is finished, so the next scaleCapRect or moveCapRect
        // starts from the region now shown; until then both keep measuring from the older temp
        // base.
        capRectTemp.left = capRectCur.left;
        capRectTemp.top = capRectCur.top;
        capRectTemp.right = capRectCur.right;
        capRectTemp.bottom = capRectCur.bottom;

        RLog.i(GlobInfo.STR_DEBUG_TAG, "stopCapRect();m_rcCapRectTemp.left="
                + capRectTemp.left + ";m_rcCapRectTemp.top=" + capRectTemp.top
                + ";m_rcCapRectTemp.width=" + capRectTemp.width()
                + ";m_rcCapRectTemp.height=" + capRectTemp.height());

    }

    public Rect getDstRect() {
        return this.dstRect;
    }

    // 获取截图
    public Bitmap getResultPic() {
        // The crop is built only when a capture exists and the current region is non-empty, and it
        // is reused until setCapturePic clears it; in every other case the cached value, possibly
        // null, is returned.
        if (capturePic != null && !capRectCur.isEmpty()) {
            if (null == resultPic) {
                int nleft = capRectCur.left;
                int ntop = capRectCur.top;
                int nWidth = capRectCur.width();
                int nHeight = capRectCur.height();

                if (nleft < 0) {
                    nleft = 0;
                }
                if (ntop < 0) {
                    ntop = 0;
                }
                if (nWidth <= 0) {
                    nWidth = 0;
                }
                if (nHeight <= 0) {
                    nHeight = 0;
                }

                // 不能让取图区域超出所取图像的边界，否则会抛出bitmap为空的异常
                if (nleft > capturePic.getWidth() - nWidth) {
                    // Example: capture 1000 wide, left 900, width 200. Since 900 > 1000 - 200 =
                    // 800, the width becomes 1000 - 900 = 100 and the crop stops at the right
                    // edge.
                    nWidth = capturePic.getWidth() - nleft;
                }
                if (ntop > capturePic.getHeight() - nHeight) {
                    nHeight = capturePic.getHeight() - ntop;
                }

                // 先把原来的保存后清零
                recycleResultPic();
                resultPic = Bitmap.createBitmap(capturePic, nleft, ntop, nWidth, nHeight);
            }
            RLog.i("CameraView", "m_rcCapRectCur.left" + capRectCur.left + "m_rcCapRectCur.top"
                    + capRectCur.top + "m_rcCapRectCur.width()" + capRectCur.width()
                    + "m_rcCapRectCur.height()" + capRectCur.height());
        }
        return resultPic;
    }

    // 重新绘制，如果capture_pic不为空就绘制capture_pic，否则绘制load_pic
    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is drawn first and the picture over it. Because the frame rectangle is
        // frameRect grown by a margin, only that margin band of the frame stays visible.
        drawFocusFrame(canvas);
        if (capturePic != null) {
            // Maps the current crop onto frameRect, so a smaller crop shows as a zoom-in.
            canvas.drawBitmap(capturePic, capRectCur, frameRect, null);
        } else if (loadPic != null) {
            int nWidth = loadPic.getWidth();
            int nHeight = loadPic.getHeight();
            // The loading image is drawn whole into dstRect, not frameRect.
            Rect mSrcRect = new Rect(0, 0, nWidth, nHeight);
            canvas.drawBitmap(loadPic, mSrcRect, dstRect, null);
        }
    }

    /**
     * @param nLeft   相机大图的left
     * @param nTop    相机大图的top
     * @param nRight  相机大图的right
     * @param nBottom 相机大图的bottom
     * @Title: setCapRectSrc
     * @Description: 给参考矩阵赋值
     */
    public void setCapRectSrc(int nLeft, int nTop, int nRight, int nBottom) {
        // Resets all three rectangles to one region and discards any zoom or move. The source
        // width also sets the minimum crop width used by scaleCapRect.
        capRectSrc.left = nLeft;
        capRectSrc.top = nTop;
        capRectSrc.right = nRight;
        capRectSrc.bottom = nBottom;

        capRectCur.left = nLeft;
        capRectCur.top = nTop;
        capRectCur.right = nRight;
        capRectCur.bottom = nBottom;

        capRectTemp.left = capRectSrc.left;
        capRectTemp.top = capRectSrc.top;
        capRectTemp.right = capRectSrc.right;
        capRectTemp.bottom = capRectSrc.bottom;

        RLog.i(GlobInfo.STR_DEBUG_TAG, "setCapRectSrc();m_rcCapRectTemp.left="
                + capRectTemp.left + ";m_rcCapRectTemp.top=" + capRectTemp.top
                + ";m_rcCapRectTemp.width=" + capRectTemp.width()
                + ";m_rcCapRectTemp.height=" + capRectTemp.height());
    }

    /**
     * @param bitmap 相机大图的bitmap
     * @Title: setCapturePic
     * @Description: 设置抓拍图图
     */
    public void setCapturePic(Bitmap bitmap) {
        // Clearing the cached crop makes the next getResultPic cut from the new image; the
        // previous capture is not recycled here.
        capturePic = bitmap;
        recycleResultPic();
    }

    /**
     * @Title: setDstRect
     * @Description: 设置变换渲染区域
     */
    public void setDstRect(int nLeft, int nTop, int nRight, int nBottom) {
        // Example: a screen width equal to M_NXIAOMI2SWIDTH gives a scale of 1. The sides then
        // move inward by M_NFRAMELEFT, the top moves down by M_NFRAMETOP, and the bottom moves up
        // by 90.
        float fScale = screenWidth / GlobInfo.M_NXIAOMI2SWIDTH;

        dstRect.left = (int) (nLeft + GlobInfo.M_NFRAMELEFT * fScale);
        dstRect.top = (int) (nTop + GlobInfo.M_NFRAMETOP * fScale);
        dstRect.right = (int) (nRight - GlobInfo.M_NFRAMELEFT * fScale);
        dstRect.bottom = (int) (nBottom - 90 * fScale);

        RLog.i("S2i", "M_NFRAMELEFT" + GlobInfo.M_NFRAMELEFT + "M_NFRAMETOP"
                + GlobInfo.M_NFRAMETOP + "fScale=" + fScale + "nLeft=" + nLeft);
    }

    /**
     * @param pic 加载的图片
     * @Title: setLoadPic
     * @Description: 设置加载的图片
     */
    public void setLoadPic(Bitmap pic) {
        loadPic = pic;
    }

    /**
     * @Title: setRect
     * @Description: 设置需要绘制的框的区域
     */
    public void setRect(int nLeft, int nTop, int nRight, int nBottom) {
        // Same inset arithmetic as setDstRect, but written to frameRect, which positions both the
        // capture and the frame.
        float fScale = screenWidth / GlobInfo.M_NXIAOMI2SWIDTH;

        frameRect.left = (int) (nLeft + GlobInfo.M_NFRAMELEFT * fScale);
        frameRect.top = (int) (nTop + GlobInfo.M_NFRAMETOP * fScale);
        frameRect.right = (int) (nRight - GlobInfo.M_NFRAMELEFT * fScale);
        frameRect.bottom = (int) (nBottom - 90 * fScale);
    }

    // 得分
    public void setScore(boolean result) {
        score = result;
    }

    // 设置显示图片的显示区域，按原来的sacle拉伸或者压缩显示区域,位于capture_pic上的对应位置。
    public void scaleCapRect(float scale) {
        // Zoom is measured from the temp region, so scales do not compound between resets.
        // Example: temp and source both 400 wide; scale 2 gives 200, which meets the floor of 400
        // / 2 = 200, while scale 4 gives 100 and is raised to 200. The width is also capped at the
        // capture width, and capturePic must be set.
        int nWidth = (int) (capRectTemp.width() / scale);
        int nMinWidth = capRectSrc.width() / 2;

        if (nWidth < nMinWidth) {
            nWidth = nMinWidth;
        }
        if (nWidth > capturePic.getWidth()) {
            nWidth = capturePic.getWidth();
        }
        // Centres the new region on the temp region and then pushes it back inside the capture.
        // nWidth is used for both sides, so the resulting region is always square.
        capRectCur.left = (int) (capRectTemp.left + (capRectTemp.width() - nWidth) / 2);
        capRectCur.top = (int) (capRectTemp.top + (capRectTemp.height() - nWidth) / 2);
        if (capRectCur.left < 0) {
            capRectCur.left = 0;
        }
        if (capRectCur.top < 0) {
            capRectCur.top = 0;
        }
        if (capRectCur.left > capturePic.getWidth() - nWidth) {
            capRectCur.left = capturePic.getWidth() - nWidth;
        }
        if (capRectCur.top > capturePic.getHeight() - nWidth) {
            capRectCur.top = capturePic.getHeight() - nWidth;
        }
        capRectCur.right = capRectCur.left + nWidth;
        capRectCur.bottom = capRectCur.top + nWidth;
    }

    /**
     * @param nLeft 左右移动
     * @param ntop  上下移动
     * @Title: moveCapRect
     * @Description: 移动矩阵位置
     */
    public void moveCapRect(int nLeft, int ntop) {
        // Offsets are added to the temp base, not to the current region, so callers pass the total
        // displacement since the last reset. The size is kept. Example: capture 1000 wide, region
        // 300 wide, temp left 600, nLeft 200: 800 > 700, so left is clamped to 700.
        int lWidth = capRectCur.width();
        int nHeight = capRectCur.height();

        int lPosX = (int) (capRectTemp.left + nLeft);
        int nPosY = (int) (capRectTemp.top + ntop);
        if (lPosX < 0) {
            lPosX = 0;
        } else if (lPosX > capturePic.getWidth() - capRectCur.width()) {
            lPosX = capturePic.getWidth() - capRectCur.width();
        }
        if (nPosY < 0) {
            nPosY = 0;
        } else if (nPosY > capturePic.getHeight() - capRectCur.height()) {
            nPosY = capturePic.getHeight() - capRectCur.height();
        }

        capRectCur.left = lPosX;
        capRectCur.top = nPosY;
        capRectCur.right = capRectCur.left + lWidth;
        capRectCur.bottom = capRectCur.top + nHeight;
    }

    /**
     * @param canvas 画布
     * @Description: 绘制自动对焦框
     */
    private void drawFocusFrame(Canvas canvas) {
        int left = frameRect.left;
        int top = frameRect.top;
        int right = frameRect.right;
        int bottom = frameRect.bottom;
        // The margin is 30 px per 720 px of screen width; for example, 1080 gives (1080 / 720) *
        // 30 = 45.
        int margin = (int) ((screenWidth / 720.0F) * 30);
        int r_left = left - margin;
        int r_right = right + margin;
        int r_top = top - margin;
        int r_bottom = bottom + margin;

        // When the chosen bitmap was released by releaseBitmaps, nothing is drawn.
        if (score) {

            if (greenRect != null)
                canvas.drawBitmap(greenRect, null, new Rect(r_left, r_top, r_right, r_bottom), null);
        } else {
            if (redRect != null)
                canvas.drawBitmap(redRect, null, new Rect(r_left, r_top, r_right, r_bottom), null);
        }
    }
}
