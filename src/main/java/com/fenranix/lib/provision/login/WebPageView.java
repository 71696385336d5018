/*
 * Panel that shows one address in a WebView with JavaScript on. It takes the scroll view's place
 * in the inherited content area, and its inherited toolbar always has the close button and a back
 * button only when asked. Loading starts in the constructor. setIs3rd can be called afterwards to
 * let that WebView accept third-party cookies.
 */
package com.fenranix.lib.provision.login;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * A panel showing one address in a WebView: the terms and privacy pages, the customer service
 * page and the web payment links.
 */
public class WebPageView extends SlidingPanelView {

    private final WebView webView;

    public WebPageView(Context context, String url) {
        this(context, url, true);
    }

    /**
     * backBtn adds a back button to the toolbar; the close button is always there.
     */
    public WebPageView(Context context, String url, boolean backBtn) {
        super(context);
        // The null is the toolbar's title view, so the web panel has no title image.
        addToolbar(backBtn, null, true);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the panel, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The inherited scroll view is removed and the WebView fills the content area at full
        // size, because the web page scrolls itself.
        contentArea.removeView(scrollView);
        contentArea.addView(webView);
        webView.loadUrl(url);
    }

    /**
     * A third party's page (a payment provider's) gets its own cookies through.
     */
    public void setIs3rd(boolean is3rd) {
        // Applies only to this WebView; other WebViews keep their own setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, is3rd);
    }
}
