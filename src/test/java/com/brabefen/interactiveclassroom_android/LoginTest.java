/*
 * Drives the login screen under Robolectric against the shared test server from AppTestSupport.
 * launch builds LoginActivity from the package's launch intent, and typeAndLogin fills both fields
 * and taps the button. The tests check four things: that a saved account and password are filled
 * in at start; that a right password finishes the screen, starts MainActivity and leaves the user
 * id, the password and the server, web and socket addresses in config; that a denied phone-state
 * permission turns the first tap into a permission request; and that a wrong password keeps the
 * screen open and shows the server's message as a toast.
 */
package com.brabefen.interactiveclassroom_android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brabefen.interactiveclassroom_android.activity.LoginActivity;
import com.brabefen.interactiveclassroom_android.activity.MainActivity;
import com.brabefen.interactiveclassroom_android.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** Start on the login screen, and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    /** The screen the launcher opens, started as a user starts the app. */
    static Activity launch() {
        // The launcher entry is looked up from the app's manifest, so the screen gets the same
        // intent a tap on the home screen would send.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brabefen.interactiveclassroom_android");
        // setup() runs the lifecycle through create, start and resume, so onCreate's work is done
        // and the views exist before any field is read.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Also used by UserCentreTest to get past the login screen, so both fields are always
     * overwritten rather than relying on saved values.
     */
    static void typeAndLogin(Activity login, String account, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.et_name)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        Thread.sleep(350); // xUtils drops an @Event click within 300 ms of the previous one (the other test's login)
        login.findViewById(R.id.bt_login).performClick();
    }

    @Test
    public void startFillsInTheSavedAccount() {
        // Written before launch because the screen is expected to read the saved account while it
        // is being set up.
        config().setString(Constants.USER_ACCOUNT, "student01");
        config().setString(Constants.USER_PASSWORD, "Stu#2024");
        Activity login = launch();
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("student01", ((EditText) login.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Stu#2024", ((EditText) login.findViewById(R.id.et_pwd)).getText().toString());
    }

    @Test
    public void rightPasswordOpensMainScreenAndStoresTheAddresses() throws Exception {
        final Activity login = launch();
        typeAndLogin(login, "student01", "Stu#2024");
        // The server's answer arrives asynchronously, so the started intent is only read once the
        // screen has finished.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stu-1001", config().getString(Constants.USER_Id, ""));
        assertEquals(server.getAddress(), config().getString("schoolServerAddress", ""));
        assertEquals(server.getAddress(), config().getString("schoolWebAddress", ""));
        assertEquals(server.getSocketAddress(), config().getString("schoolSocketAddress", ""));
        assertEquals("Stu#2024", config().getString(Constants.USER_PASSWORD, ""));
    }

    @Test
    public void loginWithoutThePhonePermissionAsksForItAndGoesOnAtTheNextTap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        final Activity login = launch();
        // Records whatever request creation made, possibly null. assertNotSame compares identity,
        // so the tap must produce a new request object.
        Object onCreates = shadowOf(login).getLastRequestedPermission();
        typeAndLogin(login, "student01", "Stu#2024");
        assertNotSame(onCreates, shadowOf(login).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // A tap without the permission stops at the request and does not finish the screen.
        assertEquals(false, login.isFinishing());
        // After the grant, the same screen and fields are tapped again, and this time the login
        // must go through to finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        typeAndLogin(login, "student01", "Stu#2024");
        waitFor(() -> login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final Activity login = launch();
        typeAndLogin(login, "student01", "wrong");
        // The toast only appears after the server replies, so the test waits for any toast before
        // comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(false, login.isFinishing());
    }
}
