/*
 * Drives the member centre's account-security pages end to end against the test server, always as
 * a member just logged in with the password "secret1". The tests bind and change a phone through
 * SMS codes and an email through mailed links, change the password and check each form error, then
 * walk the country picker and the back-button stack. Results are checked both on screen, through
 * drawables, fields and dialogs, and on the server, through its bound phone, verified email and
 * recorded SMS codes.
 */
package com.fenranix.lib.provision.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.account.MemberCenterView;

import org.junit.Test;

public class AccountSecurityTest extends AccountTestCase {

    /**
     * Every test gets a new name, so state stored on the shared server by one test cannot affect
     * another.
     */
    private String member() {
        String name = newName();
        loginMember(name, "secret1");
        return name;
    }

    private void openSecurity() {
        GameProxy.openMemberCenter("1");
        settle();
        tap("member_security_btn");
        // Either mail image means the binding status has come back from the server and the page is
        // built.
        waitFor("binding status", () -> find("att_mail_2") != null || find("att_mail_1") != null);
    }

    @Test
    public void memberBindsPhoneAndEmailChangesPasswordAndLogsInWithTheNewOne() throws Exception {
        String name = member();
        openSecurity();
        assertNotNull(find("att_phone_1"));
        tap("att_phone_1");
        tap("account_phone_selectbar");
        // Index 1 is the second country; the bound phone below shows it as +852.
        pick(1);
        String mobile = newMobile();
        type(1, mobile);
        confirmPhone("852", mobile);
        waitFor("phone bound", () -> find("att_phone_2") != null);
        assertTrue(topPanel() instanceof AccountBindView);
        assertEquals("+852 " + mobile, server.boundPhone(name));

        String email = name + "@mail.example";
        tap("att_mail_2");
        waitFor("email form", () -> find("account_mail_button1") != null);
        type(1, email);
        tap("account_mail_button1");
        waitForDialog("請至信箱收取驗證信");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("verify page", () -> find("account_mail_button2") != null);
        // Opening the mailed link is what verifies the email on the server side.
        assertTrue(get(mailLink(email)).startsWith("200"));
        assertEquals(email, server.verifiedEmail(name));
        tap("account_mail_return");
        assertTrue(topPanel() instanceof MemberCenterView);

        tap("member_password_btn");
        type(1, "secret1");
        type(2, "secret2");
        type(3, "secret2");
        tap("change_btn");
        waitForDialog("已完成密碼變更");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // After a password change the SDK logs out and closes every panel, which the next two
        // checks confirm.
        awaitNotification("afterLogout");
        assertNull(ProductCatalog.getAccount());
        assertNull(topPanel());

        String info = loginMember(name, "secret2");
        // Logging in with the new password proves the change reached the server; the answer flags
        // both phone and email as verified.
        assertTrue(info, info.contains("\"mobile_auth\":\"1\",\"email_auth\":\"1\""));
    }

    @Test
    public void boundPhoneIsChangedAfterTheCurrentOneIsVerified() {
        String name = member();
        openSecurity();
        String first = newMobile();
        String second = newMobile();
        tap("att_phone_1");
        type(1, first);
        confirmPhone("886", first);
        waitFor("phone bound", () -> find("att_phone_2") != null);

        tap("att_phone_2");
        // While a phone is bound, the form shows it prefilled and locked; only after that number
        // passes its code check does the field unlock for a new one.
        assertEquals(first, fields().get(1).getText().toString());
        assertFalse(fields().get(1).isEnabled());
        confirmPhone("886", first);
        waitForDialog("手機驗證成功，請設定新的手機號碼");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fields().get(1).isEnabled());
        type(1, second);
        confirmPhone("886", second);
        waitFor("phone changed", () -> topPanel() instanceof AccountBindView && find("att_phone_2") != null);
        assertEquals("+886 " + second, server.boundPhone(name));
    }

    @Test
    public void boundEmailIsChangedAndTheVerificationMailSentAgain() throws Exception {
        String name = member();
        String old = name + "@old.example";
        String changed = name + "@new.example";
        // Sets up the old email through the API without the UI, so the test can start from an
        // already verified address.
        ProvisionApi.validateAccount(name, null, null, false, old, null);
        waitFor("mail", () -> mailLink(old) != null);
        get(mailLink(old));
        openSecurity();

        tap("att_mail_1");
        waitFor("change form", () -> find("account_confirm_email") != null);
        assertEquals(old, fields().get(1).getText().toString());
        type(1, changed);
        tap("account_confirm_email");
        waitForDialog("請至信箱收取驗證信");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("verify page", () -> find("account_mail_button2") != null);
        assertFalse(fields().get(1).isEnabled());
        assertEquals(changed, fields().get(1).getText().toString());
        String firstLink = mailLink(changed);
        tap("account_mail_button2");
        waitForDialog("請至信箱收取驗證信");
        // Resending produces a new link, and only that newest one is opened for verification.
        assertNotEquals(firstLink, mailLink(changed));
        assertTrue(get(mailLink(changed)).startsWith("200"));
        assertEquals(changed, server.verifiedEmail(name));
    }

    /**
     * Depth-first search for a TextView whose text is exactly the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void passwordChangeAnswersEmptyFieldsMismatchAndAWrongOldPassword() {
        String name = member();
        GameProxy.openMemberCenter("1");
        settle();
        tap("member_password_btn");
        tap("change_btn");
        // The checks come in this order: empty fields first, then the new passwords not matching,
        // and only then the server's answer about the old password.
        assertEquals("請輸入原始密碼，新密碼及確認新密碼", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        type(1, "wrong1");
        type(2, "secret2");
        type(3, "secret3");
        tap("change_btn");
        assertEquals("新密碼及確認新密碼不符，請重新輸入", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        type(3, "secret2");
        tap("change_btn");
        waitForDialog("原密碼錯誤");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // A wrong old password leaves the member logged in.
        assertEquals(name, ProductCatalog.getAccount());
        type(1, "secret1");
        tap("change_btn");
        waitForDialog("已完成密碼變更");
    }

    @Test
    public void countryPickerOffersFiveCodesThePickedOneIsSentAndShownAgainWhilePending() {
        member();
        openSecurity();
        tap("att_phone_1");
        String[] labels = {"台灣", "香港", "澳門", "新加坡", "馬來西亞"};
        // Walks the picker from the last option to the first, checking after each pick that its
        // label shows in the panel.
        for (int i = 4; i >= 0; i--) {
            tap("account_phone_selectbar");
            pick(i);
            assertTrue(labels[i], shows(topPanel(), labels[i]));
        }
        tap("account_phone_selectbar");
        pick(3);
        String mobile = newMobile();
        type(1, mobile);
        // This button sends the SMS code; index 3 was picked just before, so the server records it
        // under code 65.
        tap("account_att__21");
        waitForDialog("請將簡訊收到的驗證碼輸入下方的欄位中");
        assertNotNull(server.lastSmsCode("65", mobile));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The pending number and the picked country must both survive leaving the page and opening
        // it again.
        back();
        waitFor("status again", () -> find("att_phone_1") != null);
        tap("att_phone_1");
        assertEquals(mobile, fields().get(1).getText().toString());
        assertTrue(shows(topPanel(), "新加坡"));
    }

    @Test
    public void backLeavesOneSubPageAndTheNewPhonePageAfterVerifyingTheOldOneToo() {
        String name = member();
        String mobile = newMobile();
        // Binds a phone through the API, outside the UI, so the security page opens with the phone
        // already bound.
        ProvisionApi.validateAccount(name, mobile, "886", false, null, null);
        waitFor("sms", () -> server.lastSmsCode("886", mobile) != null);
        ProvisionApi.checkValidateCode(name, mobile, "886", false, server.lastSmsCode("886", mobile), null);
        waitFor("bound", () -> server.boundPhone(name) != null);
        openSecurity();
        tap("att_mail_2");
        waitFor("email form", () -> find("account_mail_button1") != null);
        back();
        waitFor("status again", () -> find("att_mail_2") != null);
        // Going back must rebuild the status page without adding a second copy of its rows.
        assertEquals(1, count(topPanel(), "att_mail_2"));
        assertEquals(1, count(topPanel(), "att_phone_2"));

        tap("att_phone_2");
        confirmPhone("886", mobile);
        waitForDialog("手機驗證成功，請設定新的手機號碼");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Each back leaves one level: first the new-phone page, then the security page, then the
        // member centre, which closes and sends afterCloseMemberCenter.
        back();
        assertTrue(topPanel() instanceof AccountBindView);
        back();
        assertTrue(topPanel() instanceof MemberCenterView);
        back();
        assertNull(topPanel());
        assertNotNull(firedInfo("afterCloseMemberCenter"));
    }
}
