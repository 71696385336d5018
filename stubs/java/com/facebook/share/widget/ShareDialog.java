/* Stand-in for the Facebook SDK's ShareDialog: showing it logs the shared content's values (tag "ShareDialog"). */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private ShareDialog() {}

    public static void show(Activity activity, ShareContent content) {
        // The content is only logged, while the SDK opens the share sheet.
        Log.i("ShareDialog", "show activity=" + (activity == null ? null : activity.getClass().getName())
                + " content=" + content);
    }
}
