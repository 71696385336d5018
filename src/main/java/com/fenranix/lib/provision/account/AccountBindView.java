/*
 * Shows an account-binding panel with the account field and two buttons, one for the phone binding
 * and one for the email binding. The constructor builds the column at once and asks ProvisionApi
 * for the validation status. parseBindingInfo reads the reply into phoneBound, emailBound,
 * mobileInfo and emailInfo, and only then adds the two buttons, whose icons and click targets
 * depend on those flags. Tapping a button opens a PhoneVerifyView or EmailBindView over this
 * panel. refreshLayout clears that state and the buttons and repeats the query, so the buttons are
 * rebuilt from fresh data.
 */
package com.fenranix.lib.provision.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 帳號綁定頁面
 */

public class AccountBindView extends SlidingPanelView {

    /**
     * Each receiver held here is unregistered from the local broadcast manager in goBack.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    private LinearLayout contentLayout;

    private boolean phoneBound = false;
    private boolean emailBound = false;
    private JSONObject mobileInfo;
    private JSONObject emailInfo;
    private LinearLayout phoneButton;
    private LinearLayout emailButton;

    /**
     * Unscaled width of the form column. Layout and padding scale it with BaseMethod.getScaleSize,
     * while the BaseMethod field and button helpers receive it as is.
     */
    private int fieldWidth = 274;

    private EditText accountField;

    private Context context;

    public AccountBindView(Context context) {
        super(context);
        this.context = context;

        createContainer();
        initAccountField();

        // The buttons are not created here. They appear only once this reply is parsed, so until
        // then the panel shows just the account field.
        ProvisionApi.queryValidationStatus(ProductCatalog.getAccount(), new ApiCallBack() {
            @Override
            public void run() {
                String jsonString = getInfo().get("info");
                parseBindingInfo(jsonString);
            }
        });

        addToolbar(true, createIconView(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);

        //設定動畫
        Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, animation, null);
    }

    /**
     * An error status shows the server's message and returns before createButtons, which leaves
     * the panel without buttons. A reply that is not JSON ends the same way, with a generic
     * message. optString gives "" for a missing key, so a reply without a status also takes the
     * error path.
     */
    private void parseBindingInfo(String jsonString) {
        try {
            JSONObject jobj = new JSONObject(jsonString);
            String status = jobj.optString("status");
            if (status != null && !status.equals("0")) {

                BaseMethod.newAlertDialog("錯誤", jobj.optString("message"));
                return;
            }

            JSONObject data = jobj.optJSONObject("data");

            mobileInfo = data == null ? null : data.optJSONObject("mobile");
            String auth = mobileInfo == null ? "0" : mobileInfo.optString("auth");
            // Any auth value other than "0" counts as bound, including a missing one (""). No
            // mobile or email object at all counts as unbound.
            if ( auth != null && !auth.equals("0")) {
                phoneBound = true;
            }

            emailInfo = data == null ? null : data.optJSONObject("email");
            auth = emailInfo == null ? "0" : emailInfo.optString("auth");
            if ( auth != null && !auth.equals("0")) {
                emailBound = true;
            }
            createButtons();
        } catch (JSONException e) {
            e.printStackTrace();
            BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
        }
    }

    /**
     * Left padding centres the scaled column in the panel. With panelWidth 800 and a scaled width
     * of 274, it is (800 - 274) / 2 = 263.
     */
    private void applyFormPadding() {
        scrollView.setPadding((panelWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
    }

    private void createContainer() {
        // 容器
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
        applyFormPadding();
        scrollView.addView(contentLayout);
    }


    private void initAccountField() {
        BaseMethod.initAccountField(accountField, fieldWidth, contentLayout);
    }

    /**
     * The phone and email icons are mapped the opposite way round: the phone shows att_phone_2
     * when bound, and the email shows att_mail_1 when bound. Both buttons are appended after the
     * account field in contentLayout.
     */
    private void createButtons() {
        int icon = BaseMethod.getDrawable("att_phone_1");
        if ( phoneBound ) {
            icon  =BaseMethod.getDrawable("att_phone_2");
        }
        phoneButton = BaseMethod.initButton(icon, fieldWidth, phoneClickListener, contentLayout);


        icon = BaseMethod.getDrawable("att_mail_2");
        if ( emailBound ) {
            icon = BaseMethod.getDrawable("att_mail_1");
        }
        emailButton = BaseMethod.initButton(icon, fieldWidth, emailClickListener, contentLayout);
    }

    /**
     * busy is set before the panel opens, so a second tap during the transition is ignored. A
     * bound phone opens verify mode and an unbound one opens new-user mode. mobileInfo is passed
     * either way and is null when the reply had no mobile object.
     */
    View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;
            SlidingPanelView panel;
            if ( phoneBound) {
                panel = new PhoneVerifyView(context, mobileInfo, PhoneVerifyView.MODE_VERIFY);
            } else {
                panel = new PhoneVerifyView(context, mobileInfo, PhoneVerifyView.MODE_NEW_USER);
            }
            BaseMethod.openView(AccountBindView.this, panel);
        }
    };

    View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;
            SlidingPanelView panel;
            // emailBound is true only when emailInfo was non-null, so reading its email here works
            // on a real object. An unbound account starts bind mode with no address.
            if ( emailBound) {
                panel = new EmailBindView(context, emailInfo.optString("email"), EmailBindView.MODE_CHANGE);
            } else {
                panel = new EmailBindView(context, null, EmailBindView.MODE_BIND);
            }
            BaseMethod.openView(AccountBindView.this, panel);
        }
    };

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
        super.goBack();
        //註銷廣播
        for (int i = 0; i < receivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
        }
    }

    /**
     * EmailBindView.restorePanel calls this when it is given this panel. Both buttons are removed
     * before the re-query so that parseBindingInfo does not add a second pair. emailInfo is not
     * cleared here, but the next successful parse overwrites it.
     */
    public void refreshLayout() {
        phoneBound = false;
        emailBound = false;
        mobileInfo = null;
        contentLayout.removeView(emailButton);
        contentLayout.removeView(phoneButton);
        emailButton = null;
        phoneButton = null;

        ProvisionApi.queryValidationStatus(ProductCatalog.getAccount(), new ApiCallBack() {
            @Override
            public void run() {
                String jsonString = getInfo().get("info");
                parseBindingInfo(jsonString);
            }
        });

    }
}
