package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK (not rebuilt): photos to share. */
public final class SharePhotoContent extends ShareContent {
    private SharePhotoContent(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        private final ArrayList<Bundle> mPhotos = new ArrayList<Bundle>();

        /**
         * A null list throws here, whereas the SDK's builder skips it.
         */
        public Builder addPhotos(List<SharePhoto> photos) {
            for (SharePhoto photo : photos) {
                mPhotos.add(photo.getFields());
            }
            mFields.putParcelableArrayList("photos", mPhotos);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
