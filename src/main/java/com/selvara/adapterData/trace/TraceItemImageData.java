/*
 * Holds an image row for a multi-type adapter: a Bitmap, a list of image strings and a flag for
 * the goods picture. setImages keeps the list reference exactly as passed, so later changes to
 * that list show through. getItemType returns 0.
 */
package com.selvara.adapterData.trace;

import android.graphics.Bitmap;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class TraceItemImageData implements MultiItemEntity {
    private boolean showGoodsPic;
    private Bitmap bitmap;
    private List<String> images;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public List<String> getImages() {
        return images;
    }

    public boolean isShowGoodsPic() {
        return showGoodsPic;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setShowGoodsPic(boolean showGoodsPic) {
        this.showGoodsPic = showGoodsPic;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
