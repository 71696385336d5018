/* Stand-in for the Facebook SDK's SharePhoto: one bitmap to share (may be null when decoding failed). */
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() { return bitmap; }

    @Override
    public String toString() {
        return bitmap == null ? "SharePhoto{bitmap=null}"
                : "SharePhoto{bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
