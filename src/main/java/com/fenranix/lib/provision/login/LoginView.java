/*
 * Builds the first login panel: a logo column beside or above a column of five image buttons for
 * account login, Facebook login, registration, guest login and guest binding. Each click checks
 * and sets the inherited busy flag. The account, register and bind buttons slide this panel out to
 * the left and add the next panel to the same parent. The Facebook and guest buttons start a login
 * through ProvisionApi. Notification listeners registered in the constructor continue or reject
 * those logins, parse server replies, record the login in ProductCatalog and fire after-login
 * notifications. The layout is recomputed for portrait or landscape each time applyLayoutParams
 * runs.
 */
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

    /**
     * Set by the Graph callback in loginWithFacebook together with userId. They are read again
     * when the loginAccountPermission notification resubmits the Facebook login. Until that
     * callback has run, both are null.
     */
    String accessToken;
    String userId;
    private LinearLayout rootLayout;
    private LinearLayout leftColumn;
    private LinearLayout buttonColumn;
    /**
     * Top padding for buttonColumn in landscape, which vertically centres the button stack below
     * the title bar. Portrait layout neither recalculates nor applies it.
     */
    private int buttonsTopMargin = 0;
    /**
     * Holds the handles returned by the seven permission listeners registered in the constructor,
     * so that onDetachedFromWindow can remove them.
     */
    List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Assigned after the listeners are registered but before buildContent, which builds every
     * child view with it. loginWithSavedAccount and the account click handler also read it for
     * AccountStore.
     */
    private Context context;

    @Override
    protected void onDetachedFromWindow() {
        // Removes each stored receiver once the panel leaves the window, so those permission
        // notifications no longer drive this panel. The size check only skips iterating an empty
        // list.
        super.onDetachedFromWindow();
        if (receivers.size() > 0) {
            Iterator<BroadcastReceiver> iterator = this.receivers.iterator();
            while (iterator.hasNext()) {
                BaseMethod.removeReceiver(iterator.next());
            }
        }
    }

    public LoginView(Context context) {
        // Listeners are registered first, then the toolbar and content are built. The callbacks
        // only run later, when a notification fires, so they can safely touch fields that
        // buildContent fills.
        super(context);

        // The landing notice only dismisses the progress dialog. It does not touch busy.
        receivers.add(BaseMethod.listenNotification(ProvisionApi.landingPermission, new ApiCallBack() {
            @Override
            public void run() {
                BaseMethod.hideProgressDialog();
            }
        }));
        // After this notice the saved-account login runs. busy is cleared here as soon as the
        // request is sent, not when its reply arrives.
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
        // Resubmits the Facebook login with the token and user id kept in the fields, then
        // dismisses the dialog and frees the buttons.
        receivers.add(BaseMethod.listenNotification(ProvisionApi.loginAccountPermission, new ApiCallBack() {
            @Override
            public void run() {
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
        // The guest grant sends the guest login request. The matching reject notice below only
        // shows an error and frees the buttons.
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
        // Title image sized 105 by 27 in scaled units.
        ImageView titleView = createIconView(BaseMethod.getDrawable("login_title"), 105, 27);
        addToolbar(false, titleView, true);
        buildContent();

        // Reply handler for the Facebook login. It first clears busy and the progress dialog so
        // every outcome frees the buttons. An error flag of "true" shows a generic alert. Any
        // status other than "0" logs the status and shows the server message. Only status "0"
        // records a FACEBOOK_USER login and fires afterLoginFacebook.
        BaseMethod.listenNotification("api_sdkuser_login_facebook", new ApiCallBack() {
            @Override
            public void run() {
                busy = false;
                BaseMethod.hideProgressDialog();
                JSONObject bundle = ProvisionApi.parseInfo(getInfo());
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
                // The account name comes from the parsed bundle's info object. The raw info value
                // from the notification is what gets stored and forwarded.
                ProductCatalog.setLoginState(bundle.optJSONObject("info").optString("account"), ProductCatalog.AccountType.FACEBOOK_USER, getInfo().get("info"));
                BaseMethod.fireNotification("afterLoginFacebook", getInfo().get("info"));
            }
        });

        // Reply handler for the guest login. It uses the same error-then-status checks as the
        // Facebook handler but with an if-else chain. On success it picks the account type from
        // the guest flag.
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
                    // optString returns an empty string for a missing key, so only a guest value
                    // of exactly "0" counts as a real account. For example, guest "1" or a missing
                    // flag records account "GUEST" as GUEST. Guest "0" with account "abc" records
                    // "abc" as ICAN_USER.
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

    private void updateLayout() {
        // The root layout is sized to match the scroll view it is placed in at the end of
        // buildContent.
        rootLayout.getLayoutParams().width = scrollView.getLayoutParams().width;
        rootLayout.getLayoutParams().height = scrollView.getLayoutParams().height;
        // Scaled 208 matches the logo width and scaled 274 matches each button image width, so
        // each column wraps its content exactly.
        int leftColumnWidth = BaseMethod.getScaleSize(208);
        int buttonColumnWidth = BaseMethod.getScaleSize(274);
        // Portrait stacks the columns and centres each one by its own width. With a scale of 1 and
        // panelWidth 600, the left column margin is (600-208)/2 = 196 and the button column margin
        // is (600-274)/2 = 163.
        if (!isLandscape()) {
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
            buttonColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams leftColumnParams = BaseMethod.initRealLinearLayoutParams(leftColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
            leftColumnParams.leftMargin = (panelWidth - leftColumnWidth) / 2;
            leftColumn.setLayoutParams(leftColumnParams);
            LinearLayout.LayoutParams buttonColumnParams = BaseMethod.initRealLinearLayoutParams(buttonColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
            buttonColumnParams.leftMargin = (panelWidth - buttonColumnWidth) / 2;
            buttonColumn.setLayoutParams(buttonColumnParams);
            return;
        }
        // Landscape places the columns side by side. The left margin centres their combined width,
        // then the left column is shifted right by 20 and the button column starts a further 20 to
        // its right. With a scale of 1 and panelWidth 800: (800-208-274)/2 = 159, plus 20 gives
        // 179.
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        buttonColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams leftColumnParams = BaseMethod.initRealLinearLayoutParams(leftColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
        leftColumnParams.leftMargin = (panelWidth - leftColumnWidth - buttonColumnWidth) / 2;
        leftColumnParams.leftMargin = BaseMethod.getScaleSize(20) + leftColumnParams.leftMargin;
        // Drops the logo by 50 scaled units in landscape so it sits lower beside the button stack.
        leftColumnParams.topMargin = BaseMethod.getScaleSize(50);
        leftColumn.setLayoutParams(leftColumnParams);
        LinearLayout.LayoutParams buttonColumnParams = BaseMethod.initRealLinearLayoutParams(buttonColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
        buttonColumnParams.leftMargin = BaseMethod.getScaleSize(20);
        buttonColumn.setLayoutParams(buttonColumnParams);
        // The 225 matches five buttons of height 35 with 5 of padding above and below each. The
        // int cast happens before the division by 2, so the halving is integer division. With a
        // scale of 1, panelHeight 480 and a title bar of 40: 480-40-225 = 215, 215/2 = 107, and
        // 107-5 = 102.
        buttonsTopMargin = (int) ((panelHeight - BaseMethod.getScaleSize(titleBarDp) - BaseMethod.getScaleSize(225)) / BaseMethod.getScale()) / 2 - BaseMethod.getScaleSize(5);
        buttonColumn.setPadding(0, buttonsTopMargin, 0, 0);
    }

    private void buildContent() {
        // rootLayout needs layout params before updateLayout runs, because updateLayout writes
        // into rootLayout.getLayoutParams().
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
        leftColumn = new LinearLayout(context);
        buttonColumn = new LinearLayout(context);
        // Runs before the buttons are created because the portrait button margins below read the
        // width of buttonColumn that is set here.
        updateLayout();

        rootLayout.addView(leftColumn);
        rootLayout.addView(buttonColumn);

        // The logo is 208 by 118 scaled units inside a wrapper padded 5 above and below. It goes
        // alone into the left column.
        LinearLayout logoView = new LinearLayout(context);
        logoView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout logoContent = new RelativeLayout(context);
        logoContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        logoView.addView(logoContent);
        ImageView logo = new ImageView(context);
        logo.setImageResource(BaseMethod.getDrawable("ican_logo"));
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(208), BaseMethod.getScaleSize(118));
        logo.setLayoutParams(logoParams);
        logoView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        logoContent.addView(logo);
        leftColumn.addView(logoView);

        LinearLayout loginButtonView = new LinearLayout(context); //登入按鈕
        loginButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        loginButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout loginButtonContent = new RelativeLayout(context);
        loginButtonContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        loginButtonView.addView(loginButtonContent);
        ImageView loginImage = new ImageView(context);
        loginImage.setImageResource(BaseMethod.getDrawable("ican_loginbtn"));
        RelativeLayout.LayoutParams loginImageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        loginImage.setLayoutParams(loginImageParams);
        // In portrait this centres the image inside buttonColumn. Both widths are scaled 274, so
        // the margin works out to 0, the same value as in landscape.
        if (!isLandscape()) {
            loginImageParams.leftMargin = (buttonColumn.getLayoutParams().width - loginImage.getLayoutParams().width) / 2;
        } else {
            loginImageParams.leftMargin = 0;
        }
        loginButtonContent.addView(loginImage);
        loginImage.setClickable(true);
        // Each button handler returns early while busy is set, so a double tap cannot start two
        // login or navigation flows at once.
        loginImage.setOnClickListener(new OnClickListener()
    {
        public void onClick(View v)
        {
            if (busy)
                return;
            busy = true;
            AccountStore accountStore = AccountStore.getInstance(context);
            // A remembered account with no active session logs in directly
            if (Boolean.TRUE.equals(accountStore.getAutoLogin()) && ProductCatalog.getAccount() == null)
            {
                // busy stays set while the saved-account request runs. The request's callback
                // clears it on a failed status.
                loginWithSavedAccount();
            }
            else
            {
                // Slides this panel out to the left. Once the animation ends, the left margin is
                // set to minus the orientation width so the panel stays off screen. The cast to
                // RelativeLayout.LayoutParams requires a RelativeLayout parent.
                BaseMethod.applyAnimation(LoginView.this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left")), new AnimationEndCallback()
                {
                    @Override
                    public void onAnimationEnd() {
                        RelativeLayout.LayoutParams layoutParams;
                        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(layoutParams);
                    }
                });
                // The next panel is added to the same parent immediately, without waiting for the
                // slide-out animation to finish.
                LoginView2 loginView = new LoginView2(context);
                ((ViewGroup) getParent()).addView(loginView);
            }
        }
    });
        buttonColumn.addView(loginButtonView); //loginButtonView

        LinearLayout facebookButtonView = new LinearLayout(context); //Facebook登入按鈕
        facebookButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        facebookButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout facebookButtonContent = new RelativeLayout(context);
        facebookButtonContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        facebookButtonView.addView(facebookButtonContent);
        ImageView facebookImage = new ImageView(context);
        facebookImage.setImageResource(BaseMethod.getDrawable("fb_loginbtn"));
        RelativeLayout.LayoutParams facebookImageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        facebookImage.setLayoutParams(facebookImageParams);
        facebookButtonContent.addView(facebookImage);
        if (!isLandscape()) {
            facebookImageParams.leftMargin = (buttonColumn.getLayoutParams().width - facebookImage.getLayoutParams().width) / 2;
        } else {
            facebookImageParams.leftMargin = 0;
        }
        facebookImage.setClickable(true);
        // Facebook login shows the waiting dialog before the login starts. The callbacks in
        // loginWithFacebook and the reply handler in the constructor dismiss it.
        facebookImage.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                BaseMethod.showProgressDialog("請稍候");
                loginWithFacebook();
            }
        });
        buttonColumn.addView(facebookButtonView); //Facebook登入按鈕

        LinearLayout registerButtonView = new LinearLayout(context); //註冊按鈕
        registerButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        registerButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout registerButtonContent = new RelativeLayout(context);
        registerButtonContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        registerButtonView.addView(registerButtonContent);
        ImageView registerImage = new ImageView(context);
        registerImage.setImageResource(BaseMethod.getDrawable("register_btn"));
        RelativeLayout.LayoutParams registerImageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        registerImage.setLayoutParams(registerImageParams);
        if (!isLandscape()) {
            registerImageParams.leftMargin = (buttonColumn.getLayoutParams().width - registerImage.getLayoutParams().width) / 2;
        } else {
            registerImageParams.leftMargin = 0;
        }
        registerButtonContent.addView(registerImage);
        registerImage.setClickable(true);
        // Same slide-out pattern as the account button, but the next panel is RegisterView.
        registerImage.setOnClickListener(new OnClickListener()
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
                        RelativeLayout.LayoutParams layoutParams;
                        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(layoutParams);
                    }
                });
                RegisterView registerView = new RegisterView(context);
                ((ViewGroup) getParent()).addView(registerView);
            }
        });
        buttonColumn.addView(registerButtonView); //註冊按鈕


        LinearLayout guestButtonView = new LinearLayout(context); //遊客登入按鈕
        guestButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        guestButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout guestButtonContent = new RelativeLayout(context);
        guestButtonContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        guestButtonView.addView(guestButtonContent);
        ImageView guestImage = new ImageView(context);
        guestImage.setImageResource(BaseMethod.getDrawable("visitors_loginbtn"));
        RelativeLayout.LayoutParams guestImageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        guestImage.setLayoutParams(guestImageParams);
        if (!isLandscape()) {
            guestImageParams.leftMargin = (buttonColumn.getLayoutParams().width - guestImage.getLayoutParams().width) / 2;
        } else {
            guestImageParams.leftMargin = 0;
        }
        guestButtonContent.addView(guestImage);
        guestImage.setClickable(true);
        // Guest login shows the waiting dialog and sends the guest request right away. The reply
        // arrives through the api_sdkuser_login_guest listener.
        guestImage.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (busy)
                    return;
                busy = true;
                BaseMethod.showProgressDialog("請稍候");
                loginAsGuest();
            }
        });
        buttonColumn.addView(guestButtonView); //遊客登入按鈕

        LinearLayout bindButtonView = new LinearLayout(context); //遊客綁定按鈕
        bindButtonView.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        bindButtonView.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout bindButtonContent = new RelativeLayout(context);
        bindButtonContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        bindButtonView.addView(bindButtonContent);
        ImageView bindImage = new ImageView(context);
        bindImage.setImageResource(BaseMethod.getDrawable("visitorsbind_btn"));
        RelativeLayout.LayoutParams bindImageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        bindImage.setLayoutParams(bindImageParams);
        if (!isLandscape()) {
            bindImageParams.leftMargin = (buttonColumn.getLayoutParams().width - bindImage.getLayoutParams().width) / 2;
        } else {
            bindImageParams.leftMargin = 0;
        }
        bindButtonContent.addView(bindImage);
        bindImage.setClickable(true);
        // Same slide-out pattern, opening AccountBindView with two false flags.
        bindImage.setOnClickListener(new OnClickListener()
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
                        RelativeLayout.LayoutParams layoutParams;
                        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.leftMargin = (-BaseMethod.getOrientationWidth());
                        setLayoutParams(layoutParams);
                    }
                });
                AccountBindView accountBindView = new AccountBindView(context, false, false);
                ((ViewGroup) getParent()).addView(accountBindView);
            }
        });
        buttonColumn.addView(bindButtonView); //遊客綁定按鈕
        // rootLayout goes into the scroll view that the superclass provides. updateLayout copies
        // that scroll view's size onto rootLayout.
        scrollView.addView(rootLayout);
    }

    /**
     * Logs out of any current Facebook session, then asks for a new login with only
     * public_profile. BaseMethod.getContext must return an Activity for the cast to succeed. The
     * callback is registered on the shared callback manager, which receives the login result
     * later. For that reason, registering it after the login call still catches the result.
     */
    private void loginWithFacebook() {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity) BaseMethod.getContext(), Arrays.asList("public_profile"));
        LoginManager.getInstance().registerCallback(GameProxy.callbackManager, new FacebookCallback<LoginResult>() {
            // Helper inside the callback, called only from onSuccess. It fetches the user's id and
            // name through a Graph "me" request, stores the token and id in the fields, and
            // submits them to the server.
            public void handleLoginResult(final LoginResult result) {
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        accessToken = result.getAccessToken().getToken();
                        // optString gives an empty string if the Graph reply has no id.
                        userId = object.optString("id");
                        submitLogin(accessToken, userId);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                // Runs asynchronously, so submitLogin happens in onCompleted after this method has
                // returned.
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
        // Clears busy as soon as the login prompt is launched, before any callback result.
        busy = false;
    }

    /**
     * Called from the Graph callback and from the loginAccountPermission listener. Both pass the
     * token and user id of the last Facebook login.
     */
    void submitLogin(String token, String userId) {
        ProvisionApi.loginFacebook(token, userId);
    }

    @Override
    protected void applyLayoutParams() {
        // updateLayout runs after the superclass, so it reads the panel size and scroll view
        // params that the superclass has just set.
        super.applyLayoutParams();
        updateLayout();
    }

    /**
     * Called from the guest button and from the loginGuestPermission listener.
     */
    void loginAsGuest() {
        ProvisionApi.loginGuest();
    }

    /**
     * Logs in with the credentials remembered in AccountStore. On success it records an ICAN_USER
     * login under the saved account name, shows the login message, re-queries purchases and fires
     * afterLoginAccount.
     */
    void loginWithSavedAccount() {
        String savedAccount = AccountStore.getInstance(context).getAccount();
        String savedPassword = AccountStore.getInstance(context).getPassword();
        ProvisionApi.loginAccountWithCallback(savedAccount, savedPassword, new ApiCallBack() {
            @Override
            public void run() {
                // A refused or failed login shows why and frees the buttons; only status "0" logs in.
                JSONObject bundle = ProvisionApi.parseInfo(getInfo());
                // A null bundle and any status other than "0" are handled the same way. For
                // example, status "2" with an empty message shows the generic fallback text, while
                // a non-empty message is shown as given.
                if (bundle == null || !bundle.optString("status").equals("0")) {
                    busy = false;
                    BaseMethod.newAlertDialog("錯誤", bundle == null || bundle.optString("message").isEmpty()
                            ? "無法登入，請稍後再試" : bundle.optString("message"));
                    return;
                }
                // savedAccount is the name read from AccountStore before the request, not a value
                // taken from the reply.
                ProductCatalog.setLoginState(savedAccount, ProductCatalog.AccountType.ICAN_USER, getInfo().get("info"));
                BaseMethod.showLoginMessage();

                try
                {
                    // The purchase query sits inside the try so that a failure there still lets
                    // afterLoginAccount fire below.
                    BaseMethod.getInAppBilling().getBillingHelper().queryPurchases(BaseMethod.getInAppBilling().queryListener);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Fired last, after the login state is stored and purchases are queried, so
                // listeners see the new account.
                BaseMethod.fireNotification("afterLoginAccount", getInfo().get("info"));
            }
        });
    }
}
