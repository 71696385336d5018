/*
 * Static Android helpers that a library's login and payment screens build on. They cover layouts
 * sized in density-independent units, slide animations that move panels, a stack of open panels,
 * in-process broadcast messaging, Volley HTTP requests and device queries. Results flow one of two
 * ways: either a response string goes into an ApiCallBack's info map under "info" and its run is
 * called, or it is broadcast as the "info" extra, which the listen methods hand back to callbacks.
 * Screen width, height and density are computed on first use and then kept in static fields. The
 * queue and broadcast manager are likewise built from whichever context is set when they are first
 * needed.
 */
package com.fenranix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.fenranix.lib.billing.InAppBilling;
import com.fenranix.lib.provision.GamePlay;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.login.SlidingPanelView;
import com.fenranix.lib.provision.account.FloatingButton;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the library. Almost every method reads the static context, so
 * setContext must run first. getScreenSize (API 13+), hideKeyboard, newAlertDialog and
 * isTabletDevice cast that context to Activity, so it must be one for them.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class BaseMethod {

    // The top of the stack is the last element: push appends, peek reads it, removeTopFromStack
    // drops it.
    private static List<View> viewStack = new ArrayList<View>();
    // Filled by listenReceiver and emptied by removeTrackedReceivers.
    private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    // Filled by listenNotification(String, ApiCallBack) and emptied by removeAllReceivers.
    // Receivers from listenAlways and the reflective listenNotification go into neither list, so
    // removeTrackedReceivers does not unregister them.
    public static List<BroadcastReceiver> allReceivers = new ArrayList<BroadcastReceiver>();
    public static String advertisingId;
    // Built once by getRequestQueue and shared by every sendAsyncHttpRequest call.
    private static RequestQueue queue;
    private static Context context;
    private static LocalBroadcastManager localBroadcastManager;
    private static InAppBilling inAppBilling;
    private static GamePlay game;
    public static FloatingButton floatView;
    // Replaced with a new Point on every getScreenSize call, so a Point returned earlier keeps its
    // old values.
    private static Point size;
    // width, height, scaleWidth, scaleHeight and scale use 0 to mean "not computed yet". Once set
    // they are never refreshed, so a rotation after the first read does not change them.
    private static float width;
    private static float height;
    private static float scaleWidth;
    private static float scaleHeight;
    private static float scale;
    // Null until getAppVersion succeeds, and it stays null after a failed lookup, so the next call
    // tries again.
    private static String version = null;
    public static LocationManager locationManager;
    // new Handler() binds to the Looper of the thread that initializes this class, and
    // getMainUiHandler hands out this same instance.
    protected static Handler mainUiHandler = new Handler();
    private static Gson gson = new Gson();

    // The queue is created from the static context on first use, so setContext must have run
    // before the first request is sent.
    private static RequestQueue getRequestQueue() {

        if (BaseMethod.queue == null)
            BaseMethod.queue = Volley.newRequestQueue(context);

        return BaseMethod.queue;
    }

    // Each click broadcasts the given action with the default payload. The clicked view is not
    // passed along.
    public static View.OnClickListener addOnClickListener(final String notification) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.w("baseMethod", "onclick event");
                BaseMethod.fireNotification(notification, null);
            }
        };
    }

    // Fill-after keeps the final alpha on screen after the animation ends. Only the drawing
    // changes; the view's own alpha property is left as it was.
    public static void applyAlphaAnimation(View view, float fromAlpha, float toAlpha, int duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    // Slides the panel by x, y pixels and then makes the move permanent by adding the same offsets
    // to its margins. For example, leftMargin 0 with x = -300 ends with leftMargin -300 and no
    // transform left.
    public static void applyAnimation(final SlidingPanelView panel, int x, int y, int duration,
                                      final String notification) {

        final int dx = x;
        final int dy = y;
        TranslateAnimation animation = new TranslateAnimation(0.0f, x, 0.0f, y);
        animation.setDuration(duration);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The transform must be cleared before the margins shift. Otherwise the fill-after
                // offset and the new margin would both apply, and the panel would end up twice as
                // far.
                panel.clearAnimation();
                RelativeLayout.LayoutParams lp;
                try {
                    // RelativeLayout params are tried first; a ClassCastException drops into the
                    // catch, which handles a FrameLayout parent the same way.
                    lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
                    lp.leftMargin += dx;
                    lp.topMargin += dy;
                    panel.setLayoutParams(lp);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, lp);
                } catch (Exception e) {
                    FrameLayout.LayoutParams flp;
                    flp = (FrameLayout.LayoutParams) panel.getLayoutParams();
                    flp.leftMargin += dx;
                    flp.topMargin += dy;
                    panel.setLayoutParams(flp);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, flp);
                }
                // The notification is optional; null means nothing is broadcast when the slide
                // ends.
                if (null != notification) {
                    BaseMethod.fireNotification(notification, null);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        panel.startAnimation(animation);
    }

    // Plays a prepared animation and only reports its end. No margins are changed, so the final
    // position exists only as the fill-after drawing transform unless the callback moves the
    // panel.
    public static void applyAnimation(final SlidingPanelView panel, Animation animation,
                                      final AnimationEndCallback endCallback) {

        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (null != endCallback) {
                    endCallback.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        panel.startAnimation(animation);
    }

    // Same slide-and-commit sequence as the notification variant, but it reports through an
    // ApiCallBack and draws on a hardware layer while moving.
    public static void applyAnimationWithCallback(final SlidingPanelView panel, int x, int y,
                                                  int duration, final ApiCallBack apicb) {

        final int dx = x;
        final int dy = y;
        TranslateAnimation animation = new TranslateAnimation(0.0f, x, 0.0f, y);
        animation.setDuration(duration);
        animation.setFillAfter(true);

        // The hardware layer lasts only for the animation; onAnimationEnd sets it back to
        // LAYER_TYPE_NONE before the layout changes.
        panel.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                panel.setLayerType(View.LAYER_TYPE_NONE, null);
                panel.clearAnimation();
                RelativeLayout.LayoutParams lp;
                try {
                    lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
                    lp.leftMargin += dx;
                    lp.topMargin += dy;
                    panel.setLayoutParams(lp);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, lp);
                } catch (Exception e) {
                    FrameLayout.LayoutParams flp;
                    flp = (FrameLayout.LayoutParams) panel.getLayoutParams();
                    flp.leftMargin += dx;
                    flp.topMargin += dy;
                    panel.setLayoutParams(flp);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, flp);
                }
                if (null != apicb) {
                    apicb.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        panel.startAnimation(animation);

    }

    // getMethod finds only a public method, possibly inherited, that takes exactly one Object
    // parameter, so an overload taking String does not match. A missing method or a security
    // refusal is ignored silently; exceptions thrown by the target are only printed.
    private static void invokeMethod(Object obj, String methodName, Object param) {

        try {
            Method method = obj.getClass().getMethod(methodName, Object.class);
            method.invoke(obj, param);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Emits two lowercase hex digits per byte, high nibble first. For byte -93 (0xA3), -93 >> 4 is
    // -6, and & 0x0f gives 10, which is 'a'; the low nibble gives '3', so the output is "a3". The
    // mask undoes sign extension. An empty array gives "".
    public static String bytesToHex(byte[] bytes) {

        final char[] hexArray = "0123456789abcdef".toCharArray();
        StringBuffer sb = new StringBuffer();

        for (int j = 0; j < bytes.length; j++) {
            sb.append(hexArray[(bytes[j] >> 4) & 0x0f]);
            sb.append(hexArray[bytes[j] & 0x0f]);
        }
        return sb.toString();
    }

    // Only a connected Wi-Fi network counts; mobile data or any other network type yields false.
    public static boolean checkIfWifi() {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info != null && info.isConnected())
            return true;

        return false;
    }

    // Alpha runs from 0 to 1 and is truncated to 0–255; for example, a = 0.5 gives 127, not 128.
    public static int colorWithAlpha(int r, int g, int b, float a) {

        return Color.argb((int) (a * 255.0f), r, g, b);
    }

    // Sizes and margins are in dp and are converted by initLayoutParams.
    public static RelativeLayout createContainer(int width, int height, int left, int top,
                                                 int right, int bottom) {

        RelativeLayout rv = new RelativeLayout(context);
        rv.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        return rv;
    }

    public static ImageView createImageView(int width, int height, int left, int top, int right,
                                            int bottom, String source) {

        ImageView iv = new ImageView(context);
        iv.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        // The image is looked up by drawable name; getIdentifier returns 0 when no drawable has
        // that name.
        iv.setImageResource(BaseMethod.getDrawable(source));
        return iv;
    }

    @SuppressWarnings("deprecation")
    public static TextView createLabel(int width, int height, int left, int top, int right,
                                       int bottom, String content) {

        TextView tv = new TextView(context);
        tv.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        tv.setText(content);
        return tv;
    }

    // Recursively disables the group and its descendants but skips any SlidingPanelView child
    // together with its whole subtree, so open panels stay usable. enableChildrenView has no such
    // skip.
    public static void disableChildrenView(ViewGroup view) {

        view.setEnabled(false);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);

            if (child instanceof SlidingPanelView) {
                continue;
            }

            if (child instanceof ViewGroup) {
                disableChildrenView((ViewGroup) child);
            } else {
                child.setEnabled(false);
            }
        }
    }

    // Re-enables every descendant, including views that were disabled before disableChildrenView
    // ran.
    public static void enableChildrenView(ViewGroup view) {

        view.setEnabled(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableChildrenView((ViewGroup) child);
            } else {
                child.setEnabled(true);
            }
        }
    }

    // sendBroadcastSync runs every matching receiver on the calling thread before returning. A
    // null extra becomes a fixed JSON string. A non-null extra must be Serializable or the cast
    // throws, and the listen methods then cast it to String.
    public static void fireNotification(String notification, Object extra) {

        Intent intent = new Intent(notification);
        intent.putExtra("info", (Serializable) ((null == extra) ? "{\"message\":\"no data\"}" : extra));
        getLocalBroadcastManager().sendBroadcastSync(intent);

        Log.w("BaseMethod", "======= fireNotification:" + notification);
    }

    public static int getAPIVersion() {

        return Build.VERSION.SDK_INT;
    }

    // A null ANDROID_ID is turned into "" so callers never receive null.
    public static String getAndroidId() {

        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "";
        }
        return id;
    }

    // Resolves a resource id by name from the app's own package; 0 means no resource with that
    // name exists.
    public static int getAnim(String animName) {

        return context.getResources().getIdentifier(animName, "anim", context.getPackageName());
    }

    // Reads versionName once from the package manager and serves the cached copy afterwards.
    public static String getAppVersion() {

        if (null == version) {
            try {
                PackageInfo pInfo;
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                BaseMethod.version = pInfo.versionName;
                return BaseMethod.version;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }

        } else {

            return BaseMethod.version;
        }
    }

    // Returns the resource id of the named color, not an ARGB value; pass it to Resources to get
    // the actual color.
    public static int getColor(String colorName) {

        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }

    public static Context getContext() {

        return context;
    }

    public static int getDrawable(String imageName) {

        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    // Lazily creates a single GamePlay that every caller shares.
    public static GamePlay getGamePlay() {

        if (BaseMethod.game == null)
            BaseMethod.game = new GamePlay();

        return BaseMethod.game;
    }

    public static Gson getGson() {

        if (BaseMethod.gson == null)
            BaseMethod.gson = new Gson();

        return BaseMethod.gson;
    }

    // The first call fixes the height from getScreenSize().y. Because 0 marks "uncached", a zero
    // result would be computed again on every call.
    public static float getHeight() {

        if (BaseMethod.height == 0)
            BaseMethod.height = getScreenSize().y;

        return height;
    }

    // Null until initInAppBilling has run.
    public static InAppBilling getInAppBilling() {

        return BaseMethod.inAppBilling;
    }

    // Bound to the context present at first use; calling setContext again later does not rebind
    // it.
    public static LocalBroadcastManager getLocalBroadcastManager() {

        if (BaseMethod.localBroadcastManager == null)
            BaseMethod.localBroadcastManager = LocalBroadcastManager.getInstance(context);

        return BaseMethod.localBroadcastManager;
    }

    public static Handler getMainUiHandler() {
        return mainUiHandler;
    }

    // Throws ClassCastException if the parent is not a ViewGroup, and returns null for a detached
    // view.
    public static ViewGroup getParentView(View child) {

        return (ViewGroup) child.getParent();
    }

    // Rotation of the default display relative to the device's natural orientation, read fresh on
    // every call.
    public static int getRotation() {

        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
    }

    // Display density in pixels per dp, for example 2.0 on a 320 dpi screen. It is cached after
    // the first read.
    public static float getScale() {

        if (0 == BaseMethod.scale) {
            BaseMethod.scale = context.getResources().getDisplayMetrics().density;
        }
        return BaseMethod.scale;
    }

    // Screen height in dp: for example, 1920 px at density 3.0 gives 640.
    public static float getScaleHeight() {

        if (0 == scaleHeight) {
            scaleHeight = getHeight() / getScale();
        }

        return scaleHeight;
    }

    // Converts dp to px and truncates: 35 dp at density 1.5 is 52.5, which becomes 52.
    public static int getScaleSize(int size) {

        return (int) (size * getScale());
    }

    public static float getScaleWidth() {

        if (0 == scaleWidth) {
            scaleWidth = getWidth() / getScale();
        }

        return scaleWidth;
    }

    // From API 13, getSize gives the area usable by the app. When the window is in sticky
    // immersive mode, the full panel size is used instead, because the system bars are hidden.
    // Older versions use the deprecated width and height getters.
    public static Point getScreenSize() {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        BaseMethod.size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if ((((Activity) context).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) {
                // immersive sticky mode: use the real display size
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    // Returns the live list, not a copy, so changes made by the caller alter the stack itself.
    public static List getStack() {
        return viewStack;
    }

    public static int getStackSize() {

        if (viewStack != null) {
            return viewStack.size();
        }
        return 0;
    }

    // Looks up the framework's status_bar_height dimension; the result is 0 if the platform does
    // not define it.
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int getString(String title) {
        return context.getResources().getIdentifier(title, "string", context.getPackageName());
    }

    // Same one-time caching as getHeight, using the x side of the screen size.
    public static float getWidth() {

        if (BaseMethod.width == 0)
            BaseMethod.width = getScreenSize().x;

        return BaseMethod.width;
    }

    // Changes the activity window's soft input mode, which keeps affecting that window after the
    // keyboard is hidden.
    public static void hideKeyboard() {
        ((Activity) context).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void hideProgressDialog() {
    }

    // Builds one account row: a padded LinearLayout holds a RelativeLayout with a w × 35 dp
    // background image. An overlay 233 dp wide is placed 35 dp from the left, carrying a read-only
    // field with the login name and a 40 × 31 dp logout button at 195 dp.
    public static void initAccountField(EditText et, int w, LinearLayout container) {
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ll.setPadding(getScaleSize(0), getScaleSize(10), getScaleSize(0), getScaleSize(5));

        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        int imgw = w;
        int imgh = 35;
        ImageView iv = new ImageView(context);
        iv.setImageResource(BaseMethod.getDrawable("index_acc"));
        iv.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(imgw),
                BaseMethod.getScaleSize(imgh)));
        rl.addView(iv);
        ll.addView(rl);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(233), ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);
        // The margin is set after setLayoutParams, which still works because the view holds this
        // same params object until the next layout pass.
        relativeLayoutParams.leftMargin = BaseMethod.getScaleSize(35);
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(ProductCatalog.getLoginName());
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextSize(14);
        editText.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(190),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Disabled so that the login name is shown but cannot be edited.
        editText.setEnabled(false);
        editText.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
                BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));

        RelativeLayout logoutButton = new RelativeLayout(context);
        RelativeLayout.LayoutParams logoutButtonParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(31));
        logoutButtonParams.leftMargin = getScaleSize(195);
        logoutButtonParams.topMargin = getScaleSize(2);
        logoutButton.setLayoutParams(logoutButtonParams);
        logoutButton.setClickable(true);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the logout area hands control to GameProxy.logout.
                GameProxy.logout();
            }
        });
        ImageView logoutIcon = new ImageView(context);
        logoutIcon.setImageResource(BaseMethod.getDrawable("btn_logout"));
        logoutButton.addView(logoutIcon);
        relativeLayout.addView(logoutButton);

        relativeLayout.addView(editText);
        rl.addView(relativeLayout);
        container.addView(ll);
    }

    // Builds the same padded row shape as initAccountField, with a w × 35 dp image taken from a
    // resource id. It returns the row so that callers can hide or remove it later.
    public static LinearLayout initButton(int rid, int w, View.OnClickListener listener,
                                          LinearLayout container) {

        LinearLayout ll = new LinearLayout(BaseMethod.context);
        ll.setLayoutParams(initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ll.setPadding(getScaleSize(0), getScaleSize(5), getScaleSize(0), getScaleSize(5));

        RelativeLayout rl = new RelativeLayout(BaseMethod.context);
        rl.setLayoutParams(initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        int imgw = w;
        int imgh = 35;
        ImageView iv = new ImageView(BaseMethod.context);
        iv.setImageResource(rid);
        iv.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(imgw),
                BaseMethod.getScaleSize(imgh)));
        rl.addView(iv);

        ll.addView(rl);
        if (null != listener) {
            // The click listener goes on the image, not the row, so taps on the row's padding are
            // ignored.
            iv.setOnClickListener(listener);
        }
        container.addView(ll);

        return ll;
    }

    // Must run after setContext and before anything calls getInAppBilling.
    public static void initInAppBilling() {

        BaseMethod.inAppBilling = new InAppBilling(BaseMethod.context,
                ProductCatalog.getBillingKey());
    }

    // Converts dp sizes and margins to px and pins the view to its parent's top-left corner. For
    // example, width 100 at density 2 becomes 200 px.
    public static RelativeLayout.LayoutParams initLayoutParams(int width, int height, int left,
                                                               int top, int right, int bottom) {

        // negative values (MATCH_PARENT / WRAP_CONTENT) are passed through unscaled
        if (width >= 0) {
            width = getScaleSize(width);
        }
        if (height >= 0) {
            height = getScaleSize(height);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right),
                getScaleSize(bottom));
        return lp;
    }

    public static LinearLayout.LayoutParams initLinearLayoutParams(int width, int height, int left,
                                                                   int top, int right, int bottom) {

        // As in initLayoutParams, negative sizes such as MATCH_PARENT are left unscaled, but
        // margins are always scaled, negative margins included.
        if (width >= 0) {
            width = getScaleSize(width);
        }
        if (height >= 0) {
            height = getScaleSize(height);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right),
                getScaleSize(bottom));
        return lp;
    }

    // The initReal variants take raw pixels and do no density scaling; mixing them with the scaled
    // variants mixes units.
    public static RelativeLayout.LayoutParams initRealLayoutParams(int width, int height, int left,
                                                                   int top, int right, int bottom) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    public static LinearLayout.LayoutParams initRealLinearLayoutParams(int width, int height,
                                                                       int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    public static TableLayout.LayoutParams initRealTableLayoutParams(int width, int height,
                                                                     int left, int top, int right, int bottom) {
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    public static TableRow.LayoutParams initRealTableRowLayoutParams(int width, int height,
                                                                     int left, int top, int right, int bottom) {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    // Table layout version of the same dp-to-px conversion.
    public static TableLayout.LayoutParams initTableLayoutParams(int width, int height, int left,
                                                                 int top, int right, int bottom) {

        if (width >= 0) {
            width = getScaleSize(width);
        }
        if (height >= 0) {
            height = getScaleSize(height);
        }
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(width, height);
        lp.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right),
                getScaleSize(bottom));
        return lp;
    }

    // Table row version of the same dp-to-px conversion.
    public static TableRow.LayoutParams initTableRowLayoutParams(int width, int height, int left,
                                                                 int top, int right, int bottom) {

        if (width >= 0) {
            width = getScaleSize(width);
        }
        if (height >= 0) {
            height = getScaleSize(height);
        }
        TableRow.LayoutParams lp = new TableRow.LayoutParams(width, height);
        lp.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right),
                getScaleSize(bottom));
        return lp;
    }

    // The same input row without a header view.
    public static void inputField(int resId, int w, EditText et, boolean isPass,
                                  LinearLayout container, int field_w) {

        inputMobileField(resId, w, et, isPass, container, field_w, null);
    }

    // Builds an input row: a w × 35 dp background image with an optional header and then a
    // transparent single-line field field_w dp wide, layered in one RelativeLayout.
    public static void inputMobileField(int resId, int w, EditText et, boolean isPass,
                                        LinearLayout container, int field_w, RelativeLayout mobileHeader) {

        LinearLayout mobileField = new LinearLayout(BaseMethod.context);
        mobileField.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        mobileField.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout mobileRelativeLayout = new RelativeLayout(BaseMethod.context);
        mobileRelativeLayout.setLayoutParams(BaseMethod.initLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        int imgw = w;
        int imgh = 35;
        ImageView mobileImageView = new ImageView(BaseMethod.context);
        mobileImageView.setImageResource(resId);
        mobileImageView.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(imgw),
                BaseMethod.getScaleSize(imgh)));
        mobileRelativeLayout.addView(mobileImageView);
        mobileField.addView(mobileRelativeLayout);

        // The header is added before the input layout, so the input is drawn on top of it where
        // they overlap.
        if (null != mobileHeader) {
            mobileRelativeLayout.addView(mobileHeader);
        }

        RelativeLayout mobileInputLayout = new RelativeLayout(BaseMethod.context);
        RelativeLayout.LayoutParams mobileInputLayoutParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(field_w), ViewGroup.LayoutParams.WRAP_CONTENT);
        mobileInputLayout.setLayoutParams(mobileInputLayoutParams);
        // Both terms equal (imagePx - fieldPx) / 2 because the image width is getScaleSize(imgw),
        // so the field's right edge lines up with the image's right edge. For example, at density
        // 2 with w 280 and field_w 200: (560 - 400) / 2 * 2 = 160, and 160 + 400 = 560. An odd
        // difference loses 1 px to integer division.
        mobileInputLayoutParams.leftMargin = (BaseMethod.getScaleSize(imgw) - mobileInputLayout.getLayoutParams().width)
                / 2 + (mobileImageView.getLayoutParams().width - mobileInputLayout.getLayoutParams().width)
                / 2;

        // Without a supplied field a fresh one is created; it is reachable only through the
        // container's view tree.
        if (null == et) {
            et = new EditText(BaseMethod.context);
        }
        et.setSingleLine();
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setTextSize(14);
        et.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
                BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        if (isPass) {
            // Masks the typed characters as a password.
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        et.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mobileInputLayout.addView(et);
        mobileRelativeLayout.addView(mobileInputLayout);
        container.addView(mobileField);
    }

    // Works out the natural orientation from the current state. A portrait-shaped screen while
    // rotated 90° or 270° means the device is landscape at rest, and so does a landscape-shaped
    // screen at 0° or 180°. For example, 1280 × 800 at ROTATION_0 returns true.
    public static boolean isDefaultLandscape() {

        if (BaseMethod.getRotation() == Surface.ROTATION_90
                || BaseMethod.getRotation() == Surface.ROTATION_270) {
            if (BaseMethod.getScreenSize().x < BaseMethod.getScreenSize().y) {
                return true;
            }
        } else if (BaseMethod.getRotation() == Surface.ROTATION_0
                || BaseMethod.getRotation() == Surface.ROTATION_180) {
            if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y) {
                return true;
            }
        }
        return false;
    }

    // True only when at least one service answers the Play Store billing bind intent. Any
    // exception is logged and treated as not installed.
    public static boolean isGooglePlayInstalled(Context activity) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        try {
            PackageManager manager = activity.getPackageManager();
            if (manager.queryIntentServices(serviceIntent, 0) != null) {
                if (!manager.queryIntentServices(serviceIntent, 0).isEmpty()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("iap", e.getMessage(), e);
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isTabletDevice(Context context) {
        // Only large and xlarge screen layouts can qualify as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {

            // Tablet

            DisplayMetrics metrics = new DisplayMetrics();
            // The cast applies to the argument, not the static context, so callers must pass an
            // Activity here.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Only mdpi, hdpi, tvdpi and xhdpi count as tablets; a large screen at any other
            // density, such as 480 dpi, returns false.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_XHIGH:
                    return true;
                default:
                    return false;
            }
        } else {
            // Android phone
            return false;
        }
    }

    // Not added to receivers or allReceivers, so no reset unregisters it. The "info" extra is
    // cast to String; any other Serializable type throws in onReceive. Broadcasts without extras
    // are ignored.
    public static BroadcastReceiver listenAlways(final String actionName, final ApiCallBack apicb) {

        // Registration goes through the shared local broadcast manager, so only
        // fireNotification-style in-app broadcasts reach this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionName);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(actionName)) {
                    if (intent.getExtras() != null) {
                        Object param = intent.getExtras().get("info");
                        // The "info" value overwrites the callback's previous entry before run, so
                        // run sees only the latest payload.
                        apicb.getInfo().put("info", (String) param);
                        apicb.run();
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // Not tracked in either list. The caller must keep the returned receiver and pass it to
    // removeReceivers or removeReceiver. The "info" extra, or null when the intent has no extras,
    // goes to obj's public functionName(Object) by reflection.
    public static BroadcastReceiver listenNotification(final Object obj, final String functionName,
                                                       final String actionName) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionName);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(actionName)) {
                    Object param = null;
                    if (intent.getExtras() != null) {
                        param = intent.getExtras().get("info");
                    }
                    BaseMethod.invokeMethod(obj, functionName, param);
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // Tracked in allReceivers, so removeAllReceivers and removeTrackedReceivers unregister it.
    public static BroadcastReceiver listenNotification(final String actionName,
                                                       final ApiCallBack apicb) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionName);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(actionName)) {
                    if (intent.getExtras() != null) {
                        Object param = intent.getExtras().get("info");
                        // Requires a String payload; fireNotification's default message and HTTP
                        // responses both qualify.
                        apicb.getInfo().put("info", (String) param);
                        apicb.run();
                    }
                }
            }
        };
        allReceivers.add(broadcastReceiver);
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // Tracked in receivers, so removeTrackedReceivers unregisters it.
    public static BroadcastReceiver listenReceiver(final String actionName, final ApiCallBack apicb) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionName);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(actionName)) {
                    if (intent.getExtras() != null) {
                        Object param = intent.getExtras().get("info");
                        apicb.getInfo().put("info", (String) param);
                        apicb.run();
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        // Added only after registration succeeds, so the list holds only receivers that are
        // actually registered.
        BaseMethod.receivers.add(broadcastReceiver);
        return broadcastReceiver;
    }

    // Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
    // digits, or null if MD5 is unavailable.
    public static String md5(String str2encrypt) {

        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(str2encrypt.getBytes());
            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Shows a dialog that has only a default OK button with no listener.
    public static AlertDialog newAlertDialog(String title, String message) {

        return newAlertDialog(title, message, null, null, null, null);
    }

    public static AlertDialog newAlertDialog(String title, String message, String okName,
            DialogInterface.OnClickListener okListener, String cancelName,
            DialogInterface.OnClickListener cancelListener) {

        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            // A null title becomes "", so setTitle is always called.
            if (title == null)
                title = "";
            if (title != null)
                builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);
            if (okName != null)
                builder.setPositiveButton(okName, okListener);
            else
                builder.setPositiveButton("確定", null);
            if (cancelName != null)
                builder.setNegativeButton(cancelName, cancelListener);

            // Back presses and outside taps cannot dismiss it, so a button must be pressed.
            builder.setCancelable(false);

            dialog = builder.create();

            // The window is kept unfocusable while it is shown and the activity's system UI flags
            // are copied onto it. Clearing the flag afterwards lets the buttons take input again.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    ((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return dialog;
    }

    // Slides the current panel out to the left and adds the new panel to the same parent right
    // away, without waiting for the animation to end. When it ends, the old panel's margin is set
    // one screen width to the left so it stays off screen.
    public static void openView(final SlidingPanelView currentView, final SlidingPanelView view) {

        Animation animation = AnimationUtils.loadAnimation(context,
                BaseMethod.getAnim("out_to_left"));
        BaseMethod.applyAnimation(currentView, animation, new AnimationEndCallback() {

            @Override
            public void run() {

                // The current panel must have RelativeLayout params, or this cast throws inside
                // the animation callback.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                lp.leftMargin = -getOrientationWidth();
                currentView.setLayoutParams(lp);

            }
        });
        ((ViewGroup) currentView.getParent()).addView(view);
    }

    // Broadcasts a fixed action with the default payload to tell listeners that the payment view
    // has finished loading.
    public static void paymentLoadEnd() {

        BaseMethod.fireNotification("paymentView_loadEnd", null);
    }

    // Broadcasts a fixed action with the default payload to tell listeners that the payment view
    // is loading.
    public static void paymentLoading() {

        BaseMethod.fireNotification("paymentView_loading", null);
    }

    // Null when the stack is empty.
    public static View peek() {

        if (viewStack.size() > 0) {
            return viewStack.get(viewStack.size() - 1);
        } else {
            return null;
        }
    }

    // Nothing stops the same view from being pushed twice.
    public static void push(View view) {
        viewStack.add(view);
    }

    // Unregisters each tracked receiver and then swaps in a new list. Code holding the old list
    // object still sees the old entries.
    public static void removeAllReceivers() {

        for (int i = 0; i < allReceivers.size(); i++) {
            getLocalBroadcastManager().unregisterReceiver(allReceivers.get(i));
        }

        allReceivers = new ArrayList<BroadcastReceiver>();
    }

    // When allReceivers is empty nothing is unregistered at all, even a receiver that came from
    // another list. Otherwise the receiver is unregistered whether or not it was in the list.
    public static void removeReceiver(BroadcastReceiver receiver) {

        if (null == allReceivers || allReceivers.size() == 0) {
            return;
        }
        allReceivers.remove(receiver);
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    // Unregisters every value in the map but leaves the map itself untouched.
    public static void removeReceivers(Map<String, BroadcastReceiver> receiverMap) {

        Iterator<BroadcastReceiver> iterator = receiverMap.values().iterator();
        while (iterator.hasNext()) {
            BroadcastReceiver receiver = iterator.next();
            getLocalBroadcastManager().unregisterReceiver(receiver);
        }
    }

    // Requires a non-empty stack whose top is a SlidingPanelView. It stops that panel's
    // orientation listener and drops it from the stack, but does not remove it from the view
    // hierarchy.
    public static void removeTopFromStack() {

        SlidingPanelView top = (SlidingPanelView) peek();
        top.orientationListener.disable();
        viewStack.remove(viewStack.size() - 1);

    }

    // Also clears allReceivers, so both tracked lists end up empty.
    public static void removeTrackedReceivers() {

        for (int i = 0; i < receivers.size(); i++) {
            getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
        }
        receivers = new ArrayList<BroadcastReceiver>();
        // remove all receiver
        removeAllReceivers();
    }

    // At 0° or 180° it returns the smaller screen side, and at 90° or 270° the larger one. For
    // example, 1080 × 1920 at ROTATION_0 gives 1080, and 1920 × 1080 at ROTATION_90 gives 1920.
    public static int getOrientationWidth() {

        if (BaseMethod.getRotation() == Surface.ROTATION_0
                || BaseMethod.getRotation() == Surface.ROTATION_180) {
            if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y) {
                return BaseMethod.getScreenSize().y;
            } else {
                return BaseMethod.getScreenSize().x;
            }
        } else {
            if (BaseMethod.getScreenSize().x > BaseMethod.getScreenSize().y) {
                return BaseMethod.getScreenSize().x;
            } else {
                return BaseMethod.getScreenSize().y;
            }
        }
    }

    // Sends one Volley string request. Volley delivers the reply on the main thread, where it goes
    // to apicb when one is given, or otherwise is broadcast under the notification action. Errors
    // take the same route with a fixed error string in place of the body.
    public static void sendAsyncHttpRequest(int method, String url, Map params,
                                            final String notification, final ApiCallBack apicb) {

        Launcher.prepare();

        // A null params map becomes empty so that getParams never returns null; Volley uses these
        // params for the body of POST and PUT requests.
        final Map requestParams = (null == params) ? new HashMap() : params;

        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        String responseString = (String) response;
                        if (null != apicb) {
                            apicb.getInfo().put("info", responseString);
                            apicb.run();
                        } else {
                            fireNotification(notification, responseString);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("baseMethod", "error:" + error.getMessage(), error);
                String responseString = "{error:\"true\"}";
                if (null != apicb) {
                    apicb.getInfo().put("info", responseString);
                    apicb.run();
                } else {
                    fireNotification(notification, responseString);
                }
            }
        }) {

            protected Map<String, String> getParams() {

                return requestParams;
            };
        };

        // set the retry policy for the request
        int maxRetries = 1;
        // Up to two attempts, the first with a 30 s timeout. A backoff multiplier of 1.0 makes
        // Volley add the current timeout again, so the retry waits up to 60 s.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, maxRetries,
                1.0f);
        stringRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        getRequestQueue().add(stringRequest);
    }

    // Replacing the context later does not rebuild the request queue or the broadcast manager,
    // which keep the context they were built with.
    public static void setContext(Context context) {

        BaseMethod.context = context;
    }

    public static void showLoginMessage() {
        // The login name is joined between fixed greeting text and shown through GameProxy's
        // floating message.
        String message = "歡迎你！" + ProductCatalog.getLoginName() + "！";
        GameProxy.showFloatingMessage(message);
    }

    // Shows a long toast rather than a dialog.
    public static void showProgressDialog(String message) {

        Toast.makeText(BaseMethod.context, message, Toast.LENGTH_LONG).show();
    }

    public static void toast(String message) {

        Toast.makeText(BaseMethod.context, message, Toast.LENGTH_LONG).show();
    }

    // Sets absolute pixel margins. The view must have RelativeLayout params, and setLayoutParams
    // triggers a new layout pass.
    public static void updatePosition(SlidingPanelView view, int x, int y) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
    }
}
