/*
 * Shows a password-change form with the account field, old, new and confirm password inputs and
 * one submit button. The constructor adds the toolbar, builds the form at once and starts the
 * slide-in animation. Submitting checks the fields locally, then sets busy, shows a progress
 * dialog and calls ProvisionApi.changePassword. The callback hides the progress dialog, reports
 * the result and clears busy. After a successful change, the confirmation dialog's OK button logs
 * the user out through GameProxy.
 */
package com.fenranix.lib.provision.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.SlidingPanelView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeView extends SlidingPanelView {

    /**
     * Each receiver held here is unregistered from the local broadcast manager in goBack.
     */
    private List<BroadcastReceiver> receivers =
        new ArrayList<BroadcastReceiver>();

    private EditText accountField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private LinearLayout contentLayout;

    /**
     * Unscaled column width. The padding scales it, while the BaseMethod helpers take it as is.
     */
    private int fieldWidth = 274;
    private Context context;

    private boolean firstFlag;
    private boolean secondFlag;


    public PasswordChangeView(Context context) {

        super(context);

        firstFlag = false;
        secondFlag = false;

        this.context = context;

        // 加入上方標題
        addToolbar(true, createIconView(BaseMethod.getDrawable("change_code_tittle"), 157, 27), true);

        buildForm();

        //設定動畫
        Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(PasswordChangeView.this, animation, null);
    }

    /**
     * Left padding centres the column. With panelWidth 800 and a scaled width of 274, it is (800 -
     * 274) / 2 = 263.
     */
    private void applyFormPadding() {
        scrollView.setPadding((panelWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
    }

    private void buildForm() {
        // 容器
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));

        applyFormPadding();
        // 游戴帳號
        BaseMethod.initAccountField(accountField,fieldWidth, contentLayout);
        // 原始密碼
        oldPasswordField = new EditText(context);
        oldPasswordField.setSingleLine();
        oldPasswordField.setHint("請輸入原登入密碼");
        oldPasswordField.setHintTextColor(Color.WHITE);
        int bmp = BaseMethod.getDrawable("change_code_1");
        BaseMethod.inputField(bmp, fieldWidth, oldPasswordField, true, contentLayout, 195);

        // 新密碼
        newPasswordField = new EditText(context);
        newPasswordField.setSingleLine();
        newPasswordField.setHint("請輸入6-20個英文或數字字元");
        newPasswordField.setHintTextColor(Color.WHITE);
        bmp = BaseMethod.getDrawable("change_code_2");
        BaseMethod.inputField(bmp, fieldWidth, newPasswordField, true, contentLayout, 210);

        // 再次輸入新密碼
        confirmPasswordField = new EditText(context);
        confirmPasswordField.setSingleLine();
        confirmPasswordField.setHint("請再輸入上面新密碼一次");
        confirmPasswordField.setHintTextColor(Color.WHITE);
        bmp = BaseMethod.getDrawable("change_code_3");
        BaseMethod.inputField(bmp, fieldWidth, confirmPasswordField, true, contentLayout, 180);

        bmp = BaseMethod.getDrawable("change_btn");
        BaseMethod.initButton(bmp, fieldWidth, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                submitPasswordChange();
            }
        }, contentLayout);

        //加入容器
        scrollView.addView(contentLayout);
    }

    /**
     * Validation runs before the busy guard, so an invalid form shows an error without locking
     * later taps. Any empty field gives the same message. New and confirm are compared only when
     * all three are filled. Length and character rules from the hint are not checked here.
     */
    private void submitPasswordChange() {

        // msg holds the first problem found. The checks run in field order, so an empty old
        // password is reported even when the new passwords also differ.
        String msg = null;
        if ( oldPasswordField.getText() == null ||
                oldPasswordField.getText().length() <= 0) {


            msg = "請輸入原始密碼，新密碼及確認新密碼";
        } else if ( newPasswordField.getText() == null ||
                newPasswordField.getText().length() <= 0) {


            msg = "請輸入原始密碼，新密碼及確認新密碼";
        } else if ( confirmPasswordField.getText() == null ||
                confirmPasswordField.getText().length() <= 0) {


            msg = "請輸入原始密碼，新密碼及確認新密碼";
        } else if ( !newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {

            msg = "新密碼及確認新密碼不符，請重新輸入";
        }

        if ( msg != null ) {
            BaseMethod.newAlertDialog("錯誤", msg);
            return;
        }
        // Once validation passes, busy blocks a second request until the callback clears it.
        if (busy) {
            return;
        }
        busy = true;

        // The callback hides this dialog before parsing the reply, so it closes on success, on an
        // error status and on an unparsable reply alike.
        BaseMethod.showProgressDialog("資料處理中");

        ProvisionApi.changePassword(ProductCatalog.getAccount(), oldPasswordField.getText().toString(),
                newPasswordField.getText().toString(),new ApiCallBack() {
                    @Override
                    public void run() {
                        BaseMethod.hideProgressDialog();
                        String jsonString = this.getInfo().get("info");
                        try {
                            JSONObject jobj = new JSONObject(jsonString);
                            String status = jobj.optString("status");
                            // Only status "0" counts as success. A missing status makes optString
                            // return "", so the server's message is shown instead.
                            if (status != null && status.equals("0") ) {

                                // 彈出delog
                                AlertDialog dialog = new AlertDialog.Builder(BaseMethod.getContext(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                        .setMessage("已完成密碼變更")
                                        .setPositiveButton("確定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // Logout runs only when OK is pressed. Dismissing
                                                        // the dialog any other way does not call it.
                                                        GameProxy.logout();
                                                    }
                                                }).create();
                                // The dialog is not focusable while it is shown, so showing it
                                // keeps the activity's system UI flags. Those flags are then
                                // copied from the activity, and focus is restored. context must
                                // be an Activity.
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
                        // busy is cleared on every path, including a parse failure, because the
                        // catch block does not return.
                        busy = false;
                    }

                });
    }
    /**
     * Padding is reapplied after the superclass lays out, because it depends on panelWidth.
     */
    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        applyFormPadding();
    }

    //BACK，強制回到上一頁
    @Override
    public void goBack() {
        // The superclass goBack runs before the receivers are unregistered.
        super.goBack();
        //註銷廣播
        for(int i = 0; i < receivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
        }
    }

}
