/*
 * Launches the login screen under Robolectric with native graphics and writes a PNG of it. It then
 * types a student's credentials, rebuilds whichever activity the login started, lets that screen
 * run for two seconds and writes a PNG of it too. The server comes from AppTestSupport's @Before,
 * and waitFor idles the main looper so that network answers posted there arrive.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brabefen.interactiveclassroom_android.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in servers, runs the app from its launcher activity,
 * writes target/screens/login.png, logs in as the stand-in's student and writes target/screens/main.png.
 * Not a test of its own (surefire runs it only when named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity login = LoginTest.launch();
        screenshot(login, "login");
        LoginTest.typeAndLogin(login, "student01", "Stu#2024");
        // The login screen finishes only after it has started the next screen, so waiting on
        // isFinishing makes sure the started intent is there to read.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Robolectric only records the started intent, so the next screen is built from that same
        // intent, with its class resolved by name, so it gets the login's extras.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // This idles for a fixed two seconds instead of waiting on a condition, so the main
        // screen's own requests can answer and draw before the capture.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        screenshot(main, "main");
        System.out.println("started " + LoginActivity.class.getSimpleName() + ", logged in to "
                + main.getClass().getSimpleName() + "; screens in target/screens");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout done in setup(). A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
