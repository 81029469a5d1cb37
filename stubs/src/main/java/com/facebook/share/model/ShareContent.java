package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (not rebuilt): the fields every shared content has, kept as the
 * extras that the share screen receives.
 */
public abstract class ShareContent {
    private final Bundle mFields;

    protected ShareContent(Builder<?> builder) {
        mFields = new Bundle(builder.mFields);
    }

    /** The content's fields, as the share screen's extras. */
    public Bundle getFields() {
        return new Bundle(mFields);
    }

    public abstract static class Builder<B extends Builder<B>> {
        protected final Bundle mFields = new Bundle();

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        protected B put(String key, String value) {
            mFields.putString(key, value);
            return self();
        }

        /**
         * A null URL throws NullPointerException here, whereas the SDK's builder accepts null.
         */
        public B setContentUrl(Uri contentUrl) {
            return put("content_url", contentUrl.toString());
        }

        public B setPeopleIds(List<String> peopleIds) {
            mFields.putStringArrayList("people_ids", new ArrayList<String>(peopleIds));
            return self();
        }

        public B setPlaceId(String placeId) {
            return put("place_id", placeId);
        }

        public B setRef(String ref) {
            return put("ref", ref);
        }

        /**
         * A null hashtag also throws here, unlike in the SDK.
         */
        public B setShareHashtag(ShareHashtag shareHashtag) {
            return put("hashtag", shareHashtag.getHashtag());
        }
    }
}
