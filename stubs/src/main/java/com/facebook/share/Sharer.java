package com.facebook.share;

/** Stand-in for the Facebook SDK (not rebuilt): what sharing gives back. */
public interface Sharer {
    /**
     * Empty here, whereas the SDK's result gives the post id.
     */
    class Result {
    }
}
