package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.AnimationEndCallback;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LoginView extends SlidingPanelView {

    String accessToken;
    String userId;
    private LinearLayout rootLayout;
    private LinearLayout leftColumn;
    private LinearLayout buttonColumn;
    private int buttonsTopMargin = 0;
    List<BroadcastReceiver> receivers = new ArrayList<>();
    private Context context;

    /**
     * Unregisters each receiver kept in receivers, so their callbacks stop once the view leaves
     * the window. Listeners not added to that list are not removed here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receivers.size() > 0) {
            Iterator<BroadcastReceiver> iterator = this.receivers.iterator();
            while (iterator.hasNext()) {
                BaseMethod.removeReceiver(iterator.next());
            }
        }
    }

    public LoginView(Context context) {
        super(context);

        // Each permission callback below clears busy, so the buttons react to taps again after a
        // grant or a refusal.
        receivers.add(BaseMethod.listenNotification(ProvisionApi.landingPermission, new ApiCallBack() {
            @Override
            public void run() {
                BaseMethod.hideProgressDialog();
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountCallbackPermission, new ApiCallBack() {
            @Override
            public void run() {
                loginWithSavedAccount();
                busy = false;
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountCallbackReject, new ApiCallBack() {
            @Override
            public void run() {
                BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
                BaseMethod.hideProgressDialog();
                busy = false;
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountPermission, new ApiCallBack() {
            @Override
            public void run() {
                // Sends whatever token and user id the last Facebook Graph callback stored.
                submitLogin(accessToken, userId);
                BaseMethod.hideProgressDialog();
                busy = false;
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginFacebookReject, new ApiCallBack() {
            @Override
            public void run() {
                BaseMethod.hideProgressDialog();
                BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
                busy = false;
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginGuestPermission, new ApiCallBack() {
            @Override
            public void run() {
                loginAsGuest();
                busy = false;
            }
        }));
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginGuestReject, new ApiCallBack() {
            @Override
            public void run() {
                BaseMethod.hideProgressDialog();
                BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
                busy = false;
            }
        }));

        this.context = context;
        ImageView titleView = createIconView(BaseMethod.getDrawable("login_title"), 105, 27);
        addToolbar(false, titleView, true);
        buildContent();

        BaseMethod.listenNotification("api_sdkuser_login_facebook", new ApiCallBack() {
            @Override
            public void run() {
                busy = false;
                BaseMethod.hideProgressDialog();
                JSONObject bundle = ProvisionApi.parseInfo(getInfo());
                // A server error shows a generic alert. A status other than "0" shows the server's
                // own message. Only status "0" saves the login.
                if (bundle.optString("error") != null && bundle.optString("error").equals("true")) {
                    BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                    return;
                }
                if (bundle.optString("status") != null && !bundle.optString("status").equals("0")) {
                    Log.e("provision", "facebook status:" + bundle.optString("status"));
                    BaseMethod.newAlertDialog("錯誤", bundle.optString("message"));
                    return;
                }
                Log.w("provision", "facebook status:" + bundle.optString("status"));
                // Saves the account as FACEBOOK_USER together with the raw info string, then tells
                // listeners the Facebook login is done.
                ProductCatalog.setLoginState(bundle.optJSONObject("info").optString("account"), ProductCatalog.AccountType.FACEBOOK_USER, getInfo().get("info"));
                BaseMethod.fireNotification("afterLoginFacebook", getInfo().get("info"));
            }
        });

        BaseMethod.listenNotification("api_sdkuser_login_guest", new ApiCallBack() {
            @Override
            public void run() {
                busy = false;
                BaseMethod.hideProgressDialog();
                JSONObject bundle = ProvisionApi.parseInfo(getInfo());
                if (bundle.optString("error") != null && bundle.optString("error").equals("true")) {
                    BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                } else if (bundle.optString("status") != null && !bundle.optString("status").equals("0")) {
                    BaseMethod.newAlertDialog("錯誤", bundle.optString("message"));
                } else {
                    String account;
                    ProductCatalog.AccountType accountType;
                    JSONObject info = bundle.optJSONObject("info");
                    String guest = info.optString("guest");
                    // Only guest "0" counts as a real account, stored as ICAN_USER under its
                    // account name. Any other value is stored under the fixed name "GUEST".
                    if (guest == null || !guest.equals("0")) {
                        account = "GUEST";
                        accountType = ProductCatalog.AccountType.GUEST;
                    } else {
                        account = info.optString("account");
                        accountType = ProductCatalog.AccountType.ICAN_USER;
                    }
                    ProductCatalog.setLoginState(account, accountType, getInfo().get("info"));
                    BaseMethod.fireNotification("afterLoginGuest", getInfo().get("info"));
                }
            }
        });
    }

    /**
     * Rebuilds the column params from scratch on every call, so it is safe to run again on each
     * relayout from applyLayoutParams.
     */
    private void updateLayout() {
        // The root layout is sized to match the scroll view it is placed in at the end of
        // buildContent.
        rootLayout.getLayoutParams().width = scrollView.getLayoutParams().width;
        rootLayout.getLayoutParams().height = scrollView.getLayoutParams().height;
        int scaleSize = BaseMethod.getScaleSize(208);
        int scaleSize2 = BaseMethod.getScaleSize(274);
        if (!isLandscape()) {
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
            buttonColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams initRealLinearLayoutParams = BaseMethod.initRealLinearLayoutParams(scaleSize, -2, 0, 0, 0, 0);
            // Portrait stacks the columns, each centred on its own. E.g. panelWidth 600, column
            // 208: (600 - 208) / 2 = 196.
            initRealLinearLayoutParams.leftMargin = (panelWidth - scaleSize) / 2;
            leftColumn.setLayoutParams(initRealLinearLayoutParams);
            LinearLayout.LayoutParams initRealLinearLayoutParams2 = BaseMethod.initRealLinearLayoutParams(scaleSize2, -2, 0, 0, 0, 0);
            initRealLinearLayoutParams2.leftMargin = (panelWidth - scaleSize2) / 2;
            buttonColumn.setLayoutParams(initRealLinearLayoutParams2);
            return;
        }
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        buttonColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams initRealLinearLayoutParams3 = BaseMethod.initRealLinearLayoutParams(scaleSize, -2, 0, 0, 0, 0);
        // Landscape puts the two columns side by side and centres the pair, then shifts right by
        // 20. E.g. panelWidth 800 with scaled widths 208 and 274: (800 - 482) / 2 + 20 = 179.
        initRealLinearLayoutParams3.leftMargin = (panelWidth - scaleSize - scaleSize2) / 2;
        initRealLinearLayoutParams3.leftMargin = BaseMethod.getScaleSize(20) + initRealLinearLayoutParams3.leftMargin;
        initRealLinearLayoutParams3.topMargin = BaseMethod.getScaleSize(50);
        leftColumn.setLayoutParams(initRealLinearLayoutParams3);
        LinearLayout.LayoutParams initRealLinearLayoutParams4 = BaseMethod.initRealLinearLayoutParams(scaleSize2, -2, 0, 0, 0, 0);
        initRealLinearLayoutParams4.leftMargin = BaseMethod.getScaleSize(20);
        buttonColumn.setLayoutParams(initRealLinearLayoutParams4);
        // Space left under the title bar and a block of 225, unscaled by dividing by the scale,
        // halved, less a 5 pad. E.g. panelHeight 500, title bar 40, scale 1: (500 - 40 - 225) / 1
        // / 2 - 5 = 112. The int cast truncates before the halving.
        buttonsTopMargin = (((((int) (((((float) panelHeight) - (((float) BaseMethod.getScaleSize(titleBarDp))) - (((float) BaseMethod.getScaleSize(225)))) / BaseMethod.getScale())) / 2)) - BaseMethod.getScaleSize(5)));
        buttonColumn.setPadding(0, buttonsTopMargin, 0, 0);
    }

    private void buildContent() {
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -1, 0, 0, 0, 0));
        leftColumn = new LinearLayout(context);
        buttonColumn = new LinearLayout(context);
        // Must run before any button is built: the portrait branches below read
        // buttonColumn.getLayoutParams().width, which only exists once updateLayout has given the
        // column its params.
        updateLayout();

        rootLayout.addView(leftColumn);
        rootLayout.addView(buttonColumn);

        LinearLayout logoView = new LinearLayout(context);
        logoView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout logoContent = new RelativeLayout(context);
        logoContent.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        logoView.addView(logoContent);
        ImageView logo = new ImageView(context);
        logo.setImageResource(BaseMethod.getDrawable("ican_logo"));
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(208), BaseMethod.getScaleSize(118));
        logo.setLayoutParams(linearLayoutParams);
        logoView.setLayoutParams(BaseMethod.initLinearLayoutParams(-2, -2, 0, 0, 0, 0));
        logoContent.addView(logo);
        leftColumn.addView(logoView);

        LinearLayout loginButtonView = new LinearLayout(context); //登入按鈕
        loginButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
        loginButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout relativeLayout_4 = new RelativeLayout(context);
        relativeLayout_4.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        loginButtonView.addView(relativeLayout_4);
        ImageView loginImage = new ImageView(context);
        loginImage.setImageResource(BaseMethod.getDrawable("ican_loginbtn"));
        RelativeLayout.LayoutParams RelativeLayout_layoutParams_4 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        loginImage.setLayoutParams(RelativeLayout_layoutParams_4);
        if (!isLandscape()) {
            // Centres the button in the column in portrait. Both widths come from
            // getScaleSize(274), so this is 0 unless they differ. Landscape aligns it to the
            // column's left edge.
            RelativeLayout_layoutParams_4.leftMargin = (buttonColumn.getLayoutParams().width - loginImage.getLayoutParams().width) / 2;
        } else {
            RelativeLayout_layoutParams_4.leftMargin = 0;
        }
        relativeLayout_4.addView(loginImage);
        loginImage.setClickable(true);
        loginImage.setOnClickListener(new OnClickListener()
    {
        public void onClick(View v)
        {
            // busy lets only one action run at a time. A tap while another one is running is
            // ignored.
            if (busy)
                return;
            busy = true;
            AccountStore accountStore = AccountStore.getInstance(context);
            // A remembered account with no active session logs in directly
            if (Boolean.TRUE.equals(accountStore.getAutoLogin()) && ProductCatalog.getAccount() == null)
            {
                loginWithSavedAccount();
            }
            else
            {
                BaseMethod.applyAnimation(LoginView.this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left")), new AnimationEndCallback()
                {
                    @Override
                    public void onAnimationEnd() {
                        RelativeLayout.LayoutParams Layoutparam;
                        Layoutparam = (RelativeLayout.LayoutParams) getLayoutParams();
                        // View animations do not move the laid-out view, so once the slide ends
                        // the panel is shifted left by a full screen width to stay hidden behind
                        // the next view.
                        Layoutparam.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(Layoutparam);
                    }
                });
                // The next view is added to the same parent, so it appears while this one slides
                // out.
                LoginView2 loginView = new LoginView2(context);
                ((ViewGroup) getParent()).addView(loginView);
            }
        }
    });
        buttonColumn.addView(loginButtonView); //loginButtonView

        LinearLayout linearLayout_4 = new LinearLayout(context); //Facebook登入按鈕
        linearLayout_4.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
        linearLayout_4.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout relativeLayout_6 = new RelativeLayout(context);
        relativeLayout_6.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        linearLayout_4.addView(relativeLayout_6);
        ImageView imageView_8 = new ImageView(context);
        imageView_8.setImageResource(BaseMethod.getDrawable("fb_loginbtn"));
        RelativeLayout.LayoutParams RelativeLayout_layoutParams_3 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        imageView_8.setLayoutParams(RelativeLayout_layoutParams_3);
        relativeLayout_6.addView(imageView_8);
        if (!isLandscape()) {
            RelativeLayout_layoutParams_3.leftMargin = (buttonColumn.getLayoutParams().width - imageView_8.getLayoutParams().width) / 2;
        } else {
            RelativeLayout_layoutParams_3.leftMargin = 0;
        }
        imageView_8.setClickable(true);
        imageView_8.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                // The progress dialog stays up until a Facebook cancel or error, a permission
                // reply, or the server response hides it.
                BaseMethod.showProgressDialog("請稍候");
                loginWithFacebook();
            }
        });
        buttonColumn.addView(linearLayout_4); //Facebook登入按鈕

        LinearLayout linearLayout_5 = new LinearLayout(context); //註冊按鈕
        linearLayout_5.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
        linearLayout_5.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout relativeLayout_7 = new RelativeLayout(context);
        relativeLayout_7.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        linearLayout_5.addView(relativeLayout_7);
        ImageView imageView_9 = new ImageView(context);
        imageView_9.setImageResource(BaseMethod.getDrawable("register_btn"));
        RelativeLayout.LayoutParams RelativeLayout_layoutParams_2 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        imageView_9.setLayoutParams(RelativeLayout_layoutParams_2);
        if (!isLandscape()) {
            RelativeLayout_layoutParams_2.leftMargin = (buttonColumn.getLayoutParams().width - imageView_9.getLayoutParams().width) / 2;
        } else {
            RelativeLayout_layoutParams_2.leftMargin = 0;
        }
        relativeLayout_7.addView(imageView_9);
        imageView_9.setClickable(true);
        imageView_9.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                BaseMethod.applyAnimation(LoginView.this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left")), new AnimationEndCallback()
                {
                    @Override
                    public void onAnimationEnd() {
                        RelativeLayout.LayoutParams Layoutparam;
                        Layoutparam = (RelativeLayout.LayoutParams) getLayoutParams();
                        Layoutparam.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(Layoutparam);
                    }
                });
                RegisterView registerView = new RegisterView(context);
                ((ViewGroup) getParent()).addView(registerView);
            }
        });
        buttonColumn.addView(linearLayout_5); //註冊按鈕


        LinearLayout linearLayout_6 = new LinearLayout(context); //遊客登入按鈕
        linearLayout_6.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
        linearLayout_6.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout relativeLayout_8 = new RelativeLayout(context);
        relativeLayout_8.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        linearLayout_6.addView(relativeLayout_8);
        ImageView imageView_10 = new ImageView(context);
        imageView_10.setImageResource(BaseMethod.getDrawable("visitors_loginbtn"));
        RelativeLayout.LayoutParams RelativeLayout_layoutParams_1 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        imageView_10.setLayoutParams(RelativeLayout_layoutParams_1);
        if (!isLandscape()) {
            RelativeLayout_layoutParams_1.leftMargin = (buttonColumn.getLayoutParams().width - imageView_10.getLayoutParams().width) / 2;
        } else {
            RelativeLayout_layoutParams_1.leftMargin = 0;
        }
        relativeLayout_8.addView(imageView_10);
        imageView_10.setClickable(true);
        imageView_10.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                // busy stays set until loginGuestPermission, loginGuestReject or the guest
                // response handler clears it.
                BaseMethod.showProgressDialog("請稍候");
                loginAsGuest();
            }
        });
        buttonColumn.addView(linearLayout_6); //遊客登入按鈕

        LinearLayout linearLayout_7 = new LinearLayout(context); //遊客綁定按鈕
        linearLayout_7.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));
        linearLayout_7.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout relativeLayout_9 = new RelativeLayout(context);
        relativeLayout_9.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        linearLayout_7.addView(relativeLayout_9);
        ImageView imageView_11 = new ImageView(context);
        imageView_11.setImageResource(BaseMethod.getDrawable("visitorsbind_btn"));
        RelativeLayout.LayoutParams RelativeLayout_layoutParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        imageView_11.setLayoutParams(RelativeLayout_layoutParams);
        if (!isLandscape()) {
            RelativeLayout_layoutParams.leftMargin = (buttonColumn.getLayoutParams().width - imageView_11.getLayoutParams().width) / 2;
        } else {
            RelativeLayout_layoutParams.leftMargin = 0;
        }
        relativeLayout_9.addView(imageView_11);
        imageView_11.setClickable(true);
        imageView_11.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                BaseMethod.applyAnimation(LoginView.this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left")), new AnimationEndCallback()
                {
                    @Override
                    public void onAnimationEnd() {
                        RelativeLayout.LayoutParams Layoutparam;
                        Layoutparam = (RelativeLayout.LayoutParams) getLayoutParams();
                        Layoutparam.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(Layoutparam);
                    }
                });
                AccountBindView accountBindView = new AccountBindView(context, false, false);
                ((ViewGroup) getParent()).addView(accountBindView);
            }
        });
        buttonColumn.addView(linearLayout_7); //遊客綁定按鈕
        scrollView.addView(rootLayout);
    }

    private void loginWithFacebook() {
        // Ends any current Facebook session first, so every tap asks for a fresh login and a fresh
        // access token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity) BaseMethod.getContext(), Arrays.asList(new String[]{"public_profile"}));
        // The result comes back later through GameProxy.callbackManager, so registering after
        // starting the login still receives it.
        LoginManager.getInstance().registerCallback(GameProxy.callbackManager, new FacebookCallback<LoginResult>() {
            public void handleLoginResult(final LoginResult result) {
                // Fetches the user's Facebook id with the new token. Only the id and the token are
                // passed on for the server login.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Both values are kept in fields because the loginAccountPermission
                        // listener submits them again later.
                        accessToken = result.getAccessToken().getToken();
                        userId = object.optString("id");
                        submitLogin(accessToken, userId);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                BaseMethod.hideProgressDialog();
            }

            @Override
            public void onError(FacebookException exception) {
                BaseMethod.hideProgressDialog();
            }

            @Override
            public void onSuccess(LoginResult result) {
                handleLoginResult(result);
            }
        });
        // Runs right after the login is launched, not when it finishes, so the buttons accept taps
        // again while the Facebook prompt is open.
        busy = false;
    }

    void submitLogin(String token, String userId) {
        ProvisionApi.loginFacebook(token, userId);
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        updateLayout();
    }

    void loginAsGuest() {
        ProvisionApi.loginGuest();
    }

    void loginWithSavedAccount() {
        String savedAccount = AccountStore.getInstance(context).getAccount();
        String savedPassword = AccountStore.getInstance(context).getPassword();
        ProvisionApi.loginAccountWithCallback(savedAccount, savedPassword, new ApiCallBack() {
            @Override
            public void run() {
                // A refused or failed login shows why and frees the buttons; only status "0" logs in.
                JSONObject bundle = ProvisionApi.parseInfo(getInfo());
                if (bundle == null || !bundle.optString("status").equals("0")) {
                    busy = false;
                    BaseMethod.newAlertDialog("錯誤", bundle == null || bundle.optString("message").isEmpty()
                            ? "無法登入，請稍後再試" : bundle.optString("message"));
                    return;
                }
                // Records the stored account name as ICAN_USER together with the raw info string
                // from the response.
                ProductCatalog.setLoginState(savedAccount, ProductCatalog.AccountType.ICAN_USER, getInfo().get("info"));
                BaseMethod.showLoginMessage();

                // A failure while querying purchases is only logged, so afterLoginAccount still
                // fires.
                try
                {
                    BaseMethod.getInAppBilling().getBillingHelper().queryPurchases(BaseMethod.getInAppBilling().queryListener);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                BaseMethod.fireNotification("afterLoginAccount", getInfo().get("info"));
            }
        });
    }
}
