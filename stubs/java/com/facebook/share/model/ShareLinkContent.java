/* Stand-in for the Facebook SDK's ShareLinkContent: a link to share, with an optional hashtag. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;

    private ShareLinkContent(Uri contentUrl, ShareHashtag hashtag) {
        super(hashtag);
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() { return contentUrl; }

    @Override
    public String toString() {
        return "ShareLinkContent{url=" + contentUrl + ", hashtag=" + getShareHashtag() + "}";
    }

    public static class Builder {
        private Uri contentUrl;
        private ShareHashtag hashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, hashtag);
        }
    }
}
