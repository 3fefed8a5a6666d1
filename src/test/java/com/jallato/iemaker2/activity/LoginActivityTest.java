/*
 * Drives LoginActivity by typing into its fields and clicking, then waits for toasts or for the
 * activity to finish by pumping the main looper. Each test gets a fresh LoginActivity from setUp,
 * and every activity goes through start so tearDown can close it. Account names carry
 * System.nanoTime() so repeated runs against the same server data never reuse an existing account.
 */
package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.dialogs.RegisterDialog;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login and register as the user does them on LoginActivity, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Each controller built by start, kept so tearDown can pause, stop and destroy its activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    private LoginActivity login;

    @Before
    public void setUp() {
        login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void registerThenLogInShowsTheAccountAndHoldsAfterARestart() throws Exception {
        // The part before '@' is what assertAccount expects as the displayed name.
        String user = "ann" + System.nanoTime() + "@school.example";
        register(user, "secret", "secret");
        waitToast("注册成功!");
        logIn(user, "secret");
        // A successful login finishes LoginActivity and starts MainActivity; that intent is read
        // back and reused for both MainActivity starts below.
        Host.idleUntil(() -> login.isFinishing(), 10000);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(FastData.getUserToken().isEmpty());

        MainActivity main = start(MainActivity.class, intent);
        assertAccount(main, user);
        ImageView avatar = (ImageView) main.findViewById(R.id.ivAvatar);
        // Waits up to 10 s for the avatar's drawable to become Picasso's own drawable class, set
        // from Picasso's thread.
        Host.idleUntil(() -> avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"), 10000);

        // A restart: a new process has a client without a token, then the application starts again.
        WebServiceClient.getSharedClient().clearToken();
        ((IEMakerApp) RuntimeEnvironment.getApplication()).onCreate();
        assertAccount(start(MainActivity.class, intent), user);
        // After the restart the account must show again from stored data, and a material-list call
        // through MainActivityTest.call is expected to yield null.
        assertNull(MainActivityTest.<MaterialListResponse>call((c, cb) -> c.getMaterialList(0, 1, 10, cb)));
    }

    @Test
    public void loginRefusesEmptyFieldsUserNameFirst() throws Exception {
        logIn("", "");
        // With both fields empty, the latest toast is the user-name message, and neither refusal
        // opens a dialog.
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        logIn("someone", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void registerChecksPasswordsBeforeTheUserName() throws Exception {
        // The order tested is empty password, then empty confirmation, then mismatch; only once
        // the passwords match does an empty user name get its message, and the dialog stays open.
        register("someone", "", "");
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        register("someone", "a", "");
        assertEquals("确认密码不能为空！", ShadowToast.getTextOfLatestToast());
        register("someone", "a", "b");
        assertEquals("两次输入的密码不相等！", ShadowToast.getTextOfLatestToast());
        RegisterDialog dialog = register("", "a", "a");
        assertEquals("请输入您的用户名或手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void failuresShowTheServersMessage() throws Exception {
        logIn("nobody" + System.nanoTime(), "wrong");
        // A wrong login shows the server's message as a toast and leaves LoginActivity open.
        waitToast("用户名或密码错误");
        assertFalse(login.isFinishing());

        String user = "bob" + System.nanoTime();
        register(user, "pw", "pw");
        waitToast("注册成功!");
        register(user, "pw", "pw");
        waitToast("用户已存在");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /**
     * Each call opens a new RegisterDialog through the register link, fills the three fields,
     * submits, and returns the dialog so callers can check it is still showing.
     */
    private RegisterDialog register(String email, String pwd, String again) {
        login.findViewById(R.id.tvRegister).performClick();
        RegisterDialog dialog = (RegisterDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        type(dialog.findViewById(R.id.etEmail), email);
        type(dialog.findViewById(R.id.etPwd), pwd);
        type(dialog.findViewById(R.id.etPwdAgain), again);
        dialog.findViewById(R.id.tvSubmit).performClick();
        return dialog;
    }

    private void logIn(String user, String password) {
        type(login.findViewById(R.id.etUserName), user);
        type(login.findViewById(R.id.etPassword), password);
        login.findViewById(R.id.tvLogin).performClick();
    }

    private static void type(View v, String text) {
        ((EditText) v).setText(text);
    }

    private static void waitToast(String text) throws Exception {
        Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Logged-in state: the name is the email before '@', the account is the full email, the exit
     * row is shown and the login prompt is gone.
     */
    private static void assertAccount(MainActivity main, String user) {
        assertEquals(user.substring(0, user.indexOf('@')), ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(user, ((TextView) main.findViewById(R.id.tvUserAccount)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llExit).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvUserLogin).getVisibility());
    }
}
