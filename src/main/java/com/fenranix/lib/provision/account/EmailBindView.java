/*
 * Shows the email panel in one of three modes: bind a new address, change the current one, or send
 * a verification mail for an address just submitted. The constructor adds the toolbar and queries
 * the validation status, and the form is built inside that callback so the status icon reflects
 * the reply. In bind and change mode, submitting checks the typed address locally and sends it
 * through ProvisionApi.validateAccount. On success it opens a new instance in verify mode with
 * that address. Verify mode can resend the mail or pop back to the root panel. Returning to an
 * AccountBindView makes that view reload its bindings.
 */
package com.fenranix.lib.provision.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.SlidingPanelView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBindView extends SlidingPanelView {

    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    /**
     * These are plain int values compared with == in buildForm. Any other mode builds the account
     * field and status icon but no email row and no action buttons.
     */
    public static int MODE_BIND = 1;
    public static int MODE_CHANGE = 2;
    public static int MODE_VERIFY = 3;

    private EditText accountField;
    private EditText emailField;

    private LinearLayout contentLayout;

    private int fieldWidth = 274;

    private Context context;
    private int mode;
    private String email;

    /**
     * Set only from the status reply. It selects the mail status icon and nothing else.
     */
    private boolean emailVerified;


    public EmailBindView(Context context, String email, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.email = email;

        // 加入上方標題
        addToolbar(true, createIconView(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);

        // Unlike AccountBindView, an error status is not shown here. The form is still built and
        // emailVerified stays false. Only a reply that is not JSON stops the form from being
        // built.
        ProvisionApi.queryValidationStatus(ProductCatalog.getAccount(), new ApiCallBack() {
            @Override
            public void run() {
                String jsonString = getInfo().get("info");
                try {
                    JSONObject jobj = new JSONObject(jsonString);
                    String status = jobj.optString("status");
                    if (status == null || status.equals("0")) {

                        JSONObject data = jobj.optJSONObject("data");

                        JSONObject info = data == null ? null : data.optJSONObject("email");
                        String auth = info == null ? "0" : info.optString("auth");
                        // Any auth other than "0" counts as verified, including a missing one. No
                        // email object at all counts as unverified.
                        if (auth != null && !auth.equals("0")) {
                            emailVerified = true;
                        }
                    }

                    buildForm();
                } catch (JSONException e) {
                    e.printStackTrace();
                    BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                }
            }
        });

        //設定動畫
        Animation animation = AnimationUtils.loadAnimation(context,
            BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, animation, null);
    }

    /**
     * When the given view is an AccountBindView, refreshLayout makes it drop its buttons and query
     * the binding status again, so a change made here appears there.
     */
    @Override
    protected void restorePanel(ViewGroup fromView) {
        super.restorePanel(fromView);
        if ( fromView instanceof AccountBindView ) {
            AccountBindView bindView = (AccountBindView) fromView;
            bindView.refreshLayout();
        }
    }

    private boolean isValidEmail(String email) {
        if ( email == null || email.length() <= 0) {
            return false;
        }
        int index = email.indexOf("@");
        if ( index <= 0 ) {
            return false;
        }
        index = email.indexOf(".");
        if ( index <= 0 ) {
            return false;
        }

        return true;
    }

    /**
     * Left padding is (panelWidth - scaled fieldWidth) / 2, the same centring the other account
     * panels use.
     */
    private void applyFormPadding() {
        scrollView.setPadding((panelWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
    }

    private void buildForm() {
        // 容器
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
            BaseMethod.getScaleSize(fieldWidth), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));


        applyFormPadding();
        // 郵箱帳號
        BaseMethod.initAccountField(accountField,fieldWidth, contentLayout);

        // 信箱驗證狀態
        int icon = BaseMethod.getDrawable("att_mail_2");
        if ( emailVerified ) {
            icon = BaseMethod.getDrawable("att_mail_1");
        }
        // The status button has no click listener. It only shows whether the email is verified.
        BaseMethod.initButton(icon, fieldWidth, null, contentLayout);


        emailField = new EditText(context);
       emailField.setSingleLine();
        // A null or empty email leaves the field blank, which is how bind mode is opened.
        if ( email != null && email.length() > 0) {
            emailField.setText(email);
        }
        if ( mode == MODE_BIND ) {
            icon = BaseMethod.getDrawable("account_mail_field1");
            BaseMethod.inputField(icon, fieldWidth, emailField, false, contentLayout, 180);
        } else if ( mode == MODE_CHANGE ){

            icon = BaseMethod.getDrawable("account_new_email");
            BaseMethod.inputField(icon, fieldWidth, emailField, false, contentLayout, 170);
        } else if ( mode == MODE_VERIFY ){
            // In verify mode the address cannot be edited, so the mail goes to the address
            // submitted in the previous panel.
            emailField.setEnabled(false);
            icon = BaseMethod.getDrawable("account_mail_field2");
            BaseMethod.inputField(icon, fieldWidth, emailField, false, contentLayout, 180);
        }

        // Change mode gets a confirm button and a cancel button that only goes back. Bind mode
        // gets a single submit button. Both submit through submitNewEmail.
        if ( mode == MODE_CHANGE ) {
            // change
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitNewEmail();
                }
            };
            // 確認修改
            icon = BaseMethod.getDrawable("account_confirm_email");
            BaseMethod.initButton(icon, fieldWidth, clickListener, contentLayout);


            clickListener = new OnClickListener() {

            	@Override
            	public void onClick(View v) {
            		goBack();
            	}
            };
            icon = BaseMethod.getDrawable("account_cancel_email");
            BaseMethod.initButton(icon, fieldWidth, clickListener, contentLayout);

        } else if ( mode == MODE_BIND) {
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitNewEmail();
                }
            };
            icon = BaseMethod.getDrawable("account_mail_button1");
            BaseMethod.initButton(icon, fieldWidth, clickListener, contentLayout);

        } else if ( mode == MODE_VERIFY) {
            // 寄發驗證信 and 完成
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendVerifyEmail();
                }
            };
            icon = BaseMethod.getDrawable("account_mail_button2");
            BaseMethod.initButton(icon, fieldWidth, clickListener, contentLayout);


            clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // busy is set before popToRoot so that repeated taps do not pop more than
                    // once.
                    if (busy) {
                        return;
                    }
                    busy = true;
                    popToRoot();
                }
            };
            icon = BaseMethod.getDrawable("account_mail_return");
            BaseMethod.initButton(icon, fieldWidth, clickListener, contentLayout);
        }

        //加入容器
        scrollView.addView(contentLayout);
    }


    /**
     * Sends the same validateAccount request as submitNewEmail, but on success it only shows a
     * notice and stays in verify mode. A reply that is not JSON is only printed to the log, with
     * no dialog.
     */
    private void sendVerifyEmail() {

        BaseMethod.hideKeyboard();

        // 驗證Email
        String email = emailField.getText().toString();
        if ( isValidEmail(email)) {
            ProvisionApi.validateAccount(ProductCatalog.getAccount(), null, null,
                                         false,email, new ApiCallBack() {
                @Override
                public void run() {
                    String jsonString = this.getInfo().get("info");
                    try {
                        JSONObject jobj = new JSONObject(jsonString);
                        String status = jobj.optString("status");
                        if (status != null && status.equals("0") ) {
                            BaseMethod.newAlertDialog("訊息", "請至信箱收取驗證信");
                        } else {
                            BaseMethod.newAlertDialog("錯誤", jobj.optString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        } else {
            BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
        }
    }

    /**
     * The local format check runs first, and only a well-formed address reaches the server. On
     * status "0", the next step waits for the dialog's OK button, which opens verify mode. Any
     * other status shows the server's message.
     */
    private void submitNewEmail() {
        BaseMethod.hideKeyboard();

        // 驗證Email
        String newEmail = emailField.getText().toString();
        if ( isValidEmail(newEmail)) {
            ProvisionApi.validateAccount(ProductCatalog.getAccount(), null, null,
                                         false,newEmail, new ApiCallBack() {
                @Override
                public void run() {
                    String jsonString = this.getInfo().get("info");
                    try {
                        JSONObject jobj = new JSONObject(jsonString);
                        String status = jobj.optString("status");
                        if (status != null && status.equals("0") ) {
                            // 彈出delog
                            AlertDialog dialog = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage("請至信箱收取驗證信")
                                .setPositiveButton("確定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                            int which) {
                                            openVerifyView();
                                        }
                                    }).create();
                            // The dialog is not focusable while it is shown, so showing it keeps
                            // the activity's system UI flags. Those flags are then copied over and
                            // focus is restored. context must be an Activity.
                            dialog.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                            dialog.getWindow().getDecorView().setSystemUiVisibility(
                                ((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
                            dialog.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        } else {
                            BaseMethod.newAlertDialog("錯誤",jobj.optString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                    }
                }

            });
        } else {
            BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
        }
    }

    /**
     * Passes the text the field holds at this moment, so an edit made after submitting is carried
     * into verify mode.
     */
    private void openVerifyView() {

        BaseMethod.openView(this, new EmailBindView(context, emailField.getText().toString(), MODE_VERIFY));
    }

    /**
     * Padding is reapplied after the superclass lays out, because it depends on panelWidth.
     */
    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        applyFormPadding();
    }

}
