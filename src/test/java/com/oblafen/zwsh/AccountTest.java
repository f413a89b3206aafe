/*
 * Drives the account screens end to end under Robolectric against the stub platform, whose
 * accounts and codes maps the assertions read. Job tests click on one screen to start the next and
 * build it from the captured Intent. They type into fields by id and tap buttons. HTTP results are
 * awaited with waitFor; timed steps advance with runTimersUntil. Rule tests tap with bad input and
 * read the resulting toast or dialog message. They end by checking that no code was sent, or that
 * the stub's account is unchanged.
 */
package com.oblafen.zwsh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oblafen.base.AppManager;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.utils.MD5Utils;
import com.oblafen.zwsh.activity.AccountLogoffActivity;
import com.oblafen.zwsh.activity.AccountSettingsActivity;
import com.oblafen.zwsh.activity.ChangePhoneActivity;
import com.oblafen.zwsh.activity.ChangePwdActivity;
import com.oblafen.zwsh.activity.LoginActivity;
import com.oblafen.zwsh.activity.RecallPasswordActivity;
import com.oblafen.zwsh.activity.UserRegisterActivity;
import com.oblafen.zwsh.fragment.ResetPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4, 5 and 10 (register, reset a forgotten password, account settings) through their screens against the
 * stub platform, and the phone, password and countdown rules those screens rest on.
 * <p>
 * Where a test needs the screens' timers (the 180 s code countdown, the 6 s / 15 s waits after a phone change or
 * logoff) it puts RxJava's computation scheduler, which only those timers use, on a TestScheduler: 180 s of real
 * time can't be waited for. HTTP always runs on the app's own executors as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubPlatform {
    /**
     * Shared by useVirtualTimers and runTimersUntil. It only moves when advanced, and only tests
     * that call useVirtualTimers route timers to it.
     */
    private final TestScheduler timers = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a blank stored UserInfo. Tests that need a session call
        // StubPlatform.logIn after this.
        AppManager.resetUserInfoByLogin(new UserInfo());
    }

    @After
    public void tearDown() {
        // Always reset, even when useVirtualTimers was not called, so a failing test cannot leave
        // the TestScheduler installed for the next one.
        RxJavaPlugins.reset();
    }

    // ---- helpers ----


    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog on top (ProgressTipDialog, ConfirmDialog). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown. The top dialog must have a tvMessage view,
        // or the cast chain throws.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void confirmDialog() {
        // Clicks the positive button of the most recent dialog, which must exist.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }

    private static Fragment shownFragment(FragmentActivity activity) {
        // The register and recall screens show their phone step and password step in
        // fragment_container. Tests tell the steps apart by which fragment is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String md5(String password) {
        // The stub's stored passwords are compared with this lowercase hex form of
        // MD5Utils.digest. For example, md5("abc123") must equal stub.accounts.get(phone).password
        // after registering with abc123.
        return MD5Utils.digest(password).toLowerCase();
    }

    /** Taps the view and returns the toast it raised (null when none). */
    private static String toastOnClick(Activity activity, int id) {
        // Cleared first, so a click that raises no toast returns null instead of an older toast's
        // text.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return toast();
    }

    /** Puts the screens' timers (RxJava's computation scheduler) on virtual time; tearDown puts them back. */
    private void useVirtualTimers() {
        // Must be called before the screen starts its timer, because the handler applies when the
        // computation scheduler is looked up.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
    }

    /** Lets the screens' timers run (virtual time) until the condition holds. */
    private void runTimersUntil(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            // Each poll moves virtual time one second and then drains the main looper. UI updates
            // the timer posted therefore run before the condition is checked.
            timers.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            return condition.call();
        });
    }

    private static Intent nextStarted() {
        // Each call consumes one started Intent and returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asks for a code on the password page and returns the one the stub sent. */
    private static String getCode(FragmentActivity activity, String phone) throws Exception {
        activity.findViewById(R.id.btnGetCheckCode).performClick();
        // The code request is asynchronous HTTP, so the loop polls until the stub has recorded a
        // code for this phone.
        waitFor("code for " + phone, () -> stub.getCode(phone) != null);
        return stub.getCode(phone);
    }

    // ---- jobs ----

    @Test
    public void registerANewPhoneAndComeBackToLoginWithIt() throws Exception {
        String phone = "13910000001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        // Login opens registration for a result. The same Intent builds the register screen and
        // later carries the result back to login.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, started.intent).setup().get();

        type(register, R.id.etPhone, phone);
        ((CheckBox) register.findViewById(R.id.chbPrivacy)).setChecked(true);
        register.findViewById(R.id.btnNext).performClick();
        // Next only moves to the password step after the asynchronous phone check, hence the wait.
        waitFor("password page", () -> shownFragment(register) instanceof ResetPasswordFragment);
        assertEquals(phone, text(register, R.id.tvPhone));

        String code = getCode(register, phone);
        type(register, R.id.etNewPwd, "abc123");
        type(register, R.id.etConfirmPwd, "abc123");
        type(register, R.id.etCheckCode, code);
        register.findViewById(R.id.btnSubmit).performClick();
        waitFor("register closes", register::isFinishing);

        assertEquals(md5("abc123"), stub.accounts.get(phone).password);
        ShadowActivity result = shadowOf(register);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The result is delivered to login by hand, because these separately built activities are
        // not linked by Robolectric. Login then fills its account field with the new phone.
        shadowOf(login).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals(phone, text(login, R.id.etAccount));
    }

    @Test
    public void resetAForgottenPasswordAndComeBackToLogin() throws Exception {
        String phone = "13910000002";
        // The account must exist so that the recall screen's phone check accepts it.
        stub.addAccount(phone, "old111");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etAccount, phone);
        // A wrong password is typed first so that the return check below can show the field is
        // emptied.
        type(login, R.id.etPassword, "forgot1");
        login.findViewById(R.id.tvRecallPassword).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<RecallPasswordActivity> recallScreen = Robolectric.buildActivity(RecallPasswordActivity.class, started.intent).setup();

        // The recall screen starts with the phone typed on the login screen.
        assertEquals(phone, text(recallScreen.get(), R.id.etPhone));
        recallScreen.get().findViewById(R.id.btnNext).performClick();
        waitFor("password page", () -> shownFragment(recallScreen.get()) instanceof ResetPasswordFragment);
        // a recreated screen stays on the password page
        RecallPasswordActivity recall = recallScreen.recreate().get();
        // Recreating rebuilds the activity as after a configuration change. It must still show the
        // password step, not fall back to the phone step.
        assertTrue(shownFragment(recall) instanceof ResetPasswordFragment);
        String code = getCode(recall, phone);
        type(recall, R.id.etNewPwd, "new222");
        type(recall, R.id.etConfirmPwd, "new222");
        type(recall, R.id.etCheckCode, code);
        recall.findViewById(R.id.btnSubmit).performClick();
        waitFor("recall closes", recall::isFinishing);

        assertEquals(md5("new222"), stub.accounts.get(phone).password);
        ShadowActivity result = shadowOf(recall);
        shadowOf(login).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals(phone, text(login, R.id.etAccount));
        assertEquals("", text(login, R.id.etPassword));
    }

    @Test
    public void changePhoneFromAccountSettingsLogsOut() throws Exception {
        // Ends with a timed wait before the login screen, so virtual timers are installed before
        // anything runs.
        useVirtualTimers();
        String phone = "13910000003", newPhone = "13910000033";
        StubPlatform.logIn(stub, phone, "pw1234");
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertEquals(phone, text(settings, R.id.tvSrcPhone));
        settings.findViewById(R.id.layoutChangePhone).performClick();
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class, nextStarted()).setup().get();
        assertEquals(phone, text(change, R.id.tvSrcPhone));

        type(change, R.id.etNewPhone, newPhone);
        change.findViewById(R.id.btnTimes).performClick();
        waitFor("code", () -> stub.getCode(newPhone) != null);
        type(change, R.id.etPhoneCheckCode, stub.getCode(newPhone));
        change.findViewById(R.id.btnSubmit).performClick();
        // Submitting only asks for confirmation; the change is sent after confirmDialog.
        assertEquals("更换成功后将会退出当前登录，确定更换？", dialogMessage());
        confirmDialog();
        // The stub moves the account from the old phone key to the new one.
        waitFor("phone changed", () -> stub.accounts.containsKey(newPhone));
        assertFalse(stub.accounts.containsKey(phone));
        // Advances virtual time second by second until the started Intent is LoginActivity. Any
        // other Intent started meanwhile is consumed and skipped.
        runTimersUntil("login screen", () -> {
            Intent next = nextStarted();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(AppManager.isLoggedIn());
        // The session ends, but the stored UserInfo still holds the new phone.
        assertEquals(newPhone, AppPreferencesHelper.getUserInfo().getPhone());
    }

    @Test
    public void changePasswordFromAccountSettings() throws Exception {
        String phone = "13910000004";
        StubPlatform.logIn(stub, phone, "old111");
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layoutChangePwd).performClick();
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class, nextStarted()).setup().get();

        type(change, R.id.et_src_password, "old111");
        type(change, R.id.et_new_password, "new222");
        type(change, R.id.et_confirm_password, "new222");
        change.findViewById(R.id.btnSubmit).performClick();
        waitFor("screen closes", change::isFinishing);
        // The screen closes only after the stub has accepted the change, so the new hash is
        // already stored.
        assertEquals(md5("new222"), stub.accounts.get(phone).password);
    }

    @Test
    public void logoffFromAccountSettingsClearsEverything() throws Exception {
        useVirtualTimers();
        String phone = "13910000005";
        StubPlatform.logIn(stub, phone, "pw1234");
        // A call record is saved first so the last check can show that logoff also empties the
        // call history.
        CallRecordOpt.insertWhenNotExist(new CallRecord("c1", "SOCKET", "socket", "u1", "20261217080000000", "dev1", "花园小区", "1号门"));
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layoutAccountLogoff).performClick();
        AccountLogoffActivity logoff = Robolectric.buildActivity(AccountLogoffActivity.class, nextStarted()).setup().get();

        View button = logoff.findViewById(R.id.btnLogoff);
        // Logoff stays disabled until a reason is chosen. Child 1 is the group's second option.
        assertFalse(button.isEnabled());
        ((RadioGroup) logoff.findViewById(R.id.radiogroupReason)).getChildAt(1).performClick();
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("您确定要申请注销吗？", dialogMessage());
        confirmDialog();

        waitFor("logged off", () -> !stub.accounts.containsKey(phone));
        runTimersUntil("login screen", () -> {
            Intent next = nextStarted();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(AppManager.isLoggedIn());
        // Unlike a phone change, logoff leaves no phone in the stored UserInfo.
        assertNull(AppPreferencesHelper.getUserInfo().getPhone());
        // First emission of the 50 newest records, which must be empty.
        assertTrue(CallRecordOpt.findByDescLimit(50).blockingFirst().isEmpty());
    }

    // ---- rules ----

    @Test
    public void phoneIsCheckedBeforeAnyCodeIsSent() throws Exception {
        // An existing account for the phone used last, so the server refuses it on the register
        // screen.
        stub.addAccount("13910000006", "pw1234");
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        // Local checks run in order, and each toast shows only once the earlier checks pass: empty
        // phone, then "1391000000" with 10 digits, then the unchecked privacy box.
        assertEquals("请输入手机号", toastOnClick(register, R.id.btnNext));
        type(register, R.id.etPhone, "1391000000");
        assertEquals("请输入正确的手机号", toastOnClick(register, R.id.btnNext));
        type(register, R.id.etPhone, "13910000006");
        assertEquals("请阅读并同意服务协和隐私政策", toastOnClick(register, R.id.btnNext));
        ((CheckBox) register.findViewById(R.id.chbPrivacy)).setChecked(true);
        register.findViewById(R.id.btnNext).performClick();
        // Registration status comes from the server and appears as a dialog, not a toast; the
        // screen stays on the phone step.
        waitFor("refused", () -> "该手机号已注册".equals(dialogMessage()));
        assertFalse(shownFragment(register) instanceof ResetPasswordFragment);

        RecallPasswordActivity recall = Robolectric.buildActivity(RecallPasswordActivity.class).setup().get();
        // The recall screen hides the privacy box, so a well-formed but unknown phone goes
        // straight to the server and is refused.
        assertEquals(View.GONE, recall.findViewById(R.id.layoutPrivacy).getVisibility());
        type(recall, R.id.etPhone, "13910000066");
        recall.findViewById(R.id.btnNext).performClick();
        waitFor("refused", () -> "该手机号未注册".equals(dialogMessage()));

        StubPlatform.logIn(stub, "13910000007", "pw1234");
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        // Change-phone checks run in this order: empty, same as the bound phone, bad format.
        // Submit without a code is refused locally.
        assertEquals("请输入新手机号", toastOnClick(change, R.id.btnTimes));
        type(change, R.id.etNewPhone, "13910000007");
        assertEquals("该手机号与当前绑定的手机号相同", toastOnClick(change, R.id.btnTimes));
        type(change, R.id.etNewPhone, "2391000007");
        assertEquals("请输入正确的手机号", toastOnClick(change, R.id.btnTimes));
        type(change, R.id.etNewPhone, "13910000077");
        assertEquals("请输入验证码", toastOnClick(change, R.id.btnSubmit));

        // None of the refused attempts reached the code request, so the stub recorded no code.
        assertTrue(stub.codes.isEmpty());
    }

    @Test
    public void newPasswordRulesOnTheCodePage() throws Exception {
        String phone = "13910000008";
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.etPhone, phone);
        ((CheckBox) register.findViewById(R.id.chbPrivacy)).setChecked(true);
        register.findViewById(R.id.btnNext).performClick();
        waitFor("password page", () -> shownFragment(register) instanceof ResetPasswordFragment);

        // Checks run in this order: new password, confirm, match, length, letters and digits,
        // code. The message is also the assertion label, so a failure names the rule.
        assertEquals("请输入新密码", toastOnClick(register, R.id.btnSubmit));
        type(register, R.id.etNewPwd, "abc123");
        assertEquals("请输入确认密码", toastOnClick(register, R.id.btnSubmit));
        type(register, R.id.etConfirmPwd, "abc124");
        assertEquals("输入新密码和确认密码不一致", toastOnClick(register, R.id.btnSubmit));
        // "abc12" has 5 characters and fails on length. "abcdef" has the right length but no
        // digit.
        String[][] refused = {{"abc12", "密码输入为6~12位"}, {"abcdef", "密码必须含有字母和数字"}};
        for (String[] password : refused) {
            type(register, R.id.etNewPwd, password[0]);
            type(register, R.id.etConfirmPwd, password[0]);
            assertEquals(password[0], password[1], toastOnClick(register, R.id.btnSubmit));
        }
        // " abc123 " against "abc123" passes the match and length checks, since the next toast
        // asks for the code. Spaces around the password are therefore ignored.
        type(register, R.id.etNewPwd, " abc123 ");
        type(register, R.id.etConfirmPwd, "abc123");
        assertEquals("请输入验证码", toastOnClick(register, R.id.btnSubmit));
        type(register, R.id.etCheckCode, "000000");
        register.findViewById(R.id.btnSubmit).performClick();
        // A wrong code is refused by the server as a dialog. The screen stays open and no account
        // is created.
        waitFor("refused", () -> "验证码错误".equals(dialogMessage()));
        assertFalse(register.isFinishing());
        assertFalse(stub.accounts.containsKey(phone));
    }

    @Test
    public void changePasswordRules() throws Exception {
        String phone = "13910000009";
        StubPlatform.logIn(stub, phone, "old111");
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();

        assertEquals("请输入原密码", toastOnClick(change, R.id.btnSubmit));
        type(change, R.id.et_src_password, "old111");
        assertEquals("请输入新密码", toastOnClick(change, R.id.btnSubmit));
        // Length is checked before sameness and sameness before composition. "old111" passes
        // length and composition and is caught as the old password.
        String[][] refused = {{"abc12", "密码输入为6~12位"}, {"old111", "输入的新密码和原密码相同"},
                {"abcdef", "密码必须含有字母和数字"}};
        for (String[] password : refused) {
            type(change, R.id.et_new_password, password[0]);
            assertEquals(password[0], password[1], toastOnClick(change, R.id.btnSubmit));
        }
        type(change, R.id.et_new_password, "new222");
        assertEquals("请输入确认密码", toastOnClick(change, R.id.btnSubmit));
        type(change, R.id.et_confirm_password, "new223");
        // Confirm is checked after the new-password rules, and this screen words the mismatch
        // differently from the code page.
        assertEquals("登录新密码和确认密码不一致", toastOnClick(change, R.id.btnSubmit));

        // A wrong original password passes every local check and is only refused by the server.
        type(change, R.id.et_src_password, "wrong1");
        type(change, R.id.et_confirm_password, "new222");
        change.findViewById(R.id.btnSubmit).performClick();
        waitFor("refused", () -> "原密码错误".equals(dialogMessage()));
        assertFalse(change.isFinishing());
        assertEquals(md5("old111"), stub.accounts.get(phone).password);
    }

    @Test
    public void codeButtonsCountDown180SecondsThenComeBack() throws Exception {
        useVirtualTimers();
        String phone = "13910000010";
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.etPhone, phone);
        ((CheckBox) register.findViewById(R.id.chbPrivacy)).setChecked(true);
        register.findViewById(R.id.btnNext).performClick();
        waitFor("password page", () -> shownFragment(register) instanceof ResetPasswordFragment);
        assertCountdown(register, R.id.btnGetCheckCode, () -> stub.getCode(phone) != null);

        StubPlatform.logIn(stub, "13910000011", "pw1234");
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        type(change, R.id.etNewPhone, "13910000111");
        assertCountdown(change, R.id.btnTimes, () -> stub.getCode("13910000111") != null);
    }

    /**
     * The button is disabled when clicked. After the first one-second tick it reads 179. 178 more
     * seconds bring it to 1, and one more second restores the label and enables it, so 1 + 178 + 1
     * = 180 seconds in all.
     */
    private void assertCountdown(Activity activity, int buttonId, Callable<Boolean> codeSent) throws Exception {
        TextView button = activity.findViewById(buttonId);
        button.performClick();
        assertFalse(button.isEnabled());
        waitFor("code sent", codeSent);
        // Stops at the first label change, so the 179 check holds only if that change comes one
        // virtual second after the code is sent.
        runTimersUntil("first tick", () -> !"获取验证码".equals(button.getText().toString()));
        assertEquals("179秒后重试", button.getText().toString());
        timers.advanceTimeBy(178, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1秒后重试", button.getText().toString());
        assertFalse(button.isEnabled());
        timers.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
