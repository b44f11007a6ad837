// Stand-in for the Facebook SDK's ShareMediaContent (the SDK is not on this machine): photos and
// videos to share together.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShareMediaContent {
    private final List<Object> media;

    private ShareMediaContent(List<Object> media) {
        this.media = Collections.unmodifiableList(new ArrayList<>(media));
    }

    /** For the stand-in's share dialog: the photos and videos, in the order added. */
    public List<Object> getMedia() {
        return media;
    }

    public static class Builder {
        private final List<Object> media = new ArrayList<>();

        public Builder addMedium(SharePhoto photo) {
            media.add(photo);
            return this;
        }

        public Builder addMedium(ShareVideo video) {
            media.add(video);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(media);
        }
    }

    @Override
    public String toString() {
        return "ShareMediaContent" + media;
    }
}
