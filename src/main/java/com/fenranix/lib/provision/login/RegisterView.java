/*
 * Builds a scrolling sign-up form with a username field, two masked password fields, two agreement
 * checkboxes and a submit image, and sends the username and password to the provisioning API once
 * local checks pass. The constructor registers the permission and reject receivers, builds the
 * form, slides the panel in and then listens for the registration result. The shared busy flag is
 * raised by a submit tap and lowered by a local validation failure or by one of the three
 * notification handlers, so taps while a request is pending are ignored. A successful result
 * stores the login state and fires an afterRegister notification, and receivers are released in
 * goBack and when the view is detached.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This is a registration panel with username, password and confirmation fields, two agreement
 * checkboxes and a submit button. busy blocks repeat submits until a server notification arrives.
 */
public class RegisterView extends SlidingPanelView {
    /**
     * Vertical column holding every row of the form; it is sized to the scaled formWidth and is
     * the only child this class adds to scrollView.
     */
    private LinearLayout formLayout;
    /**
     * Image for the terms checkbox; its drawable is swapped between tick_box and tick_in so it
     * mirrors termsChecked.
     */
    private ImageView termsCheck;
    /**
     * Image for the privacy checkbox, kept in step with privacyChecked the same way.
     */
    private ImageView privacyCheck;

    /**
     * Its text is read in submitRegistration, both on a submit tap and again when the permission
     * notification triggers a resend.
     */
    private EditText usernameInput;
    /**
     * Its text must equal confirmInput's text before a submit goes out.
     */
    private EditText passwordInput;
    /**
     * Only compared against passwordInput; its text is never sent to the API.
     */
    private EditText confirmInput;

    /**
     * Receivers for the registration result; they are unregistered from the local broadcast
     * manager both in goBack and in onDetachedFromWindow, so the result handler stops once the
     * panel leaves.
     */
    private List<BroadcastReceiver> resultReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Receivers for the permission and reject notifications; only onDetachedFromWindow releases
     * them, through BaseMethod.removeReceiver.
     */
    List<BroadcastReceiver> notificationReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * Width in design units shared by the form column, every field image, both agreement rows and
     * the submit image; each use passes it through BaseMethod.getScaleSize before it becomes a
     * pixel size.
     */
    private int formWidth = 274;

    /**
     * Both flags must be true before a submit is allowed, and each tap on its box flips it.
     */
    private boolean termsChecked;
    private boolean privacyChecked;

    /**
     * The permission and reject receivers are registered before buildForm runs, but their handlers
     * only read the input fields when a notification later arrives, by which time the form exists.
     */
    public RegisterView(final Context context) {
        super(context);
        // On the permission notification the current username and password are sent again, then
        // busy is lowered and the progress dialog hidden.
        notificationReceivers.add(BaseMethod.listenNotification(
                ProvisionApi.regbindRegisterPermission, new ApiCallBack() {
                    public void run() {
                        // 重新送出註冊
                        submitRegistration();

                        // 解除處理中狀態
                        busy = false;

                        // 遮罩關閉
                        BaseMethod.hideProgressDialog();
                    }
                }));
        // On the reject notification busy is lowered so the user can try again, and an error alert
        // is shown instead of resending.
        notificationReceivers.add(BaseMethod.listenNotification(
                ProvisionApi.regbindRegisterReject, new ApiCallBack() {
                    public void run() {
                        // 解除處理中狀態
                        busy = false;

                        // 回應未授權手機資訊
                        BaseMethod.newAlertDialog("\u932f\u8aa4", "\u672a\u6388\u6b0a\u8b80\u53d6\u624b\u6a5f\u8cc7\u8a0a\uff0c\u7121\u6cd5\u9032\u884c\u767b\u5165");

                        // 遮罩關閉
                        BaseMethod.hideProgressDialog();
                    }
                }));

        // Both agreements start unchecked, matching the tick_box drawables that buildForm gives
        // the two checkboxes.
        termsChecked = false;
        privacyChecked = false;

        addToolbar(true, createIconView(BaseMethod.getDrawable("member_register"), 164, 27), true);

        buildForm();

        // The slide-in animation is applied after buildForm, so the panel already holds all its
        // rows when it starts moving.
        Animation anim = AnimationUtils.loadAnimation(context,
                BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, anim, null);

        // 完成登入註冊
        resultReceivers.add(BaseMethod.listenNotification(
                "api_sdkuser_regbind_register",
                new ApiCallBack() {
                    // busy and the progress mask are reset before any check below, so every
                    // outcome, error or success, leaves the panel ready for another attempt.
                    @Override
                    public void run() {
                        // 解除處理中狀態
                        busy = false;

                        // 遮罩關閉
                        BaseMethod.hideProgressDialog();

                        // 顯示系統錯誤回應
                        JSONObject info = ProvisionApi.parseInfo(getInfo());
                        // org.json optString returns an empty string rather than null for a
                        // missing key, so this branch is taken only when the server sets error to
                        // the text true.
                        if (info.optString("error") != null
                                && info.optString("error").equals("true")) {
                            BaseMethod.newAlertDialog("\u932f\u8aa4", "\u8a3b\u518a\u767c\u751f\u7570\u5e38\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66");
                            return;
                        }

                        // 註冊錯誤
                        if (info.optString("status") != null
                                && !info.optString("status").equals("0")) {
                            BaseMethod.newAlertDialog("\u932f\u8aa4", info.optString("message"));
                            return;
                        }

                        Log.w("provision", "register status:" + info.optString("status"));

                        // 儲存帳號
                        JSONObject o = info.optJSONObject("info");
                        // Login state is stored before afterRegister fires, so listeners of that
                        // notification already see the new account.
                        ProductCatalog.setLoginState(
                                o.optString("account"),
                                ProductCatalog.AccountType.ICAN_USER,
                                getInfo().get("info"));

                        // 通知註冊結果
                        BaseMethod.fireNotification("afterRegister", getInfo().get("info"));
                    }
                })
        );
    }

    /**
     * Centers the form by giving scrollView a left padding of half the spare width; for example a
     * panelWidth of 400 and a scaled form width of 274 give (400 - 274) / 2 = 63.
     */
    private void applyFormPadding() {
        scrollView.setPadding((panelWidth - BaseMethod.getScaleSize(formWidth)) / 2, 0, 0, 0);
    }

    /**
     * Adds rows to formLayout top to bottom in this order: username, password, confirmation,
     * terms, privacy and submit, then attaches formLayout to scrollView as the last step.
     */
    private void buildForm() {
        formLayout = new LinearLayout(getContext());
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                BaseMethod.getScaleSize(formWidth),
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
        // The padding set here is recomputed in applyLayoutParams, so the form stays centered when
        // the panel width changes later.
        applyFormPadding();

        // 按鈕背景
        LinearLayout usernameContainer = new LinearLayout(getContext());
        usernameContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        usernameContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        // The field image and the input container are siblings in this RelativeLayout, so the
        // later-added EditText draws over the image.
        RelativeLayout usernameBtn = new RelativeLayout(getContext());
        usernameBtn.setLayoutParams(BaseMethod.initLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView usernameInputBtn = new ImageView(getContext());
        usernameInputBtn.setImageResource(BaseMethod.getDrawable("id_textin"));
        usernameInputBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
                .getScaleSize(formWidth), BaseMethod.getScaleSize(35)));
        usernameBtn.addView(usernameInputBtn);
        usernameContainer.addView(usernameBtn);

        // input框
        RelativeLayout usernameInputContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(220),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        usernameInputContainer.setLayoutParams(usernameParams);
        // Since the image width equals the scaled formWidth, both halves match and the margin
        // becomes the scaled form width minus the input width; with 274 and 220 it is 27 + 27 =
        // 54, so the input's right edge meets the image's right edge, while an odd gap such as 55
        // gives 27 + 27 and loses one pixel.
        usernameParams.leftMargin = (BaseMethod.getScaleSize(formWidth) - usernameInputContainer
                .getLayoutParams().width)
                / 2
                + (usernameInputBtn.getLayoutParams().width - usernameInputContainer
                .getLayoutParams().width)
                / 2;

        // ID
        usernameInput = new EditText(getContext());
        usernameInput.setSingleLine();
        // Transparent background lets the field image underneath show through, with the white text
        // and hint drawn on top.
        usernameInput.setBackgroundColor(0);
        usernameInput.setTextSize(14);
        usernameInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
                BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        usernameInput.setTextColor(Color.WHITE);
        usernameInput.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        usernameInputContainer.addView(usernameInput);
        usernameInput.setHint("\u8acb\u8f38\u51655-20\u500b\u82f1\u6587\u6216\u6578\u5b57");
        usernameInput.setHintTextColor(Color.WHITE);

        usernameBtn.addView(usernameInputContainer);
        formLayout.addView(usernameContainer);

        // 按鈕背景
        LinearLayout passwordContainer = new LinearLayout(getContext());
        passwordContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        passwordContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout passwordBtn = new RelativeLayout(getContext());
        passwordBtn.setLayoutParams(BaseMethod.initLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView passwordInputBtn = new ImageView(getContext());
        passwordInputBtn.setImageResource(BaseMethod.getDrawable("pass_textin"));
        passwordInputBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
                .getScaleSize(formWidth), BaseMethod.getScaleSize(35)));
        passwordBtn.addView(passwordInputBtn);
        passwordContainer.addView(passwordBtn);

        // input框
        RelativeLayout passwordInputContainer = new RelativeLayout(getContext());
        // Same centering formula as the username row, giving the same 54 margin for a 220-wide
        // input.
        RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(220),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        passwordInputContainer.setLayoutParams(passwordParams);
        passwordParams.leftMargin = (BaseMethod.getScaleSize(formWidth) - passwordInputContainer
                .getLayoutParams().width)
                / 2
                + (passwordInputBtn.getLayoutParams().width - passwordInputContainer
                .getLayoutParams().width)
                / 2;

        // PASSWORD
        passwordInput = new EditText(getContext());
        passwordInput.setSingleLine();
        passwordInput.setBackgroundColor(0);
        // Masking changes only how the text is shown; getText still returns the plain characters
        // used in the comparison and in submitRegistration.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setTextSize(14);
        passwordInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
                BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        passwordInputContainer.addView(passwordInput);
        passwordInput.setHint("\u8acb\u8f38\u51656-20\u500b\u82f1\u6587\u6216\u6578\u5b57\u5b57\u5143");
        passwordInput.setHintTextColor(Color.WHITE);

        passwordBtn.addView(passwordInputContainer);
        formLayout.addView(passwordContainer);

        LinearLayout confirmContainer = new LinearLayout(getContext());
        confirmContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        confirmContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout confirmBtn = new RelativeLayout(getContext());
        confirmBtn.setLayoutParams(BaseMethod.initLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView confirmInputBtn = new ImageView(getContext());
        confirmInputBtn.setImageResource(BaseMethod.getDrawable("recheck_pass"));
        confirmInputBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
                .getScaleSize(formWidth), BaseMethod.getScaleSize(35)));
        confirmBtn.addView(confirmInputBtn);
        confirmContainer.addView(confirmBtn);

        // input框
        RelativeLayout confirmInputContainer = new RelativeLayout(getContext());
        // This input is narrower than the other two; the same formula gives (274 - 190) / 2 twice,
        // 42 + 42 = 84, so it still ends at the image's right edge.
        RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(190),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmInputContainer.setLayoutParams(confirmParams);
        confirmParams.leftMargin = (BaseMethod.getScaleSize(formWidth) - confirmInputContainer
                .getLayoutParams().width)
                / 2
                + (confirmInputBtn.getLayoutParams().width - confirmInputContainer
                .getLayoutParams().width)
                / 2;

        // PASSWORD確認
        confirmInput = new EditText(getContext());
        confirmInput.setSingleLine();
        confirmInput.setBackgroundColor(0);
        confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmInput.setTextColor(Color.WHITE);
        confirmInput.setTextSize(14);
        confirmInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
                BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        confirmInput.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        confirmInputContainer.addView(confirmInput);
        confirmInput.setHint("\u8acb\u518d\u8f38\u5165\u4e0a\u8ff0\u5bc6\u78bc\u9032\u884c\u78ba\u8a8d");
        confirmInput.setHintTextColor(Color.WHITE);

        confirmBtn.addView(confirmInputContainer);
        formLayout.addView(confirmContainer);

        // 服務
        LinearLayout serviceContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams serviceParams = new LinearLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35));
        serviceContainer.setLayoutParams(serviceParams);
        serviceContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        // A 36 by 36 design-unit tap area around a 16 by 16 checkbox set 10 units from its top and
        // left, so the touch target is larger than the drawn box.
        RelativeLayout termsBtn = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);

        termsCheck = new ImageView(getContext());
        termsCheck.setImageResource(BaseMethod.getDrawable("tick_box"));
        RelativeLayout.LayoutParams rb4 = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(16),
                BaseMethod.getScaleSize(16));
        termsCheck.setLayoutParams(rb4);
        rb4.topMargin = BaseMethod.getScaleSize(10);
        rb4.leftMargin = BaseMethod.getScaleSize(10);
        termsBtn.addView(termsCheck);
        serviceContainer.addView(termsBtn);
        serviceContainer.setClickable(true);
        // Only this box area toggles the checkbox; the image beside it opens the terms page
        // instead.
        termsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag and the drawable flip together, so the image always shows the current
                // value of termsChecked.
                termsChecked = termsChecked ? false : true;
                termsCheck
                        .setImageResource(BaseMethod
                                .getDrawable(termsChecked ? "tick_in" : "tick_box"));
            }
        });

        RelativeLayout termsAgreeBtn = BaseMethod.createContainer(
                87, 36, 0, 0, 0, 0);

        ImageView termsAgree = new ImageView(getContext());
        termsAgree.setImageResource(BaseMethod.getDrawable("member_service"));
        RelativeLayout.LayoutParams termsAgreeParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(87),
                BaseMethod.getScaleSize(16));
        termsAgree.setLayoutParams(termsAgreeParams);
        termsAgreeParams.topMargin = BaseMethod.getScaleSize(10);
        termsAgreeBtn.addView(termsAgree);

        // 註冊條款
        termsAgreeBtn.setClickable(true);
        // Slides this panel off to the left over 300 while a page view is added to the same
        // parent; getParent must be a ViewGroup, which holds while the panel sits inside one.
        termsAgreeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 容器後移
                BaseMethod.applyAnimation(RegisterView.this, -screenWidth, 0, 300,
                        "afterLeaveRegisterView");

                // 開啟服務條款網頁
                WebPageView webview = new WebPageView(
                        getContext(), "http://www.member-portal.example/m_services");
                ((ViewGroup) getParent()).addView(webview);
            }
        });
        // The row width equals the scaled formWidth, so this margin always works out to 0.
        serviceParams.leftMargin = (BaseMethod.getScaleSize(formWidth) - serviceContainer
                .getLayoutParams().width)
                / 2;
        serviceContainer.addView(termsAgreeBtn);
        formLayout.addView(serviceContainer);

        // 隱私
        LinearLayout privacyContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35));
        privacyContainer.setLayoutParams(privacyParams);
        privacyContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        RelativeLayout privacyBtn = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);

        privacyCheck = new ImageView(getContext());
        privacyCheck.setImageResource(BaseMethod.getDrawable("tick_box"));
        RelativeLayout.LayoutParams rb5 = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(16),
                BaseMethod.getScaleSize(16));
        privacyCheck.setLayoutParams(rb5);
        rb5.topMargin = BaseMethod.getScaleSize(10);
        rb5.leftMargin = BaseMethod.getScaleSize(10);
        privacyBtn.addView(privacyCheck);
        privacyContainer.addView(privacyBtn);
        privacyContainer.setClickable(true);
        // Toggles privacyChecked and its drawable together, in the same way as the terms checkbox.
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                privacyChecked = privacyChecked ? false : true;
                privacyCheck
                        .setImageResource(BaseMethod
                                .getDrawable(privacyChecked ? "tick_in" : "tick_box"));
            }
        });

        RelativeLayout privacyBtBtn = BaseMethod.createContainer(
                101, 36, 0, 0, 0, 0);

        ImageView privacyAgree = new ImageView(getContext());
        privacyAgree.setImageResource(BaseMethod.getDrawable("person_agree"));
        RelativeLayout.LayoutParams privacyAgreeParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(101),
                BaseMethod.getScaleSize(16));
        privacyAgree.setLayoutParams(privacyAgreeParams);
        privacyAgreeParams.topMargin = BaseMethod.getScaleSize(10);

        privacyAgree.setClickable(true);
        // Unlike the terms row, the listener sits on the privacy image itself rather than on its
        // container, so only the image area opens the page.
        privacyAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // 容器後移
                BaseMethod.applyAnimation(RegisterView.this, -screenWidth, 0, 300,
                        "afterLeaveRegisterView");

                // 開啟個人資料同意書網頁
                WebPageView webview = new WebPageView(
                        getContext(), "http://www.member-portal.example/m_privacy");
                ((ViewGroup) getParent()).addView(webview);
            }
        });

        privacyBtBtn.addView(privacyAgree);
        // As with the terms row, the row width equals the scaled formWidth, so this margin is 0.
        privacyParams.leftMargin = (BaseMethod.getScaleSize(formWidth) - privacyContainer
                .getLayoutParams().width)
                / 2;
        privacyContainer.addView(privacyBtBtn);
        formLayout.addView(privacyContainer);

        // 按鈕背景
        LinearLayout buttonContainer = new LinearLayout(getContext());
        buttonContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        buttonContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
                BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout loginBtn = new RelativeLayout(getContext());
        loginBtn.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView login = new ImageView(getContext());
        login.setImageResource(BaseMethod.getDrawable("surelogin_btn"));
        // The submit image uses the full scaled form width and the same 35-unit height as the
        // field images.
        login.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
                .getScaleSize(formWidth), BaseMethod.getScaleSize(35)));

        login.setClickable(true);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 處理中則忽略
                if (busy) {
                    return;
                }

                // 標記為處理中
                busy = true;

                // 使用者未輸入
                if (usernameInput.getText() == null
                        || usernameInput.getText().length() <= 0
                        || passwordInput.getText() == null
                        || passwordInput.getText().length() <= 0
                        || confirmInput.getText() == null
                        || confirmInput.getText().length() <= 0
                        || !termsChecked
                        || !privacyChecked
               ) {
                    // An unchecked box takes precedence even when fields are empty too; with both
                    // boxes ticked the only cause left is an empty field, which gets the same
                    // message text as a password mismatch.
                    String alertMsg = "";

                    if (termsChecked == false||privacyChecked == false) {
                        alertMsg = "\u8acb\u52fe\u9078\u6703\u54e1\u670d\u52d9\u689d\u6b3e\u53ca\u500b\u4eba\u8cc7\u6599\u540c\u610f\u66f8";
                    }
                    else
                    {
                        alertMsg = "\u8acb\u518d\u6b21\u78ba\u8a8d\u5bc6\u78bc";
                    }
                    busy = false;
                    BaseMethod.newAlertDialog("\u932f\u8aa4", alertMsg);
                    return;
                }
                // 輸入確認密碼與原密碼不同
                if (!passwordInput.getText().toString()
                        .equals(confirmInput.getText().toString())) {
                    // The comparison is an exact, case-sensitive string match of the two fields.
                    busy = false;
                    BaseMethod.newAlertDialog("\u932f\u8aa4", "\u8acb\u518d\u6b21\u78ba\u8a8d\u5bc6\u78bc");
                    return;
                }

                // 送出註冊並收起鍵盤
                submitRegistration();
                // The keyboard is hidden only after the request has been sent, and only on this
                // path.
                hideKeyboard();
            }
        });

        loginBtn.addView(login);
        buttonContainer.addView(loginBtn);
        formLayout.addView(buttonContainer);

        scrollView.addView(formLayout);
    }

    /**
     * Asks the input method manager to hide the soft keyboard using each field's window token in
     * turn.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
    }

    @Override
    protected void applyLayoutParams() {
        // The superclass sets its own layout first, then the form padding is recomputed from the
        // resulting panelWidth.
        super.applyLayoutParams();
        applyFormPadding();
    }

    @Override
    public void goBack() {
        super.goBack();
        // Only the result receivers are released here; the permission and reject receivers stay
        // registered until the view is detached.
        for (int i = 0; i < resultReceivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(resultReceivers.get(i));
        }
    }

    //註冊
    void submitRegistration() {
        // Reads the fields at call time, so a resend from the permission handler uses whatever
        // text they hold at that moment.
        ProvisionApi.regbindRegister(
                usernameInput.getText().toString(), passwordInput.getText().toString());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Permission and reject receivers are removed through BaseMethod.removeReceiver, while the
        // result receivers below go straight to the local broadcast manager.
        if (notificationReceivers.size() > 0) {
            for (BroadcastReceiver r : notificationReceivers) {
                BaseMethod.removeReceiver(r);
            }
        }
        // The register-result receiver too, when the panel leaves by another way than goBack.
        for (BroadcastReceiver r : resultReceivers) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(r);
        }
    }
}
