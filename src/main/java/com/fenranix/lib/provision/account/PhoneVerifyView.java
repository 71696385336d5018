/*
 * Shows a phone-number verification panel that slides in from the right, with three modes:
 * MODE_NEW_USER (editable number with a country selector), MODE_EXISTING_USER and MODE_VERIFY
 * (prefilled, read-only number). The form has two buttons: one sends requestCode to
 * ProvisionApi.validateAccount, the other sends verifyCode to ProvisionApi.checkValidateCode. Each
 * server reply is parsed as JSON, and status "0" means success. After a successful check,
 * finishStep may show the server message and then calls finishFlow. finishFlow either opens a
 * fresh MODE_NEW_USER panel (from MODE_VERIFY) or dismisses two panel levels. countryCode is
 * shared state, changed by setCountry and read by both API calls.
 */
package com.fenranix.lib.provision.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.SlidingPanelView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ui.picker.country.CountryOption;
import ui.picker.country.CountryPicker;

public class PhoneVerifyView extends SlidingPanelView {
    public static int MODE_NEW_USER = 1;
    public static int MODE_EXISTING_USER = 2;
    public static int MODE_VERIFY = 3;

    private LinearLayout formLayout;
    private EditText mobileField;
    private EditText codeField;
    // never assigned; passed on as null
    private EditText accountField;
    private TextView countryText;

    /**
     * Default dialing code; it matches the default label set in getMobileCountryView, and both API
     * calls send it as a decimal string.
     */
    private int countryCode = 886;
    private JSONObject info;
    private int mode;
    /**
     * Unscaled design width; it is scaled with BaseMethod.getScaleSize for pixel sizes and passed
     * unscaled to the BaseMethod field and button helpers.
     */
    private int fieldWidth = 274;
    private boolean authenticated;
    private Context context;

    /**
     * The toolbar and form are built before the info prefill runs, so mobileField and (in
     * MODE_NEW_USER) countryText already exist when setCountry and setText are called.
     */
    public PhoneVerifyView(Context context, JSONObject info, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.info = info;
        addToolbar(true, createIconView(BaseMethod.getDrawable("account_att_tittle"),157, 27), true);
        buildFormLayout();
        // Reads the nested "info" object, whereas buildFormLayout reads "country" and "mobile"
        // from the top level; if the nested object is missing, the exception is caught, printed
        // and the defaults stay.
        if (this.info != null) {
            try {
                JSONObject infoObject = this.info.optJSONObject("info");
                this.setCountry(infoObject.optInt("country"));
                mobileField.setText(infoObject.optString("mobile"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right")), null);
    }

    /**
     * The boolean flag is true only in MODE_EXISTING_USER. The callback reads the "info" entry of
     * the result and dispatches on its "status" field.
     */
    private void verifyCode(String mobile, String code) {
        boolean verifyMode = mode == MODE_EXISTING_USER;
        ProvisionApi.checkValidateCode(ProductCatalog.getAccount(), mobile, String.valueOf(countryCode), verifyMode, code, new ApiCallBack() {
            @Override
            public void run() {
                String response = this.getInfo().get("info");

                try {
                    JSONObject result = new JSONObject(response);
                    String status = result.optString("status");
                    String message = result.optString("message");
                    // On success the server "message" goes to finishStep, which may display it. A
                    // reply that is not valid JSON is only printed, and the user sees no dialog.
                    if (status.equals("0")) {
                        PhoneVerifyView.this.finishStep(mobile, message);
                    } else {
                        PhoneVerifyView.this.showError(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Stores any code, even one without a label, so the next API call uses it. For example,
     * setCountry(65) sets countryCode to 65 and shows the Singapore label.
     */
    private void setCountry(int country) {
        String name;
        switch(country) {
            case 886:
                name = "台灣";
                break;
            case 852:
                name = "香港";
                break;
            case 853:
                name = "澳門";
                break;
            case 65:
                name = "新加坡";
                break;
            case 60:
                name = "馬來西亞";
                break;
            // Unknown codes clear the label, but countryCode still changes below.
            default:
                name = "";
        }

        this.countryCode = country;
        // countryText is created only in MODE_NEW_USER, so in the other modes only countryCode
        // changes.
        if (this.countryText != null) {
            this.countryText.setText(name);
        }

    }

    /**
     * Asks the server to send an SMS code. Status "0" shows an info dialog telling the user to
     * type the received code; anything else shows the server's "message" as an error.
     */
    private void requestCode(String mobile) {
        boolean verifyMode = mode == MODE_EXISTING_USER;
        ProvisionApi.validateAccount(ProductCatalog.getAccount(), mobile, String.valueOf(this.countryCode), verifyMode, null, new ApiCallBack() {
            @Override
            public void run() {
                String response = this.getInfo().get("info");

                try {
                    JSONObject jobject = new JSONObject(response);
                    String status = jobject.optString("status");
                    if (status.equals("0")) {
                        BaseMethod.newAlertDialog("訊息", "請將簡訊收到的驗證碼輸入下方的欄位中");
                    } else {
                        BaseMethod.newAlertDialog("錯誤", jobject.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * In MODE_NEW_USER, or when the message is null or empty, the flow finishes at once; otherwise
     * finishFlow runs only after the user taps the dialog's confirm button.
     */
    private void finishStep(String mobile, String message) {
        if(mode != MODE_NEW_USER && message != null && message.length() > 0) {
            AlertDialog dialog = (new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhoneVerifyView.this.finishFlow();
                }
            }).create();
            // show unfocusable so the activity's system UI visibility can be copied before focus is taken
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // This path requires context to be an Activity, or the cast throws.
            dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            this.finishFlow();
        }

    }

    private void showError(String message) {
        BaseMethod.newAlertDialog("錯誤", message);
    }

    /**
     * Builds a 100×35 scaled tap target, placed 70 scaled units from the left, that opens the
     * country picker. It also creates countryText, which setCountry later updates.
     */
    private RelativeLayout getMobileCountryView() {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(100), BaseMethod.getScaleSize(35));
        params.leftMargin = BaseMethod.getScaleSize(70);
        layout.setLayoutParams(params);
        ImageView selectBar = new ImageView(context);
        selectBar.setImageResource(BaseMethod.getDrawable("account_phone_selectbar"));
        selectBar.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        layout.addView(selectBar);
        layout.setClickable(true);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneVerifyView.this.showCountryPicker();
            }
        });
        countryText = new TextView(context);
        countryText.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        // Opaque black as an ARGB int.
        countryText.setTextColor(-16777216);
        countryText.setTextSize(14.0F);
        countryText.setText("台灣");
        countryText.setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        layout.addView(countryText);
        return layout;
    }

    private void centerContent() {
        // Centers the form horizontally. For example, with panelWidth 600 and a scaled field width
        // of 274, the left padding is (600 − 274) / 2 = 163.
        int left = (this.panelWidth - BaseMethod.getScaleSize(this.fieldWidth)) / 2;
        this.scrollView.setPadding(left, 0, 0, 0);
    }

    /**
     * Depends on scrollView and panelWidth already being set by the superclass, since
     * centerContent and the final addView use them.
     */
    private void buildFormLayout() {
        this.formLayout = new LinearLayout(this.context);
        this.formLayout.setOrientation(LinearLayout.VERTICAL);
        this.formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(this.fieldWidth), -1, 0, 0, 0, 0));
        this.centerContent();
        BaseMethod.initAccountField(this.accountField, this.fieldWidth, this.formLayout);
        String imgName1 = "att_phone_1";
        String imgName2 = "att_phone_2";
        // MODE_NEW_USER gets the first header image and the other two modes get the second; any
        // other mode value gets no header.
        if (mode != MODE_EXISTING_USER && mode != MODE_VERIFY) {
            if (mode == MODE_NEW_USER) {
                BaseMethod.initButton(BaseMethod.getDrawable(imgName1), this.fieldWidth, null, this.formLayout);
            }
        } else {
            BaseMethod.initButton(BaseMethod.getDrawable(imgName2), this.fieldWidth, null, this.formLayout);
        }

        this.mobileField = new EditText(this.context);
        this.mobileField.setSingleLine();
        // Only MODE_NEW_USER adds an editable number with the country selector. For any mode
        // outside the three constants, mobileField is created but never added to the form.
        if (mode == MODE_NEW_USER) {
            RelativeLayout countryView = this.getMobileCountryView();
            BaseMethod.inputMobileField(BaseMethod.getDrawable("account_att__16"), this.fieldWidth, this.mobileField, false, this.formLayout, 100, countryView);
        } else if (mode == MODE_EXISTING_USER || mode == MODE_VERIFY) {
            if (this.info != null) {
                this.countryCode = this.info.optInt("country");
                this.mobileField.setText(this.info.optString("mobile"));
            }

            // The number is fixed in these modes, so the user can only request and enter a code
            // for it.
            this.mobileField.setEnabled(false);
            BaseMethod.inputField(BaseMethod.getDrawable("phonev2_1"), this.fieldWidth, this.mobileField, false, this.formLayout, 140);
        }

        OnClickListener sendCodeListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = PhoneVerifyView.this.mobileField.getText().toString();
                // getText().toString() gives an empty string for an empty field, so the length
                // check is what blocks the request.
                if (mobile != null && mobile.length() > 0) {
                    PhoneVerifyView.this.requestCode(mobile);
                } else {
                    BaseMethod.newAlertDialog("錯誤", "請輸入手機號碼");
                }

            }
        };
        BaseMethod.initButton(BaseMethod.getDrawable("account_att__21"), this.fieldWidth, sendCodeListener, this.formLayout);
        this.codeField = new EditText(this.context);
        this.codeField.setSingleLine();
        BaseMethod.inputField(BaseMethod.getDrawable("account_verifycode_field"), this.fieldWidth, this.codeField, false, this.formLayout, 180);
        OnClickListener verifyListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = PhoneVerifyView.this.mobileField.getText().toString();
                String code = PhoneVerifyView.this.codeField.getText().toString();
                // One shared message covers a missing code and a missing number.
                if (mobile != null && mobile.length() > 0 && code != null && code.length() > 0) {
                    PhoneVerifyView.this.verifyCode(mobile, code);
                } else {
                    BaseMethod.newAlertDialog("錯誤", "請輸入驗證碼");
                }

            }
        };
        BaseMethod.initButton(BaseMethod.getDrawable("account_att__34"), this.fieldWidth, verifyListener, this.formLayout);
        // Every control above is added to formLayout before formLayout is placed in the scroll
        // view.
        this.scrollView.addView(this.formLayout);
    }

    /**
     * MODE_VERIFY continues into a new MODE_NEW_USER panel whose info carries "auth": 1, which
     * that panel's goBack reads. Every other mode closes two panel levels.
     */
    private void finishFlow() {
        if (mode == MODE_VERIFY) {
            JSONObject authInfo = new JSONObject();

            try {
                authInfo.put("auth", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            BaseMethod.openView(this, new PhoneVerifyView(this.context, authInfo, MODE_NEW_USER));
        } else {
            this.dismissTwoLevels();
        }

    }

    /**
     * Builds five options, each calling setCountry with the code shown in its own label.
     */
    private void showCountryPicker() {
        List<CountryOption> options = new ArrayList<>();
        options.add(new CountryOption("台灣(+886)", new CountryOption.OnCountrySelected() {
            @Override
            public void onSelected() {
                PhoneVerifyView.this.setCountry(886);
            }
        }));
        options.add(new CountryOption("香港(+852)", new CountryOption.OnCountrySelected() {
            @Override
            public void onSelected() {
                PhoneVerifyView.this.setCountry(852);
            }
        }));
        options.add(new CountryOption("澳門(+853)", new CountryOption.OnCountrySelected() {
            @Override
            public void onSelected() {
                PhoneVerifyView.this.setCountry(853);
            }
        }));
        options.add(new CountryOption("新加坡(+65)", new CountryOption.OnCountrySelected() {
            @Override
            public void onSelected() {
                PhoneVerifyView.this.setCountry(65);
            }
        }));
        options.add(new CountryOption("馬來西亞(+60)", new CountryOption.OnCountrySelected() {
            @Override
            public void onSelected() {
                PhoneVerifyView.this.setCountry(60);
            }
        }));
        CountryPicker.show(this.context, "國碼", options);
    }

    @Override
    protected void restorePanel(ViewGroup group) {
        super.restorePanel(group);
        // When returning to an AccountBindView, it is asked to refresh so it can reflect the
        // result of this panel.
        if (group instanceof AccountBindView) {
            ((AccountBindView)group).refreshLayout();
        }

    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        // Re-centers after the superclass applies new layout parameters, because centerContent
        // depends on panelWidth.
        this.centerContent();
    }

    @Override
    public void goBack() {
        // In MODE_NEW_USER, or any mode other than the existing-user and verify modes,
        // authenticated is set when info has "auth" equal to "1", and back closes two levels. The
        // existing-user and verify modes use the superclass back behavior.
        if (mode != MODE_EXISTING_USER && mode != MODE_VERIFY) {
            if (this.info != null) {
                String auth = this.info.optString("auth");
                if (auth != null && auth.equals("1")) {
                    this.authenticated = true;
                }
            }

            if (this.authenticated) {
                super.dismissTwoLevels();
            } else {
                super.dismissTwoLevels();
            }
        } else {
            super.goBack();
        }
    }

    @Override
    public void dismissTwoLevels() {
        super.dismissTwoLevels();
    }
}
