/*
 * Builds a sliding login panel with account and password fields, "remember password" and "auto
 * login" tick boxes, and an image login button, all inside the scroll view inherited from
 * SlidingPanelView. Tapping the button checks that both fields are filled, sets the inherited busy
 * flag, shows a progress dialog and calls ProvisionApi.loginAccount. The reply arrives as the
 * "api_sdkuser_login_account" notification, whose handler clears busy, parses the result, then
 * saves the account and both flags in AccountStore, sets ProductCatalog's login state and fires
 * "afterLoginAccount". Separate receivers handle the permission-granted and permission-rejected
 * notifications for the login request. Receivers in the receivers list are unregistered in goBack,
 * while the two permission receivers are removed when the view detaches from its window.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginView2 extends SlidingPanelView {

    /**
     * Tick images whose drawable ("tick_in" or "tick_box") mirrors the matching boolean below.
     * Every change to a flag is paired with a setImageResource call so the picture stays in step.
     */
    private ImageView rememberCheck;
    private ImageView autoLoginCheck;

    /**
     * These flags, not the images, are what the login result handler reads and persists. The
     * constructor loads them from AccountStore, and both default to true when nothing is stored.
     */
    private boolean rememberEnabled;
    private boolean autoLoginEnabled;

    private LinearLayout rootLayout;
    /**
     * Holds receivers that goBack unregisters from the local broadcast manager. Only the login
     * result receiver is added to it, in the constructor.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    private EditText usernameField;
    private EditText passwordField;

    private Context context;
    /**
     * Unscaled form width. Every use passes it through BaseMethod.getScaleSize, so the form, the
     * input backgrounds and the login button all share one scaled width.
     */
    private int formWidth = 274;

    /**
     * When the permission-granted notification arrives, it sends the login again with whatever the
     * two fields hold at that moment. It is removed in onDetachedFromWindow, not through the
     * receivers list.
     */
    BroadcastReceiver loginReceiver = BaseMethod.listenNotification(ProvisionApi.loginAccountPermission, new ApiCallBack() {
        @Override
        public void run() {
            BaseMethod.hideProgressDialog();
            ProvisionApi.loginAccount(usernameField.getText().toString(), passwordField.getText().toString());
        }
    });

    /**
     * Covers the reject outcome of the same permission request. It only closes the progress dialog
     * and shows an alert, so busy is not reset here.
     */
    BroadcastReceiver permissionDeniedReceiver = BaseMethod.listenNotification(ProvisionApi.loginAccountReject, new ApiCallBack() {
        @Override
        public void run() {
            BaseMethod.hideProgressDialog();
            BaseMethod.newAlertDialog("錯誤","未授權讀取手機資訊，無法進行登入");
        }
    });

    public LoginView2(Context context) {
        super(context);

        this.context = context;

        ImageView personTitle = createIconView(BaseMethod.getDrawable("icanmember_login_title"), 164, 27);
        this.addToolbar(true, personTitle, true);

        // The form has to be built before the stored values below are applied, because that is
        // what creates usernameField, passwordField and both tick images.
        buildForm();

        Animation in1 = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, in1, null);

        // A stored account fills the username field only if it is non-null. The stored password is
        // set unconditionally, so whatever AccountStore returns, even an empty value, replaces the
        // field's content.
        String accountStored = AccountStore.getInstance(context).getAccount();
        if (accountStored != null) {
            usernameField.setText(accountStored);
        }
        String passwordStored = AccountStore.getInstance(context).getPassword();
        passwordField.setText(passwordStored);

        //remember is always checked by default
        this.rememberEnabled = true;
        // A null Boolean means no choice has been saved yet, so the true default stays. Any stored
        // value, true or false, overrides it. The auto login flag below follows the same rule.
        Boolean rememberStored = AccountStore.getInstance(context).getRememberPassword();
        if (rememberStored != null) {
            this.rememberEnabled = rememberStored;
        }
        rememberCheck.setImageResource((this.rememberEnabled) ? BaseMethod.getDrawable("tick_in"): BaseMethod.getDrawable("tick_box"));

        this.autoLoginEnabled = true;
        Boolean autoLoginStored = AccountStore.getInstance(context).getAutoLogin();
        if (autoLoginStored != null) {
            this.autoLoginEnabled = autoLoginStored;
        }
        autoLoginCheck.setImageResource((autoLoginEnabled) ? BaseMethod.getDrawable("tick_in"): BaseMethod.getDrawable("tick_box"));

        // Handles the login result. It reads the current field and tick values when the reply
        // arrives, not the values from when the button was tapped.
        receivers.add(BaseMethod.listenNotification("api_sdkuser_login_account", new ApiCallBack() {
            @Override
            public void run() {

                // When remember is off, the password saved to AccountStore on success is the empty
                // string. The account name is still saved.
                String savePass = passwordField.getText().toString();
                //password is not remember
                if(rememberEnabled == false)
                    savePass = "";

                // busy is cleared before any outcome is examined, so every path through this
                // handler (parse failure, error flag, failed status, success) lets the user tap
                // login again.
                busy = false;
                BaseMethod.hideProgressDialog();
                Log.w("provision", "after api");

                // A null parse result shows a generic retry alert. busy has already been reset
                // above, so the user can try again.
                JSONObject status = ProvisionApi.parseInfo(getInfo());
                if(status == null) {
                    BaseMethod.newAlertDialog("錯誤","無法登入，請稍後再試");
                    return;
                }

                // optString returns an empty string rather than null for a missing key, so in
                // practice this branch is taken only when "error" is exactly "true".
                if(status.optString("error") != null && status.optString("error").length()>0 && status.optString("error").equals("true")){
                    BaseMethod.newAlertDialog("錯誤", "登入發生異常，請稍後再試");
                    return;
                }

                // Only "0" counts as success. A missing status gives "", which differs from "0",
                // so it falls into the failure alert, and that alert shows
                // status.optString("message"), which may be empty.
                String loginStatus = status.optString("status");

                //login fail
                if(loginStatus != null && !loginStatus.equals("0")) {
                    Log.e("provision", "guest status:" + loginStatus);

                    BaseMethod.newAlertDialog("錯誤", status.optString("message"));
                }
                else {

                    // On success the account name comes from the parsed "info" object, not from
                    // the text field. That returned account is what gets saved and passed to
                    // ProductCatalog.
                    final String account = status.optJSONObject("info").optString("account");
                    ProductCatalog.setLoginState(account, ProductCatalog.AccountType.ICAN_USER, getInfo().get("info"));
                    // Both tick states are persisted only after a successful login. Toggling them
                    // without logging in leaves AccountStore unchanged.
                    AccountStore.getInstance(context).setRememberPassword(rememberEnabled);
                    AccountStore.getInstance(context).setAutoLogin(autoLoginEnabled);
                    AccountStore.getInstance(context).saveAccount(account, savePass);

                    BaseMethod.showLoginMessage();

                    // Any exception from the purchase query is swallowed, so a billing problem
                    // cannot stop the "afterLoginAccount" notification below from firing.
                    try {
                        BaseMethod.getInAppBilling().getBillingHelper().queryPurchases(BaseMethod.getInAppBilling().queryListener);
                    } catch (Exception e) {
                    }

                    BaseMethod.fireNotification("afterLoginAccount", getInfo().get("info"));

                }
            }
        }));
    }

    /**
     * Centres the form horizontally by padding the scroll view's left side. For example, if
     * panelWidth were 600 and getScaleSize(274) returned 274, left = (600 - 274) / 2 = 163.
     */
    private void applyFormPadding() {
        int left = (int)((double)(this.panelWidth - BaseMethod.getScaleSize(this.formWidth))/2.0);

        this.scrollView.setPadding(left, 0, 0, 0);
    }

    /**
     * Creates the vertical root layout holding four rows in this order: account, password, the two
     * tick options, and the login button. The root is then added to the inherited scroll view.
     */
    private void buildForm() {

        this.rootLayout = new LinearLayout(context);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(formWidth), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));


        // Padding is applied here from the panelWidth known at construction time.
        // applyLayoutParams applies it again whenever the superclass recalculates the layout.
        applyFormPadding();

        {
            //account row
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
            row.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

            RelativeLayout containerAccount = new RelativeLayout(context);
            containerAccount.setLayoutParams(BaseMethod.initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

            {
                //深色輸入框背景圖
                ImageView background = new ImageView(context);
                background.setImageResource(BaseMethod.getDrawable("id_textin"));

                RelativeLayout.LayoutParams backgroundLayout;
                backgroundLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));
                background.setLayoutParams(backgroundLayout);
                containerAccount.addView(background);

                //account
                RelativeLayout fieldContainer = new RelativeLayout(context);
                RelativeLayout.LayoutParams fieldContainerLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldContainer.setLayoutParams(fieldContainerLayout);
                // Both terms use the same widths, because the background is formWidth wide. The
                // margin therefore equals the full width difference. At scale 1: (274 - 220) / 2 +
                // (274 - 220) / 2 = 27 + 27 = 54, which puts the 220-wide field flush with the
                // right edge of the 274-wide background. With an odd difference, each half is
                // truncated separately.
                fieldContainerLayout.leftMargin = (BaseMethod.getScaleSize(formWidth) - fieldContainer.getLayoutParams().width)/2 + (background.getLayoutParams().width - fieldContainer.getLayoutParams().width)/2;

                this.usernameField = new EditText(context);
                this.usernameField.setSingleLine();
                this.usernameField.setBackgroundColor(Color.TRANSPARENT);
                this.usernameField.setTextSize(14);
                this.usernameField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
                this.usernameField.setTextColor(Color.WHITE);

                this.usernameField.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                fieldContainer.addView(usernameField);

                containerAccount.addView(fieldContainer);
            }
            row.addView(containerAccount);
            this.rootLayout.addView(row);
        }

        {
            //password row
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
            row.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

            RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(BaseMethod.initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
            {
                //深色輸入框背景圖
                ImageView background = new ImageView(context);
                background.setImageResource(BaseMethod.getDrawable("pass_textin"));

                RelativeLayout.LayoutParams backgroundLayout;
                backgroundLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));
                background.setLayoutParams(backgroundLayout);
                container.addView(background);


                //password
                RelativeLayout fieldContainer = new RelativeLayout(context);
                RelativeLayout.LayoutParams fieldContainerLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldContainer.setLayoutParams(fieldContainerLayout);
                // Uses the same arithmetic as the account row, so the password field lines up
                // exactly under the account field.
                fieldContainerLayout.leftMargin = (BaseMethod.getScaleSize(formWidth) - fieldContainer.getLayoutParams().width)/2 + (background.getLayoutParams().width - fieldContainer.getLayoutParams().width)/2;

                this.passwordField = new EditText(context);
                this.passwordField.setSingleLine();
                this.passwordField.setBackgroundColor(Color.TRANSPARENT);
                // Masks the typed characters. getText still returns the real password, which is
                // what submitLogin and the result handler read.
                this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                this.passwordField.setTextSize(14);
                this.passwordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
                this.passwordField.setTextColor(Color.WHITE);
                this.passwordField.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                fieldContainer.addView(passwordField);

                container.addView(fieldContainer);
            }
            row.addView(container);
            this.rootLayout.addView(row);
        }
        {
            //remember & auto login row
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A fixed formWidth by 40 row. Its children are added in the order remember tick,
            // remember label, auto login tick, auto login label, and Gravity.CENTER_HORIZONTAL
            // centres the group.
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(40));
            row.setLayoutParams(rowLayout);
            row.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
            row.setGravity(Gravity.CENTER_HORIZONTAL);

            {
                //remember password row
                LinearLayout column = new LinearLayout(context);
                column.setOrientation(LinearLayout.HORIZONTAL);
                column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                RelativeLayout buttonTicker = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
                this.rememberCheck = new ImageView(context);
                rememberCheck.setImageResource(BaseMethod.getDrawable("tick_box"));

                RelativeLayout.LayoutParams rememberUserCheckLayout;
                rememberUserCheckLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
                rememberCheck.setLayoutParams(rememberUserCheckLayout);
                rememberUserCheckLayout.topMargin = BaseMethod.getScaleSize(10);
                rememberUserCheckLayout.leftMargin = BaseMethod.getScaleSize(10);

                buttonTicker.addView(rememberCheck);

                // The tick container goes into the row directly, while the label goes into the
                // column. This keeps each tick immediately to the left of its own label.
                row.addView(buttonTicker);
                row.setClickable(true);

                buttonTicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While auto login is on, remember cannot be changed. Turning auto login
                        // on forces remember to true, so remember can only be switched off after
                        // auto login is switched off first.
                        if(autoLoginEnabled)
                            return;

                        //is remember change
                        rememberEnabled = (rememberEnabled)?(false):(true);
                        rememberCheck.setImageResource((rememberEnabled) ? BaseMethod.getDrawable("tick_in"): BaseMethod.getDrawable("tick_box"));
                    }
                });

                RelativeLayout containerAccount = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);
                TextView textWidget = new TextView(context);
                int iTopPadding = 0;
                textWidget.setText("記住密碼");
                textWidget.setTextColor(Color.DKGRAY);
                textWidget.setTextSize(13);

                RelativeLayout.LayoutParams tvLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
                textWidget.setLayoutParams(tvLayout);
                tvLayout.topMargin = BaseMethod.getScaleSize(iTopPadding + 10);
                containerAccount.addView(textWidget);
                containerAccount.setClickable(true);

                // row's width is the same scaled formWidth, so this always evaluates to 0. The
                // same holds for the identical assignment in the auto login block.
                rowLayout.leftMargin = (BaseMethod.getScaleSize(formWidth) - row.getLayoutParams().width)/2;

                column.addView(containerAccount);

                row.addView(column);
            }

            {
                //auto login row
                LinearLayout column = new LinearLayout(context);
                column.setOrientation(LinearLayout.HORIZONTAL);
                column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                RelativeLayout buttonTicker = BaseMethod.createContainer(36,36, 0,0,0,0);
                this.autoLoginCheck = new ImageView(context);
                autoLoginCheck.setImageResource(BaseMethod.getDrawable("tick_box"));

                RelativeLayout.LayoutParams autoLoginCheckLayout;
                autoLoginCheckLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
                autoLoginCheck.setLayoutParams(autoLoginCheckLayout);
                autoLoginCheckLayout.topMargin = BaseMethod.getScaleSize(10);
                autoLoginCheckLayout.leftMargin = BaseMethod.getScaleSize(10);

                buttonTicker.addView(autoLoginCheck);

                row.addView(buttonTicker);
                row.setClickable(true);

                buttonTicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //toggle auto login; turning it on also turns on remember password
                        autoLoginEnabled = (autoLoginEnabled)?(false):(true);
                        autoLoginCheck.setImageResource((autoLoginEnabled) ? BaseMethod.getDrawable("tick_in"): BaseMethod.getDrawable("tick_box"));

                        // Only switching auto login on touches remember. Switching it off leaves
                        // remember as it was, so a forced true survives until the user clears it.
                        if(autoLoginEnabled) {
                            rememberEnabled = true;
                            rememberCheck.setImageResource(BaseMethod.getDrawable("tick_in"));
                        }
                    }
                });

                RelativeLayout containerAccount = BaseMethod.createContainer(87,36, 0,0,0,0);
                TextView textWidget = new TextView(context);
                int iTopPadding = 0;
                textWidget.setText("自動登入");
                textWidget.setTextColor(Color.DKGRAY);
                textWidget.setTextSize(13);

                RelativeLayout.LayoutParams tvLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
                textWidget.setLayoutParams(tvLayout);
                tvLayout.topMargin = BaseMethod.getScaleSize(iTopPadding + 10);
                containerAccount.addView(textWidget);
                containerAccount.setClickable(true);

                rowLayout.leftMargin = (BaseMethod.getScaleSize(formWidth) - row.getLayoutParams().width)/2;

                column.addView(containerAccount);

                row.addView(column);
            }

            this.rootLayout.addView(row);
        }

        {
            //login button row
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
            row.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

            RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            {
                //login button image
                ImageView background = new ImageView(context);
                background.setImageResource(BaseMethod.getDrawable("login_btn"));

                RelativeLayout.LayoutParams backgroundLayout;
                backgroundLayout = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(40));
                background.setLayoutParams(backgroundLayout);
                background.setClickable(true);

                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // busy is set before the request goes
                        // out, so a second tap is ignored until the login result receiver or the
                        // empty-input branch clears it.
                        if(busy)
                            return;

                        busy = true;

                        // A null Editable is treated as "", so an empty field and a null field
                        // both fall into the alert branch.
                        String user = usernameField.getText() != null ? usernameField.getText().toString() : "";
                        String pass = passwordField.getText() != null ? passwordField.getText().toString() : "";
                        // Both fields must be non-empty before a request is sent. Otherwise busy
                        // is released right away and only an alert is shown, without a progress
                        // dialog.
                        if(user != null && user.length()>0 && pass!=null && pass.length()>0) {
                            BaseMethod.showProgressDialog("請稍候");
                            hideKeyboard();
                            submitLogin();
                        }
                        else {
                            busy = false;
                            BaseMethod.newAlertDialog("訊息", "請輸入帳號及密碼");
                        }
                    }
                });

                container.addView(background);
            }
            row.addView(container);
            this.rootLayout.addView(row);
        }

        // The root is added to the scroll view last, after every row is built and filled.
        this.scrollView.addView((this.rootLayout));
    }

    /**
     * Hides the soft keyboard for both fields' windows. It runs before submitLogin, so the
     * keyboard goes away while the progress dialog is showing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.usernameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
    }

    @Override
    protected void applyLayoutParams() {
        // The superclass runs first, so that applyFormPadding sees the panelWidth it has just
        // updated.
        super.applyLayoutParams();

        this.applyFormPadding();
    }

    @Override
    public void goBack() {
        super.goBack();

        // Unregisters each receiver in the list, which means only the login result receiver. The
        // two permission receivers are removed separately in onDetachedFromWindow.
        for(int i=0;i<receivers.size();i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
        }
    }

    /**
     * Sends the raw field text with no trimming or validation. The login button's listener does
     * the empty check before calling this.
     */
    void submitLogin() {
        ProvisionApi.loginAccount(usernameField.getText().toString(), passwordField.getText().toString());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing the permission receivers here means a permission notification arriving after
        // the view leaves the window will not resend the login or show the reject alert.
        BaseMethod.removeReceiver(loginReceiver);
        BaseMethod.removeReceiver(permissionDeniedReceiver);
    }
}
