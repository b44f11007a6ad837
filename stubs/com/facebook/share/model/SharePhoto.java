// Stand-in for the Facebook SDK's SharePhoto (the SDK is not on this machine): a picture to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For the stand-in's share dialog: a photo with no picture cannot be shared. */
    public boolean hasBitmap() {
        return bitmap != null;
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

    @Override
    public String toString() {
        return bitmap == null ? "SharePhoto{no bitmap}"
                : "SharePhoto{" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
    }
}
