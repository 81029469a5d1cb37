package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/** Stand-in for the Facebook SDK (not rebuilt): one photo to share, from a bitmap or a URL. */
public final class SharePhoto {
    private final Bundle mFields;

    private SharePhoto(Builder builder) {
        mFields = new Bundle(builder.mFields);
    }

    Bundle getFields() {
        return new Bundle(mFields);
    }

    public static final class Builder {
        private final Bundle mFields = new Bundle();

        public Builder setBitmap(Bitmap bitmap) {
            mFields.putParcelable("bitmap", bitmap);
            return this;
        }

        /**
         * A null URL throws NullPointerException here, whereas the SDK's builder accepts null.
         */
        public Builder setImageUrl(Uri imageUrl) {
            mFields.putString("image_url", imageUrl.toString());
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            mFields.putBoolean("user_generated", userGenerated);
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
