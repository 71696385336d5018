/*
 * Panel built from a title toolbar and a vertical column of fixed scaled width, centred by padding
 * the inherited scroll view. Below the account field come three buttons, each opening a new
 * sub-panel on top through BaseMethod.openView. The inherited busy flag lets one tap through at a
 * time.
 */
package com.fenranix.lib.provision.login.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.account.AccountBindView;
import com.fenranix.lib.provision.account.PasswordChangeView;
import com.fenranix.lib.provision.login.SlidingPanelView;
import com.fenranix.lib.provision.login.WebPageView;

/**
 * 會員中心: the account row with its logout button, then account security, password change and
 * customer service.
 */
public class MemberCenterView extends SlidingPanelView {

    /**
     * Width in unscaled units; both the column width and its centring padding are passed through
     * getScaleSize, so they stay consistent.
     */
    private int fieldWidth = 274;
    private LinearLayout contentLayout;

    public MemberCenterView(Context context) {
        super(context);

        addToolbar(false, createIconView(BaseMethod.getDrawable("icanmember_login_title"), 164, 27), true);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
        // Left padding only, equal to half the space the column leaves free. For example, if
        // getScaleSize(274) is 548 on a panel 720 wide, the padding is (720 - 548) / 2 = 86.
        scrollView.setPadding((panelWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
        scrollView.addView(contentLayout);

        BaseMethod.initAccountField(null, fieldWidth, contentLayout);
        // Each listener builds its sub-page only when tapped, so every opening starts from a new
        // view.
        BaseMethod.initButton(BaseMethod.getDrawable("member_security_btn"), fieldWidth, new OpenListener() {
            SlidingPanelView create() {
                return new AccountBindView(getContext());
            }
        }, contentLayout);
        BaseMethod.initButton(BaseMethod.getDrawable("member_password_btn"), fieldWidth, new OpenListener() {
            SlidingPanelView create() {
                return new PasswordChangeView(getContext());
            }
        }, contentLayout);
        BaseMethod.initButton(BaseMethod.getDrawable("member_service_btn"), fieldWidth, new OpenListener() {
            SlidingPanelView create() {
                return new WebPageView(getContext(), ProvisionApi.getCustomerServiceUrl());
            }
        }, contentLayout);
    }

    /**
     * Opens one sub-page over the member centre; taps are ignored until it comes back.
     */
    private abstract class OpenListener implements View.OnClickListener {
        /**
         * Called on every accepted tap, so subclasses must return a new panel and not reuse one.
         */
        abstract SlidingPanelView create();

        @Override
        public void onClick(View v) {
            if (busy) return;
            // Set before opening, so a second tap arriving during the opening is dropped by the
            // check above.
            busy = true;
            BaseMethod.openView(MemberCenterView.this, create());
        }
    }
}
