package com.facebook.share.model;

import android.net.Uri;

/** Stand-in for the Facebook SDK (not rebuilt): a link to share. */
public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder setContentDescription(String contentDescription) {
            return put("content_description", contentDescription);
        }

        public Builder setContentTitle(String contentTitle) {
            return put("content_title", contentTitle);
        }

        public Builder setImageUrl(Uri imageUrl) {
            // A null imageUrl throws here, whereas the SDK's builder accepts and stores a null
            // Uri.
            return put("image_url", imageUrl.toString());
        }

        public Builder setQuote(String quote) {
            return put("quote", quote);
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
