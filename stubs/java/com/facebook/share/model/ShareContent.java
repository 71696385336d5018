/* Stand-in for the Facebook SDK's ShareContent: common base of the shareable contents, holding the hashtag. */
package com.facebook.share.model;

public abstract class ShareContent {
    private final ShareHashtag shareHashtag;

    ShareContent(ShareHashtag shareHashtag) {
        this.shareHashtag = shareHashtag;
    }

    public ShareHashtag getShareHashtag() { return shareHashtag; }
}
