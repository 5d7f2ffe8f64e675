/*
 * Walks the user centre screen. openUserCentre logs in with LoginTest's helpers, builds
 * MainActivity from the intent the login started, taps the title avatar and builds
 * UserInfoActivity from that intent. It keeps the main screen's controller in main for tests that
 * check or restart it. Tests then cover the shown profile and logout, the phone and password
 * dialogs through confirm, the version row's download and hand-off to the installer, the crash log
 * a worker's uncaught exception leaves under Urls.CRASH_PATH, and an avatar change that goes
 * through PickerTest's picking chain and is uploaded and shown on both screens. Server data is
 * read and changed under the server's monitor.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brabefen.baselibrary.updataApp.DownloadService;
import com.brabefen.interactiveclassroom_android.activity.LoginActivity;
import com.brabefen.interactiveclassroom_android.activity.MainActivity;
import com.brabefen.interactiveclassroom_android.activity.UserInfoActivity;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user centre and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest extends AppTestSupport {

    /**
     * Set by openUserCentre; still null in a test that never calls it, such as the crash-log test.
     */
    ActivityController<MainActivity> main;

    /** Urls keeps the external storage of the first test in this JVM; on a device it never changes. */
    @Before
    public void keepExternalStorage() {
        // The storage directory is set to the parent of Urls.FILE_ROOT, so the paths built from
        // Urls point into Robolectric's external storage for this test.
        ShadowEnvironment.setExternalStorageDirectory(new File(Urls.FILE_ROOT).getParentFile().toPath());
    }

    /** Clicks a row bound with xUtils' @Event, which drops a click within 300 ms of the previous one. */
    static void click(View v) throws InterruptedException {
        // Waiting 350 ms leaves a margin over the 300 ms window.
        Thread.sleep(350);
        v.performClick();
    }

    /** Logs in on the login screen, opens the main screen and taps the avatar in its title. */
    UserInfoActivity openUserCentre() throws Exception {
        final Activity login = LoginTest.launch();
        Thread.sleep(350); // the login button is an @Event too
        LoginTest.typeAndLogin(login, "student01", "Stu#2024");
        waitFor(login::isFinishing);
        // Building MainActivity from the intent the login started gives it the same extras the app
        // would pass.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.ic_left).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
        // Waiting for the version text means the screen's startup request has answered, so later
        // checks do not race with it.
        waitFor(() -> text(user, R.id.tv_version).length() > 0);
        return user;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The first user in the store is expected to be the logged-in student01. Callers read and
     * change the result under the server's monitor.
     */
    static JSONObject student() {
        return server.getStore().getJSONArray("users").getJSONObject(0);
    }

    /**
     * Returns null for an unknown id. Callers use the result directly, so a missing file ends the
     * test with an exception.
     */
    static JSONObject file(String id) {
        for (Object f : server.getStore().getJSONArray("files")) {
            if (id.equals(((JSONObject) f).getString("id"))) return (JSONObject) f;
        }
        return null;
    }

    /** Types into the latest input dialog's fields and taps 确认; returns the toast it leads to. */
    static String confirm(Dialog d, String... fields) throws Exception {
        // Exactly one field means the phone dialog, with only et_new; any other count fills old,
        // new and confirmation in that order. For example, confirm(d, "a", "b", "c") puts "c" in
        // et_sure_new. Extra fields are ignored, and two fields would overrun the array.
        int[] ids = fields.length == 1 ? new int[]{R.id.et_new} : new int[]{R.id.et_old, R.id.et_new, R.id.et_sure_new};
        for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        // The reset ensures the wait below sees this tap's toast rather than one left from an
        // earlier step.
        ShadowToast.reset();
        d.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void userDataFromTheLoginIsShownAndLogOutGoesBackToLogin() throws Exception {
        UserInfoActivity user = openUserCentre();
        assertEquals("李明", text(user, R.id.tv_user_name));
        assertEquals("账号：student01", text(user, R.id.tv_user_account));
        synchronized (server) {
            assertEquals(student().getString("contactNumber"), text(user, R.id.tv_user_phone));
        }
        assertTrue(text(user, R.id.tv_user_school).length() > 0);
        assertTrue(text(user, R.id.tv_user_class).length() > 0);
        // Logging out must finish the user centre and the main screen kept in main, and start the
        // login screen.
        click(user.findViewById(R.id.btn_outlogin));
        assertTrue(user.isFinishing());
        assertTrue(main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneDialogRefusesEmptyAndMalformedNumbersAndStoresAValidOne() throws Exception {
        UserInfoActivity user = openUserCentre();
        click(user.findViewById(R.id.layout_phone));
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog stays open after each refusal, so the same dialog is filled again. A
        // seven-digit number is refused and an eleven-digit one is accepted.
        assertEquals("请输入手机号", confirm(d, ""));
        assertEquals("请输入正确的手机号", confirm(d, "1380013"));
        assertEquals("手机号修改成功", confirm(d, "13912345678"));
        assertFalse(d.isShowing());
        assertEquals("13912345678", text(user, R.id.tv_user_phone));
        // A successful change must reach the label, the local config and the server's record
        // alike.
        assertEquals("13912345678", config().getString(Constants.USER_PHONE, ""));
        synchronized (server) {
            assertEquals("13912345678", student().getString("contactNumber"));
        }
    }

    @Test
    public void passwordDialogRefusesAMismatchAndTheServersRefusalThenChangesIt() throws Exception {
        UserInfoActivity user = openUserCentre();
        click(user.findViewById(R.id.layout_pwd));
        Dialog d = ShadowDialog.getLatestDialog();
        try {
            // The mismatched confirmation is refused before any request. The wrong old password is
            // then refused with the server's message, and the dialog stays open.
            assertEquals("两次密码不一致，请重新输入", confirm(d, "Stu#2024", "New#2025", "New#2026"));
            assertEquals("原密码错误", confirm(d, "wrong", "New#2025", "New#2025"));
            assertTrue(d.isShowing());
            assertEquals("密码修改成功", confirm(d, "Stu#2024", "New#2025", "New#2025"));
            assertFalse(d.isShowing());
            // After the change, the old password must no longer yield a token and the new one
            // must.
            assertNull(token("student01", "Stu#2024"));
            assertTrue(token("student01", "New#2025") != null);
        } finally {
            synchronized (server) {
                // Restores the stored password so later tests that log in with Stu#2024 still
                // work.
                student().put("password", "Stu#2024");
            }
        }
    }

    @Test
    public void versionRowOffersTheNewVersionDownloadsItWithProgressAndHandsItToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService is answered with the binder of a real service instance, so
        // the download runs in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        UserInfoActivity user = openUserCentre();
        assertEquals("有新版本", text(user, R.id.tv_version));
        click(user.findViewById(R.id.layout_version));
        // Tapping the version row shows a dialog whose message ends with the new-version text; its
        // confirm button starts the download.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) choice.findViewById(R.id.tv_msg)).getText().toString().endsWith("有最新版本"));
        choice.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download lands under APK_PATH in a folder named after the new version, 1.1.
        File apk = new File(Urls.APK_PATH + "1.1", "temp.apk");
        assertTrue(install.getData().toString().endsWith("/interactiveClassroom/downloadApk/1.1/temp.apk"));
        synchronized (server) {
            // The downloaded file must be as long as the size the server records for apk-2.
            assertEquals(file("apk-2").getLongValue("size"), apk.length());
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // After the hand-off the progress bar reads 100 and its dialog is closed.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anUncaughtExceptionIsWrittenToAFileUnderTheCrashPath() throws Exception {
        // The exception is not caught in the thread, so it reaches the uncaught-exception handler
        // on that thread. join only returns after that has run.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("坏了 in a worker");
        }, "worker-1");
        worker.start();
        worker.join();
        String found = null;
        // Every file in the crash folder is read as UTF-8, and the last one naming both the thread
        // and the exception is kept.
        for (File f : new File(Urls.CRASH_PATH).listFiles()) {
            String log = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (log.contains("worker-1") && log.contains("java.lang.IllegalStateException: 坏了 in a worker")) found = log;
        }
        // The matching log must also record version 1.0.
        assertTrue(found != null && found.contains("version: 1.0"));
    }

    /** The address of the picture xUtils shows in the view, once it has loaded one. */
    static String shown(ImageView v) {
        Drawable d = v.getDrawable();
        // Any drawable other than the one xUtils sets for a loaded picture, such as a placeholder,
        // gives null, so callers keep waiting.
        if (!d.getClass().getSimpleName().equals("ReusableBitmapDrawable")) return null;
        // The url field of the drawable's memory-cache key holds the address the picture was
        // loaded from.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(d, "getMemCacheKey"), "url");
    }

    @Test
    @Config(shadows = PickerTest.SelfSetMatrix.class)
    public void avatarRowPicksCropsAndUploadsAPictureThatBecomesTheAvatarHereAndInTheMainTitle() throws Exception {
        PickerTest.picturesOnTheDevice();
        UserInfoActivity user = openUserCentre();
        user.findViewById(R.id.layout_photo).performClick();
        // Index 0 picks the first picture in the grid.
        PickerTest.pickAndCrop(user, 0);
        // The old avatar id ends the stored address until the upload answers, so the wait lasts
        // until the address has changed.
        waitFor(() -> !config().getString(Constants.USER_PHOTO, "").endsWith("/img-avatar-stu"));
        String photo = config().getString(Constants.USER_PHOTO, "");
        // The new file id is the last path segment, for example "a/b/x7" gives "x7".
        String id = photo.substring(photo.lastIndexOf('/') + 1);
        waitFor(() -> photo.equals(shown(user.findViewById(R.id.img_user_photo))));
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
        // The first file in the crop folder is taken as the uploaded crop; its name and size are
        // compared with the server's record.
        File cropped = new File(RxGalleryFinalApi.getImgSaveRxCropDirByStr()).listFiles()[0];
        waitFor(() -> {
            synchronized (server) {
                return file(id).getIntValue("state") == 1; // file/update made it permanent
            }
        });
        synchronized (server) {
            assertEquals(id, student().getString("accountAvatar"));
            assertEquals(cropped.getName(), file(id).getString("filename"));
            assertEquals(cropped.length(), file(id).getLongValue("size"));
        }
        user.finish();
        // The main screen is taken through pause and restart, so its resume shows the new avatar
        // in the title without being rebuilt.
        main.pause().stop().restart().start().resume();
        waitFor(() -> photo.equals(shown(main.get().findViewById(R.id.ic_left))));
    }
}
