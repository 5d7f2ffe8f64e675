/*
 * Checks MainActivity after loggedIn() prepares a session with the shared static test server.
 * There are three tests. In the first, the unread dot follows the read flag of a stored message,
 * is refetched when the activity restarts, and the server records the student online and a login
 * log entry. In the second, each of six tiles starts its own screen, which then starts without
 * finishing. In the third, a class flagged running on the server makes the main screen open
 * CanvasActivity and save the teacher id. item finds entries in the server's store, and every read
 * or write of the store here holds the server's monitor.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.brabefen.interactiveclassroom_android.activity.CanvasActivity;
import com.brabefen.interactiveclassroom_android.activity.ClassRecordActivity;
import com.brabefen.interactiveclassroom_android.activity.MainActivity;
import com.brabefen.interactiveclassroom_android.activity.MyWrongActivity;
import com.brabefen.interactiveclassroom_android.activity.ResourceRecommendent;
import com.brabefen.interactiveclassroom_android.activity.ResourceShareActivity;
import com.brabefen.interactiveclassroom_android.activity.StudentsAnalysisActivity;
import com.brabefen.interactiveclassroom_android.activity.WorkRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

    /**
     * Scans the named array for a matching "id". Unlike UserCentreTest.file, a missing id fails
     * the test at once with an AssertionError carrying the id, instead of returning null.
     */
    private static JSONObject item(String list, String id) {
        for (Object o : server.getStore().getJSONArray(list)) {
            if (id.equals(((JSONObject) o).getString("id"))) return (JSONObject) o;
        }
        throw new AssertionError(id);
    }

    @Test
    public void unreadDotFollowsTheServersCountAndSocketAndLogRun() throws Exception {
        loggedIn();
        synchronized (server) {
            // With msg-1 read before the screen starts, the first count reply is expected to hide
            // the dot.
            item("messages", "msg-1").put("read", true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // badgeView is a private field of MainActivity, so it is read by reflection.
        final View badge = ReflectionHelpers.getField(main, "badgeView");
        // the dot starts visible, so only the server's answer hides it; one request is in flight at a time
        waitFor(() -> server.isOnline("stu-1001") && badge.getVisibility() == View.GONE);
        synchronized (server) {
            item("messages", "msg-1").put("read", false);
        }
        // Driving the controller back through stop, restart, start and resume re-runs the
        // lifecycle callbacks; the test relies on that refetching the count, now that msg-1 is
        // unread again.
        controller.stop().restart().start().resume();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        synchronized (server) {
            // The first entry of the logs array is expected to be the login record.
            assertEquals("login", server.getStore().getJSONArray("logs").getJSONObject(0).getString("kind"));
        }
        // No class is running in this test, so the main screen must not have started any other
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSixTilesOpenTheirScreens() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays are paired by index: tiles[i] must start screens[i], for example
        // R.id.llExame opens WorkRecordActivity.
        int[] tiles = {R.id.llClassRecord, R.id.llResource, R.id.llMyWrong, R.id.llExame, R.id.llAnalysis, R.id.llCommde};
        Class<?>[] screens = {ClassRecordActivity.class, ResourceShareActivity.class, MyWrongActivity.class,
                WorkRecordActivity.class, StudentsAnalysisActivity.class, ResourceRecommendent.class};
        for (int i = 0; i < tiles.length; i++) {
            Thread.sleep(350); // xUtils drops a click that follows another within 300 ms
            main.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The cast is needed because screens holds Class<?>. Passing the captured intent gives
            // each screen the extras the main screen sent.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aRunningClassOpensTheClassCanvas() throws Exception {
        loggedIn();
        synchronized (server) {
            item("classes", "class-801").put("running", true);
        }
        // The finally block clears the running flag, so later tests that share the static server
        // do not see a running class.
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // peek leaves the intent queued, so getNextStartedActivity on the next line still
            // finds it.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(CanvasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("tea-2001", config().getString("teacherId", ""));
        } finally {
            synchronized (server) {
                item("classes", "class-801").put("running", false);
            }
        }
    }
}
