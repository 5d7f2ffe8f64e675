/*
 * Robolectric tests for the student web-list screens, which load a server page into a web view and
 * answer its androidface calls. Each screen is opened logged in with a fixed device ID, then
 * checked for its loaded URL, title and back behaviour. A tap is played by fetching the loaded
 * page's HTML again, finding the anchor with the given text, and invoking the matching
 * @JavascriptInterface method on a separate looper thread, as a real web view would. Results are
 * then polled for as started intents, toasts or dialogs; the bridge thread is created on the first
 * tap of a test and quit after it.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.IOUtils;
import com.brabefen.interactiveclassroom_android.activity.ClassRecordActivity;
import com.brabefen.interactiveclassroom_android.activity.MainActivity;
import com.brabefen.interactiveclassroom_android.activity.MessageActivity;
import com.brabefen.interactiveclassroom_android.activity.MyWrongActivity;
import com.brabefen.interactiveclassroom_android.activity.RecommendentWorkActivity;
import com.brabefen.interactiveclassroom_android.activity.ResourceRecommendent;
import com.brabefen.interactiveclassroom_android.activity.ResourceShareActivity;
import com.brabefen.interactiveclassroom_android.activity.StudentsAnalysisActivity;
import com.brabefen.interactiveclassroom_android.activity.TeacherStuWorkActivity;
import com.brabefen.interactiveclassroom_android.activity.Work2Activity;
import com.brabefen.interactiveclassroom_android.activity.WorkRecordActivity;
import com.brabefen.interactiveclassroom_android.activity.WrongActivity;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.AnswerListModel;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.QuestionModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web list screens, played as their pages call androidface. */
@RunWith(RobolectricTestRunner.class)
public class WebListsTest extends AppTestSupport {

    /**
     * Like Runnable but allowed to throw checked exceptions, so reflective invokes and direct
     * page-method calls can run on the bridge thread and have their failures carried back to the
     * test thread.
     */
    private interface PageCall {
        void run() throws Exception;
    }

    /**
     * Group 1 is the method name, group 2 the single-quoted first argument (no quotes inside),
     * group 3 an optional integer after exactly ", ", and group 4 the anchor text up to the next
     * '<'. For example, onclick="androidface.viewTask('task-01', 1); return false;">Title</a>
     * yields viewTask, task-01, 1 and Title; markup in any other shape is not matched.
     */
    private static final Pattern CALL = Pattern.compile(
            "onclick=\"androidface\\.(\\w+)\\('([^']*)'(?:, (\\d+))?\\); return false;\">([^<]*)</a>");

    /** The web view calls androidface on a looper thread of its own. */
    private HandlerThread bridge;

    @After
    public void stopBridge() {
        // Null when the test never played a page call; quitSafely lets messages already posted run
        // before the looper stops.
        if (bridge != null) bridge.quitSafely();
    }

    /**
     * Runs the call on the bridge looper and blocks the test thread until it ends, so anything the
     * call posts back to the main thread can be awaited afterwards.
     */
    private void page(PageCall call) throws Exception {
        // JUnit makes a fresh instance for each test method, so the thread is started at most once
        // per test and reused by its later calls.
        if (bridge == null) {
            bridge = new HandlerThread("JavaBridge");
            bridge.start();
        }
        // One-element array because the lambda can only capture effectively final locals; it
        // carries the exception out of the bridge thread.
        final Exception[] failed = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(bridge.getLooper()).post(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failed[0] = e;
            }
            // Counted down after the catch so a failing call still releases the latch; an Error is
            // not caught, so the wait below times out instead.
            done.countDown();
        });
        // False after 10 seconds, which fails the test rather than hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Through Method.invoke the page method's own exception arrives wrapped in an
        // InvocationTargetException.
        if (failed[0] != null) throw failed[0];
    }

    /** Plays a tap on the item of the loaded page with that title: its androidface call on the bridge thread. */
    private void tap(Activity screen, String item) throws Exception {
        ShadowWebView web = web(screen);
        String html;
        // The shadow web view renders nothing, so the HTML is fetched again from the last loaded
        // URL and read as UTF-8.
        try (Reader in = new InputStreamReader(new URL(web.getLastLoadedUrl()).openStream(), StandardCharsets.UTF_8)) {
            html = IOUtils.readAll(in);
        }
        Matcher m = CALL.matcher(html);
        // Moves through the matches in page order until one has exactly the item's text; when none
        // is left, find() is false and the assertion prints the whole page.
        do {
            assertTrue(item + " is not on " + html, m.find());
        } while (!m.group(4).equals(item));
        Object face = web.getJavascriptInterface("androidface");
        // getMethods includes inherited public methods; the first with the matched name that
        // carries @JavascriptInterface is used, whatever its parameters.
        for (Method method : face.getClass().getMethods()) {
            if (method.getName().equals(m.group(1)) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Passes the quoted text alone, or the text with the number parsed as an int,
                // mirroring the one- and two-argument call shapes the pattern accepts.
                Object[] args = m.group(3) == null ? new Object[]{m.group(2)} : new Object[]{m.group(2), Integer.parseInt(m.group(3))};
                page(() -> method.invoke(face, args));
                return;
            }
        }
        // Reached when no public annotated method has the called name.
        throw new AssertionError("no androidface." + m.group(1));
    }

    /**
     * setup() takes the screen through create, start, resume and visible, so its page has been
     * loaded when this returns.
     */
    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        loggedIn();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Must equal the deviceId that pageUrl puts in the expected address.
        shadowOf(phone).setDeviceId("860000000000001");
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static ShadowWebView web(Activity screen) {
        // The screen's X5WebView is read from its private field; its inner view is cast to the
        // platform WebView so Robolectric's shadow applies.
        X5WebView view = ReflectionHelpers.getField(screen, "mWebView");
        return shadowOf((android.webkit.WebView) view.getView());
    }

    private static String pageUrl(String page) {
        // Builds the address a screen is expected to load; the token is whatever access_token the
        // config holds, or empty when none is stored.
        return server.getAddress() + page + "?os=ANDROID&userId=stu-1001&token=" + config().getString("access_token", "")
                + "&loginName=student01&deviceId=860000000000001";
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title_name)).getText().toString();
    }

    /** Waits for the next started screen (or a toast) after a page call. */
    private static Intent started(Activity screen) throws Exception {
        // Ends on a toast too, so a call that fails with a message reports that text below instead
        // of waiting out the poll.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), next != null);
        return next;
    }

    private static String toast() throws Exception {
        // Any toast ends the wait, so callers reset ShadowToast first or an earlier toast would be
        // returned.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void messageIconOpensTheSchoolsMessagePage() throws Exception {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.ic_right).performClick();
        // The click starts the message screen at once, so no waiting is needed here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        assertEquals(pageUrl("/studentmessagelist"), web(messages).getLastLoadedUrl());
        assertEquals("消息中心", title(messages));
        // The message page has no history, so the left icon finishes the screen.
        messages.findViewById(R.id.ic_left).performClick();
        assertTrue(messages.isFinishing());
    }

    @Test
    public void listScreensLoadTheirPagesAndGoBack() throws Exception {
        // Each row holds the screen class, its page path, its title, and whether back steps back
        // in the web history (true) or finishes the screen (false).
        Object[][] screens = {
                {ClassRecordActivity.class, "/studentlessonnotelist", "课中记录", true},
                {ResourceShareActivity.class, "/studentresourcelist", "资源共享", false},
                {ResourceRecommendent.class, "/studentbatalist", "资源推荐", true},
                {WorkRecordActivity.class, "/studentassignmentlist", "作业记录", false},
                {MyWrongActivity.class, "/wrongquestionlist", "我的错题", false}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<Activity>) s[0]);
            ShadowWebView web = web(screen);
            assertEquals(pageUrl((String) s[1]), web.getLastLoadedUrl());
            assertEquals(s[2], title(screen));
            // The screen itself is registered as androidface, which is why tap and the error test
            // can call page methods on it.
            assertEquals(screen, web.getJavascriptInterface("androidface"));
            // JavaScript must be on for the page's onclick handlers to reach the bridge at all.
            assertTrue(((X5WebView) ReflectionHelpers.getField(screen, "mWebView")).getSettings().getJavaScriptEnabled());
            web.setCanGoBack(true); // the page has gone on to a detail page
            screen.findViewById(R.id.ic_left).performClick();
            // A true row must keep the screen open and go back exactly once; a false row finishes
            // even though the web view could go back.
            assertEquals(s[0].toString(), s[3], !screen.isFinishing());
            assertEquals(s[3], web.getGoBackInvocations() == 1);
        }
    }

    /**
     * Two page starts before one finish, as a redirect produces, must not leave a loading dialog
     * showing.
     */
    @Test
    public void aRedirectBeforeThePageFinishesLeavesNoLoadingDialog() throws Exception {
        ResourceShareActivity share = open(ResourceShareActivity.class);
        android.webkit.WebView view = (android.webkit.WebView) ((X5WebView) ReflectionHelpers.getField(share, "mWebView")).getView();
        String url = pageUrl("/studentresourcelist");
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void studentAnalysisShowsTheFourPages() throws Exception {
        StudentsAnalysisActivity analysis = open(StudentsAnalysisActivity.class);
        assertEquals("学情分析", title(analysis));
        // The job page is the default one, so only the other three tabs are clicked.
        assertEquals(pageUrl(Urls.URL_ANALYSIS_JOB), web(analysis).getLastLoadedUrl());
        int[] tabs = {R.id.tab_compare, R.id.tab_resourse, R.id.tab_interaction};
        String[] pages = {Urls.URL_ANALYSIS_COMPARE, Urls.URL_ANALYSIS_RESOURSE, Urls.URL_ANALYSIS_INTERACTION};
        for (int i = 0; i < tabs.length; i++) {
            analysis.findViewById(tabs[i]).performClick();
            assertEquals(pageUrl(pages[i]), web(analysis).getLastLoadedUrl());
        }
        // With history, back goes back one page instead of closing the analysis screen.
        web(analysis).setCanGoBack(true);
        analysis.findViewById(R.id.ic_left).performClick();
        assertEquals(1, web(analysis).getGoBackInvocations());
        assertFalse(analysis.isFinishing());
    }

    @Test
    public void aResourceIsDownloadedOnceAndOpenedBySystem() throws Exception {
        File local = new File(Urls.FILE_PATH + "doc-lesson/第一章课件.txt");
        // Removed first so the first tap has to download the file from the server.
        local.delete();
        ResourceShareActivity share = open(ResourceShareActivity.class);
        tap(share, "第一章课件");
        Intent view = started(share);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(local.getAbsolutePath(), view.getData().getPath());
        assertArrayEquals(server.getFileBytes("doc-lesson"), Files.readAllBytes(local.toPath()));

        // Overwriting the copy makes a second download visible, since the check at the end would
        // then see the server's bytes again.
        Files.write(local.toPath(), "本地副本".getBytes(StandardCharsets.UTF_8)); // a second open must not fetch it again
        tap(share, "第一章课件");
        // Both calls are queued on the bridge thread before either result is read, and two intents
        // are expected in order.
        tap(share, "第一章课件"); // again before the first answer: each answer closes its own dialog
        assertEquals(local.getAbsolutePath(), started(share).getData().getPath());
        assertEquals(local.getAbsolutePath(), started(share).getData().getPath());
        // Every progress dialog opened by the two calls must end up closed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("本地副本", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        ResourceRecommendent recommend = open(ResourceRecommendent.class);
        tap(recommend, "拓展练习");
        // The recommended resource is stored under its own ID's folder, beside the shared one.
        assertEquals(Urls.FILE_PATH + "doc-exercise/拓展练习.txt", started(recommend).getData().getPath());
    }

    @Test
    public void classRecordShowsTheVoteAndOpensTheExplanation() throws Exception {
        ClassRecordActivity records = open(ClassRecordActivity.class);
        tap(records, "你最喜欢哪一门课？");
        // Waits for the vote dialog itself, the latest showing dialog that has a recycler, not a
        // progress dialog shown before it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.recycler) != null);
        Dialog vote = ShadowDialog.getLatestDialog();
        assertEquals("【投票题（单选）】你最喜欢哪一门课？", ((TextView) vote.findViewById(R.id.item)).getText().toString());
        ListView options = (ListView) vote.findViewById(R.id.recycler);
        StringBuilder checked = new StringBuilder();
        // The adapter's option list is read by reflection; joining the keys of checked options
        // gives "B" only when B alone is checked.
        List<OptionModel> shown = ReflectionHelpers.getField(options.getAdapter(), "optionModels");
        for (OptionModel option : shown) {
            if (option.isCheck) checked.append(option.optionKey);
        }
        assertEquals("B", checked.toString());
        // Confirming closes the dialog straight away.
        vote.findViewById(R.id.btn_yes).performClick();
        assertFalse(vote.isShowing());

        tap(records, "课堂习题");
        Intent next = started(records);
        assertEquals(TeacherStuWorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ia-practice-1", next.getStringExtra("actionId"));
        SelectItemModel item = next.getParcelableExtra("SelectItemModel");
        assertEquals("<p>数轴上表示 -2 的点在原点的哪一侧？</p>", item.questionText);
        assertFalse(Robolectric.buildActivity(TeacherStuWorkActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void aTaskOpensItsAnswerScreenAndTheListRefreshesOnReturn() throws Exception {
        loggedIn();
        // Built through a controller, not open, so the lifecycle can be driven again below.
        ActivityController<WorkRecordActivity> controller = Robolectric.buildActivity(WorkRecordActivity.class).setup();
        WorkRecordActivity work = controller.get();
        tap(work, "第一章 有理数 练习（查看批改）");
        Intent next = started(work);
        assertEquals(Work2Activity.class.getName(), next.getComponent().getClassName());
        ArrayList<QuestionModel> questions = next.getParcelableArrayListExtra("paperQuestions");
        ArrayList<AnswerListModel> answers = next.getParcelableArrayListExtra("answerResultList");
        assertEquals("q-102", questions.get(1).questionId);
        assertEquals("q-102", answers.get(1).questionId);
        // Type 2 is the value these list calls pass for opening a task from its record; the
        // wrong-question test expects it too.
        assertEquals(2, next.getIntExtra("type", 0));
        assertEquals("task-01", next.getStringExtra("actionId"));
        assertEquals("task-01", next.getStringExtra("businessGroupId"));
        assertEquals("paper-01", next.getStringExtra("paperId"));
        assertFalse(Robolectric.buildActivity(Work2Activity.class, next).setup().get().isFinishing());
        // Leaving and returning to the screen must reload the list by running the page's query
        // function in the web view.
        controller.pause().stop().restart().start().resume();
        assertEquals("javascript:assignmentdom.list.query()", web(work).getLastLoadedUrl());
    }

    @Test
    public void wrongAndRecommendedQuestionsOpenTheirAnswerScreens() throws Exception {
        MyWrongActivity wrong = open(MyWrongActivity.class);
        tap(wrong, "-3 的相反数是？");
        Intent next = started(wrong);
        assertEquals(WrongActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("q-101", ((QuestionModel) next.getParcelableExtra("paperQuestions")).questionId);
        assertEquals("img-stu-note-1", ((AnswerListModel) next.getParcelableExtra("answerResultList")).canvasId);
        assertEquals(2, next.getIntExtra("type", 0));
        assertEquals("wq-01", next.getStringExtra("actionId"));
        assertEquals(1, next.getIntExtra("flag", 0));
        assertFalse(Robolectric.buildActivity(WrongActivity.class, next).setup().get().isFinishing());

        // The controller build below skips open, so the login is set up again here.
        loggedIn();
        ActivityController<ResourceRecommendent> controller = Robolectric.buildActivity(ResourceRecommendent.class).setup();
        ResourceRecommendent recommend = controller.get();
        tap(recommend, "推荐题：绝对值");
        next = started(recommend);
        assertEquals(RecommendentWorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("q-301", ((QuestionModel) next.getParcelableExtra("paperQuestions")).questionId);
        assertEquals("q-301", ((AnswerListModel) next.getParcelableExtra("answerResultList")).questionId);
        assertEquals("rec-q-01", next.getStringExtra("actionId"));
        assertEquals(1, next.getIntExtra("flag", 0));
        assertFalse(Robolectric.buildActivity(RecommendentWorkActivity.class, next).setup().get().isFinishing());
        // On return the recommendation screen re-runs the question query with the same number the
        // tap passed.
        controller.pause().stop().restart().start().resume();
        assertEquals("javascript:recommenddom.detail.queryQuestion(1)", web(recommend).getLastLoadedUrl());
    }

    @Test
    public void pageCallsShowTheirProgressOnTheMainThread() throws Exception {
        // Each row is a screen and an item whose page call shows a progress dialog before starting
        // a screen.
        Object[][] calls = {{MyWrongActivity.class, "-3 的相反数是？"}, {ResourceRecommendent.class, "推荐题：绝对值"},
                {ResourceRecommendent.class, "拓展练习"}, {WorkRecordActivity.class, "第一章 有理数 练习（查看批改）"},
                {ResourceShareActivity.class, "第一章课件"}};
        for (Object[] c : calls) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<Activity>) c[0]);
            // Kept so the wait below recognises the dialog created by this tap.
            Dialog before = ShadowDialog.getLatestDialog();
            tap(screen, (String) c[1]);
            waitFor(() -> ShadowDialog.getLatestDialog() != before);
            // The call arrives on the bridge thread, yet its dialog's handler must use the main
            // looper, meaning the dialog was made on the main thread.
            assertEquals(Looper.getMainLooper(), ReflectionHelpers.<Handler>getField(ShadowDialog.getLatestDialog(), "mHandler").getLooper());
            // Consumes the started intent so the call has ended before the next screen is opened.
            started(screen);
        }
    }

    @Test
    public void serverErrorsAndATaskWithoutQuestionsAreShown() throws Exception {
        ResourceShareActivity share = open(ResourceShareActivity.class);
        // Page methods are called directly with IDs the server does not know, each of which must
        // end in its own toast.
        page(() -> share.viewResource("no-such-file"));
        assertEquals("文件不存在", toast());
        // Reset between calls so each toast() wait sees only the next message.
        ShadowToast.reset();
        ClassRecordActivity records = open(ClassRecordActivity.class);
        page(() -> records.viewInteraction("no-such-interaction", 7));
        assertEquals("互动不存在", toast());
        ShadowToast.reset();
        MyWrongActivity wrong = open(MyWrongActivity.class);
        page(() -> wrong.viewWrongQuestion("no-such-question", 1));
        assertEquals("错题不存在", toast());
        ShadowToast.reset();
        ResourceRecommendent recommend = open(ResourceRecommendent.class);
        page(() -> recommend.viewRecommendQuestion("no-such-question", 1));
        assertEquals("推荐题不存在", toast());
        ShadowToast.reset();
        WorkRecordActivity work = open(WorkRecordActivity.class);
        page(() -> work.viewTask("no-such-task", 1));
        assertEquals("作业不存在", toast());

        // A task with no questions, added to the server store so its list shows it with an answer
        // link.
        JSONObject empty = new JSONObject();
        empty.put("id", "task-empty");
        empty.put("title", "空作业");
        empty.put("paperId", "paper-empty");
        empty.put("questions", new JSONArray());
        empty.put("marks", new JSONObject());
        empty.put("answers", new JSONObject());
        // The store is changed under the server's lock, the same object later used for removing
        // the task.
        synchronized (server) {
            server.getStore().getJSONArray("tasks").add(empty);
        }
        try {
            ShadowToast.reset();
            // The page lists the task's title with the label of its answer link, which is what the
            // anchor text holds.
            tap(work, "空作业（作答）");
            assertEquals("该作业暂时还没设置题", toast());
            // With no questions only the toast appears and no answer screen is started.
            assertEquals(null, shadowOf(work).getNextStartedActivity());
        } finally {
            // Removed in finally so later tests see the store without the empty task.
            synchronized (server) {
                server.getStore().getJSONArray("tasks").remove(empty);
            }
        }
    }
}
