/*
 * Drives the answer screens end to end under Robolectric against a local server and a shadowed
 * WebView that acts as the canvas page. Each test opens a screen through open(), which marshals
 * the extras through a Parcel, finishes the page load and waits for the screen's baseline save. It
 * then taps options, question numbers, pictures and buttons, and checks toasts, dialogs and the
 * server's JSON store. CanvasPage records every script sent to the page, and answers save requests
 * with whatever image a test put in canvas, on a separate JavaBridge thread. The helpers at the
 * end drive the main looper with real sleeps, because uploads and bridge calls run on other
 * threads.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brabefen.interactiveclassroom_android.activity.AnalysisActivity;
import com.brabefen.interactiveclassroom_android.activity.RecommendentWorkActivity;
import com.brabefen.interactiveclassroom_android.activity.TeacherStuWorkActivity;
import com.brabefen.interactiveclassroom_android.activity.Work2Activity;
import com.brabefen.interactiveclassroom_android.activity.WrongActivity;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.AnswerListModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.model.WorkModel;
import com.brabefen.interactiveclassroom_android.model.WrongJobModel;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePagerActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.RequestCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import cn.finalteam.rxgalleryfinal.PickRelayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The answer screens on the canvas page, against the stand-in. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnswerScreensTest.CanvasPage.class)
public class AnswerScreensTest extends AppTestSupport {
    /**
     * Base64 text of 40x30 single-colour PNGs. BLANK is an empty canvas, DRAWN and REDRAWN are
     * what a test makes the next save return, and PHOTO is a picked picture. Their colours differ,
     * so comparing Base64 strings shows which image reached the server.
     */
    static final String BLANK = png(0xffffff), DRAWN = png(0x1e50c8), REDRAWN = png(0xc0392b), PHOTO = png(0x7f8c8d);

    /**
     * Plays src/main/assets/canvasdemo/demo.html: buildcanvas draws the note it is given, each
     * script's result comes back, and canvasdom.androidsave() answers through
     * androidface.gethtmlcancas with the canvas as a PNG data URL, on the web view's JavaBridge thread.
     */
    @Implements(WebView.class)
    public static class CanvasPage extends ShadowWebView {
        /**
         * Captures the Base64 part of a back-quoted PNG data URL that is the last argument of a
         * buildcanvas call ending the script. DOTALL lets the earlier arguments span several
         * lines.
         */
        static final Pattern NOTE = Pattern.compile("buildcanvas\\(.*,`data:image/png;base64,([^`]*)`\\)$", Pattern.DOTALL);
        /**
         * Every script evaluated on this page, in order. ran() and number() search this list.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Script callbacks are posted here, so they run only when a test advances the main looper,
         * as settle() and until() do.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Shared by every page and started on the first save. stopBridge() quits it and sets it to
         * null after each test, so the next test starts a new thread.
         */
        static HandlerThread bridge;
        /**
         * The image the next save returns. Tests assign it directly to simulate drawing on the
         * canvas.
         */
        String canvas = BLANK;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            Matcher note = NOTE.matcher(script);
            // An empty note in the data URL means the canvas was built blank, so the next save
            // returns BLANK rather than an empty image.
            if (note.find()) canvas = note.group(1).isEmpty() ? BLANK : note.group(1);
            // Each script's result is the string null, delivered later on the main looper rather
            // than during this call.
            if (callback != null) main.post(() -> callback.onReceiveValue("null"));
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only the save call gets an answer. Other URLs are just recorded by ShadowWebView.
            if (url.equals("javascript:canvasdom.androidsave()")) {
                // The image is taken now, so setting canvas after this call does not change this
                // answer.
                String shot = "data:image/png;base64," + canvas;
                if (bridge == null) {
                    bridge = new HandlerThread("JavaBridge");
                    bridge.start();
                }
                // Invokes gethtmlcancas(String, int, String) by reflection on the object
                // registered as androidface, from the bridge thread rather than the main thread.
                // The screen's reaction to the answer therefore starts off the main thread.
                new Handler(bridge.getLooper()).post(() -> ReflectionHelpers.callInstanceMethod(getJavascriptInterface("androidface"), "gethtmlcancas",
                        ClassParameter.from(String.class, shot),
                        ClassParameter.from(int.class, 600), ClassParameter.from(String.class, "")));
            }
        }

        boolean ran(String part) {
            // Looks through every script evaluated so far on this page, not only the latest one.
            return String.join("\n", scripts).contains(part);
        }
    }

    @Before
    public void login() throws Exception {
        loggedIn();
    }

    @After
    public void stopBridge() {
        // Quitting safely lets any gethtmlcancas call already posted finish before the thread
        // ends.
        if (CanvasPage.bridge != null) CanvasPage.bridge.quitSafely();
        CanvasPage.bridge = null;
    }

    @Test
    public void homeworkIsAnsweredQuestionByQuestionSubmittedReadBackAndRedone() throws Exception {
        // With the stored answers cleared, the first open is a fresh attempt, and this test's
        // submission becomes the state the redo reads.
        answersOf("task-02").clear();
        Work2Activity work = open(Work2Activity.class, homework("task-02", 1));
        option(work, 0);
        option(work, 2);
        // Options were changed, so leaving asks for confirmation. btn_no keeps the screen open.
        work.onBackPressed();
        until(() -> "您已有修改未提交，确认退出？".equals(dialogText()));
        press(R.id.btn_no);
        number(work, 1);
        // From here on, a save of this page returns DRAWN as the note of question 2.
        page(work).canvas = DRAWN;
        pick(work, PHOTO);
        number(work, 0);
        // The choices made on question 1 survive a round trip through question 2.
        assertEquals("A,C", checked(work));
        number(work, 1);
        // Two children: the tile at index 0 that pick() taps, and the picked photo.
        assertEquals(2, ((ViewGroup) field(work, "student_pictures")).getChildCount());
        tap(work, "btn_submit");
        toast("作业提交成功");
        assertTrue(work.isFinishing());
        // The answers are stored per student in question order, so index 1 belongs to question 2.
        // Its canvasId and first file id point at the uploaded note and photo.
        JSONObject note = answersOf("task-02").getJSONArray("stu-1001").getJSONObject(1);
        String photoId = note.getJSONArray("answerFileList").getJSONObject(0).getString("fileId");
        assertEquals("A,C", answersOf("task-02").getJSONArray("stu-1001").getJSONObject(0).getString("examineeAnswer"));
        assertEquals(DRAWN, b64(server.getFileBytes(note.getString("canvasId"))));
        assertEquals(PHOTO, b64(server.getFileBytes(photoId)));

        // Opened again with type 3, the screen loads the answers just submitted.
        Work2Activity redo = open(Work2Activity.class, homework("task-02", 3));
        assertEquals("A,C", checked(redo));
        // Tapping the already checked A clears it and leaves C.
        option(redo, 0);
        number(redo, 1);
        // The stored note is sent back into the canvas script.
        assertTrue(page(redo).ran(DRAWN));
        assertEquals(photoId, picture(redo, "stuImageItems", 1).id);
        tap(redo, "btn_submit");
        until(redo::isFinishing);
        JSONArray again = answersOf("task-02").getJSONArray("stu-1001");
        assertEquals("C", again.getJSONObject(0).getString("examineeAnswer"));
        // The note was not redrawn, so the same canvasId is submitted again instead of a new
        // upload.
        assertEquals(note.getString("canvasId"), again.getJSONObject(1).getString("canvasId"));
        assertEquals(photoId, again.getJSONObject(1).getJSONArray("answerFileList").getJSONObject(0).getString("fileId"));
    }

    @Test
    public void homeworkMarkingIsShownAndAnUntouchedScreenCloses() throws Exception {
        Work2Activity work = open(Work2Activity.class, homework("task-01", 2));
        // With type 2 each question shows its marking. Question 1 was answered A against B and
        // scored 0 of 5.
        assertEquals(R.drawable.icon_wrong, flag(work));
        assertEquals("正确答案：B", text(work, "tv_result"));
        assertEquals("作答：A", text(work, "tv_stu_answer"));
        assertEquals("得分0.0分  本题5.0分", text(work, "tv_score"));
        number(work, 1);
        assertEquals(R.drawable.icon_half_right, flag(work));
        assertEquals("答案见解析", text(work, "tv_result"));
        assertEquals("得分8.0分  本题10.0分", text(work, "tv_score"));
        // Question 2's canvas gets a starting height of 400, the checking image's URL as
        // anotherpicurl, and the student's stored note as Base64 data.
        assertTrue(page(work).ran("canvasInitialHeight=400"));
        assertTrue(page(work).ran("anotherpicurl=`https://platform.example/gateway/filesystem/api/data/original/img-check-1`"));
        assertTrue(page(work).ran(b64(server.getFileBytes("img-stu-note-1"))));
        assertTrue(picture(work, "teaImageItems", 0).path.endsWith("/img-score-1"));
        assertEquals("img-stu-photo-1", picture(work, "stuImageItems", 1).id);
        // Nothing changed, so leaving closes the screen without asking.
        work.onBackPressed();
        until(work::isFinishing);
    }

    @Test
    public void classRecordExplanationShowsTheTeachersWorkAndSavesTheChangedAnswer() throws Exception {
        TeacherStuWorkActivity answer = open(TeacherStuWorkActivity.class, explanation("ia-practice-1"));
        assertTrue(page(answer).ran("anotherpicurl=`https://edu-platform.example/gateway/filesystem/api/data/original/img-tea-note`"));
        assertTrue(page(answer).ran(b64(server.getFileBytes("img-stu-note-1"))));
        assertEquals("正确答案：A", text(answer, "tv_result"));
        assertEquals("作答：B", text(answer, "tv_stu_answer"));
        assertTrue(picture(answer, "teaImageItems", 0).path.endsWith("/img-tea-explain"));
        // A new drawing and one more photo make the explanation answer differ from its baseline,
        // so confirming uploads both.
        page(answer).canvas = DRAWN;
        pick(answer, PHOTO);
        tap(answer, "btnSelectConfirm");
        toast("提交成功");
        assertTrue(answer.isFinishing());
        // Server threads change the store, so it is read under the same lock.
        synchronized (server) {
            JSONObject record = item("records", "interactionId", "ia-practice-1");
            JSONArray files = record.getJSONArray("fileList");
            assertEquals(DRAWN, b64(server.getFileBytes(record.getString("contentId"))));
            // The photo already stored stays first in fileList, and the new upload follows it.
            assertEquals("img-stu-photo-1", files.getJSONObject(0).getString("fileId"));
            assertEquals(PHOTO, b64(server.getFileBytes(files.getJSONObject(1).getString("fileId"))));
        }
        TeacherStuWorkActivity again = open(TeacherStuWorkActivity.class, explanation("ia-practice-1"));
        assertTrue(page(again).ran(DRAWN));
        // The reopened screen reads back the added photo among three picture entries.
        assertEquals(3, ((List<?>) field(again, "stuImageItems")).size());
    }

    @Test
    public void wrongQuestionShowsTheMarkingAndSavesTheRedoneAnswer() throws Exception {
        WrongActivity wrong = open(WrongActivity.class, wrongQuestion());
        assertEquals(R.drawable.icon_wrong, flag(wrong));
        assertEquals("正确答案：B", text(wrong, "tv_result"));
        assertEquals("作答：A", text(wrong, "tv_stu_answer"));
        assertTrue(page(wrong).ran("anotherpicurl=`https://files.school-gateway.example/gateway/filesystem/api/data/original/img-check-1`"));
        assertTrue(picture(wrong, "teaImageItems", 0).path.endsWith("/img-score-1"));
        // Deletes the stored photo at index 1 and confirms the deletion in the dialog.
        tap(child(wrong, "student_pictures", 1).findViewById(R.id.delete));
        press(R.id.btn_yes);
        page(wrong).canvas = DRAWN;
        String large = b64(png(1000, 900, -1)); // a 2.5 MB camera photo goes up in three chunks
        pick(wrong, large);
        tap(wrong, "btn_save");
        toast("错题保存成功");
        assertTrue(wrong.isFinishing());
        JSONObject saved = item("wrongQuestions", "id", "wq-01").getJSONObject("answerResult");
        String photoId = saved.getJSONArray("answerFileList").getJSONObject(0).getString("fileId");
        // Only the new photo is left, so the deletion reached the server.
        assertEquals(1, saved.getJSONArray("answerFileList").size());
        assertEquals(DRAWN, b64(server.getFileBytes(saved.getString("canvasId"))));
        assertEquals(large, b64(server.getFileBytes(photoId)));
        // Polls until the state values of the photo's and the note's file records add up to 2.
        // They can still change after the toast has shown.
        until(() -> item("files", "id", photoId).getIntValue("state") + item("files", "id", saved.getString("canvasId")).getIntValue("state") == 2);
        WrongActivity again = open(WrongActivity.class, wrongQuestion());
        assertTrue(page(again).ran(DRAWN));
        assertEquals(2, ((List<?>) field(again, "stuImageItems")).size());
    }

    @Test
    public void recommendedQuestionIsAnsweredAndItsResultShown() throws Exception {
        // Flag 1 opens the recommended question for answering, and flag 2 below shows its result.
        RecommendentWorkActivity answer = open(RecommendentWorkActivity.class, recommended(1));
        option(answer, 2);
        tap(answer, "btn_submit");
        toast("提交成功");
        assertTrue(answer.isFinishing());
        synchronized (server) {
            assertEquals("C", item("recommends", "id", "rec-q-01").getJSONObject("answers").getJSONObject("stu-1001").getString("examineeAnswer"));
        }
        RecommendentWorkActivity result = open(RecommendentWorkActivity.class, recommended(2));
        assertEquals(R.drawable.icon_right, flag(result));
        // A right answer shows no correct-answer line.
        assertEquals("", text(result, "tv_result"));
        assertEquals("作答：C", text(result, "tv_stu_answer"));
    }

    @Test
    public void analysisShowsItsHtmlImagesAndPicturesAndOpensThePager() throws Exception {
        TeacherStuWorkActivity answer = open(TeacherStuWorkActivity.class, explanation("ia-practice-1"));
        tap(answer, "btn_look");
        // The Intent that btn_look started is used directly to build the analysis screen.
        AnalysisActivity analysis = Robolectric.buildActivity(AnalysisActivity.class, shadowOf(answer).getNextStartedActivity()).setup().get();
        TextView msg = field(analysis, "tv_msg");
        assertTrue(msg.getText().toString().startsWith("负数在原点左侧。"));
        Spanned text = (Spanned) msg.getText();
        ImageSpan image = text.getSpans(0, text.length(), ImageSpan.class)[0];
        until(() -> image.getDrawable().getBounds().width() > 0); // the <img> came from the stand-in
        // Reverses LinkMovementMethodExt's mapping: the x of the image's start in the layout plus
        // the left padding, plus 1 so the touch lands inside the image rather than on its edge.
        // With no scroll, the method subtracts the padding again and finds the image's offset.
        int x = (int) msg.getLayout().getPrimaryHorizontal(text.getSpanStart(image)) + msg.getTotalPaddingLeft() + 1;
        // The same for y: the top of the image's line plus the top padding, plus 1.
        int y = msg.getLayout().getLineTop(msg.getLayout().getLineForOffset(text.getSpanStart(image))) + msg.getTotalPaddingTop() + 1;
        // A down and then an up, because the image is caught only on ACTION_UP. The down goes to
        // LinkMovementMethod.
        msg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        msg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The message 200 reaches the screen's handler only when the main looper runs.
        settle();
        Intent pager = shadowOf(analysis).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        ArrayList<ImageItem> pics = pager.getExtras().getParcelableArrayList("picList");
        assertEquals(server.getAddress() + "/filesystem/api/data/original/img-analysis", pics.get(0).path);

        // The picture strip under the text opens the same pager with the same first picture.
        tap(child(analysis, "analypictures", 0).findViewById(R.id.image));
        pager = shadowOf(analysis).getNextStartedActivity();
        assertTrue(((ImageItem) pager.getExtras().getParcelableArrayList("picList").get(0)).path.endsWith("/img-analysis"));
        ImagePagerActivity shown = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        assertEquals("1/1", text(shown.findViewById(R.id.tv_indicator), null));
    }

    @Test
    public void unfinishedAnswersAreNamedBeforeSubmitting() throws Exception {
        answersOf("task-02").clear();
        Work2Activity work = open(Work2Activity.class, homework("task-02", 1));
        tap(work, "btn_submit");
        // Submitting with nothing answered lists every unanswered question number, here questions
        // 1 and 2.
        until(() -> "您还有第1,2题未完成，是否提交？".equals(dialogText()));
        press(R.id.btn_no);
        RecommendentWorkActivity answer = open(RecommendentWorkActivity.class, recommended(1));
        tap(answer, "btn_submit");
        until(() -> "本题未完成，是否提交？".equals(dialogText()));
        press(R.id.btn_no);
        assertFalse(work.isFinishing() || answer.isFinishing());
        // Declining stores nothing on the server.
        assertTrue(answersOf("task-02").isEmpty());
    }

    @Test
    public void unchangedNotesAreNotSavedAgain() throws Exception {
        TeacherStuWorkActivity answer = open(TeacherStuWorkActivity.class, explanation("ia-practice-1"));
        tap(answer, "btnSelectConfirm");
        toast("当前笔记无修改，无需保存");
        // Both screens show the same text, so the last toast is cleared to make the second wait
        // need a new one.
        ShadowToast.reset();
        WrongActivity wrong = open(WrongActivity.class, wrongQuestion());
        tap(wrong, "btn_save");
        toast("当前笔记无修改，无需保存");
        assertFalse(answer.isFinishing() || wrong.isFinishing());
    }

    @Test
    public void storedFilesThatAreNoPicturesAreKeptWhenAPictureIsAdded() throws Exception {
        // The saves change these store objects in place, so clones taken first are put back in
        // finally for later tests.
        JSONObject wq = item("wrongQuestions", "id", "wq-01"), rec = item("recommends", "id", "rec-q-01");
        Object wrongBefore = wq.getJSONObject("answerResult").clone(), recBefore = rec.getJSONObject("answers").clone();
        try {
            WrongActivity wrong = open(WrongActivity.class, withGuideFile(wrongQuestion()));
            pick(wrong, PHOTO);
            tap(wrong, "btn_save");
            toast("错题保存成功");
            RecommendentWorkActivity answer = open(RecommendentWorkActivity.class, withGuideFile(recommended(2)));
            pick(answer, PHOTO);
            tap(answer, "btn_save");
            toast("提交成功");
            synchronized (server) {
                JSONArray files = wq.getJSONObject("answerResult").getJSONArray("answerFileList");
                // The guide file (fileType 3) is kept among the answer files when a picture is
                // added, not dropped.
                assertEquals(3, files.size());
                assertEquals("guide-1", files.getJSONObject(1).getString("fileId"));
                files = rec.getJSONObject("answers").getJSONObject("stu-1001").getJSONArray("answerFileList");
                assertEquals(2, files.size());
                assertEquals("guide-1", files.getJSONObject(0).getString("fileId"));
            }
        } finally {
            synchronized (server) {
                wq.put("answerResult", wrongBefore);
                rec.put("answers", recBefore);
            }
        }
    }

    @Test
    public void theUnsavedChangesQuestionIsAskedOnTheMainThread() throws Exception {
        // All three are opened first, and each has its own page shadow and baseline.
        Activity[] screens = {open(WrongActivity.class, wrongQuestion()), open(RecommendentWorkActivity.class, recommended(1)),
                open(Work2Activity.class, homework("task-01", 3))};
        for (Activity screen : screens) {
            // Remembered so the wait below needs a newer dialog, not one left from an earlier
            // screen.
            Dialog before = ShadowDialog.getLatestDialog();
            // A save result that differs from the baseline makes the screen count as changed.
            page(screen).canvas = REDRAWN;
            screen.onBackPressed();
            until(() -> ShadowDialog.getLatestDialog() != before);
            assertTrue(dialogText().startsWith("您已有修改"));
            // The answer that led to this dialog arrived on the JavaBridge thread, yet the dialog
            // must belong to the main looper.
            onMain(ShadowDialog.getLatestDialog());
            press(R.id.btn_no);
        }
    }

    @Test
    public void aFirstAnswerToAnExplanationIsSavedFromTheMainThread() throws Exception {
        TeacherStuWorkActivity answer = open(TeacherStuWorkActivity.class, explanation("ia-subjective-1"));
        page(answer).canvas = DRAWN;
        tap(answer, "btnSelectConfirm");
        toast("提交成功");
        // The save answer came from the bridge thread, so this checks that the dialog shown
        // afterwards was still built on the main looper.
        onMain(ShadowDialog.getLatestDialog());
        assertTrue(answer.isFinishing());
        synchronized (server) {
            assertEquals(DRAWN, b64(server.getFileBytes(item("records", "interactionId", "ia-subjective-1").getString("contentId"))));
        }
    }

    @Test
    public void aServerErrorCodeKeepsTheAnswerOnScreenWithTheServersMessage() throws Exception {
        Work2Activity work = open(Work2Activity.class, homework("task-01", 3));
        WrongActivity wrong = open(WrongActivity.class, wrongQuestion());
        RecommendentWorkActivity answer = open(RecommendentWorkActivity.class, recommended(1));
        JSONObject store = server.getStore();
        Object tasks, wrongs, question;
        synchronized (server) { // the teacher withdraws them meanwhile
            // put returns the previous value, which is kept to restore in finally.
            tasks = store.put("tasks", new JSONArray());
            wrongs = store.put("wrongQuestions", new JSONArray());
            question = item("recommends", "id", "rec-q-01").remove("paperQuestion");
        }
        try {
            tap(work, "btn_submit");
            // Each screen shows the server's message and stays open.
            toast("作业不存在");
            page(wrong).canvas = REDRAWN;
            tap(wrong, "btn_save");
            toast("错题不存在");
            option(answer, 1);
            tap(answer, "btn_submit");
            toast("推荐题不存在");
            assertFalse(work.isFinishing() || wrong.isFinishing() || answer.isFinishing());
        } finally {
            synchronized (server) {
                store.put("tasks", tasks);
                store.put("wrongQuestions", wrongs);
                item("recommends", "id", "rec-q-01").put("paperQuestion", question);
            }
        }
    }

    /** The extras WorkRecordActivity.getTaskInfo puts, from the stand-in's task. */
    private static Intent homework(String task, int type) throws Exception {
        // Fetches the task as the server reports it to student stu-1001 and takes that student's
        // answers from its first relation.
        WorkModel w = data("practice/mobile/taskinfos/" + task + "?studentId=stu-1001").toJavaObject(WorkModel.class);
        return new Intent().putParcelableArrayListExtra("paperQuestions", w.paperQuestions)
                .putParcelableArrayListExtra("answerResultList", w.taskStudentRelationList.get(0).answerResultList)
                .putExtra("type", type).putExtra("actionId", w.id).putExtra("businessGroupId", task).putExtra("paperId", w.paperId);
    }

    /** The Bundle ClassRecordActivity.getInterAction puts for an explanation (15, 16, 20). */
    private static Intent explanation(String interaction) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("actionId", interaction);
        // The interaction is fetched from the server and passed as one Parcelable, as the real
        // caller does.
        bundle.putParcelable("SelectItemModel", data("interactive-classroom/mobile/interactions/" + interaction + "?studentId=stu-1001")
                .toJavaObject(SelectItemModel.class));
        return new Intent().putExtras(bundle);
    }

    /** The extras MyWrongActivity.getTaskInfo puts. */
    private static Intent wrongQuestion() throws Exception {
        WrongJobModel w = data("practice/mobile/wrongquestions/1/wq-01").toJavaObject(WrongJobModel.class);
        // A fixed type 2 and flag 1 open the wrong question for redoing.
        return new Intent().putExtra("paperQuestions", w.paperQuestion)
                .putExtra("answerResultList", w.answerResult).putExtra("type", 2).putExtra("actionId", "wq-01").putExtra("flag", 1);
    }

    /** Adds a stored note guide-line file (fileType 3, no picture) to the answer the screen opens with. */
    private static Intent withGuideFile(Intent intent) {
        AnswerListModel answer = intent.getParcelableExtra("answerResultList");
        FileModel guide = new FileModel();
        guide.fileId = "guide-1";
        guide.fileType = 3;
        guide.businessType = 6;
        // The parcelled answer is changed and put back, which replaces the extra under the same
        // key.
        answer.answerFileList.add(guide);
        return intent.putExtra("answerResultList", answer);
    }

    /** The extras ResourceRecommendent.getTaskInfo puts. */
    private static Intent recommended(int flag) throws Exception {
        WrongJobModel w = data("practice/mobile/recommends/questions/rec-q-01").toJavaObject(WrongJobModel.class);
        return new Intent().putExtra("paperQuestions", w.paperQuestion)
                .putExtra("answerResultList", w.answerResult).putExtra("actionId", "rec-q-01").putExtra("flag", flag);
    }

    private static JSONObject data(String path) throws Exception {
        // A plain request outside the app, carrying the access token the logged-in app stored.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + "/gateway/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + config().getString(Constants.ACCESS_TOKEN, ""));
        try (InputStream in = c.getInputStream()) {
            // Returns only the data object of the response envelope.
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        }
    }

    /** Starts the screen (extras through a Parcel); the page loads, builds and takes its baseline. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // Writing and reading the Intent through a Parcel marshals every extra, as a real start
        // would. Parcelable models that fail to round-trip fail here.
        Parcel parcel = Parcel.obtain();
        intent.setClass(RuntimeEnvironment.getApplication(), screen).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        // Without the screen's class loader, the app's Parcelable models could not be read back
        // from the extras.
        sent.setExtrasClassLoader(screen.getClassLoader());
        T activity = Robolectric.buildActivity(screen, sent).setup().get();
        WebView web = web(activity);
        // The page never really loads under Robolectric, so onPageFinished is called by hand with
        // the last loaded URL to start the page setup.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Waits until the screen's save field is set, meaning the baseline has been taken, then
        // lets the delayed work settle.
        until(() -> field(activity, "save") != null);
        settle();
        return activity;
    }

    private static WebView web(Activity activity) {
        // The field holds the X5 view. The platform WebView it returns is the one CanvasPage
        // shadows.
        return (WebView) ((com.tencent.smtt.sdk.WebView) field(activity, "mWebView")).getView();
    }

    private static CanvasPage page(Activity activity) {
        return Shadow.extract(web(activity));
    }

    /** Taps a number of Work2Activity's question strip and waits for that question to be built. */
    private static void number(Work2Activity work, int n) throws Exception {
        // Only scripts added after the tap count, so an earlier build cannot satisfy the wait.
        List<String> scripts = page(work).scripts;
        int before = scripts.size();
        tap(child(work, "list_number", n).findViewById(R.id.tv_no));
        until(() -> String.join("", scripts.subList(before, scripts.size())).contains("buildcanvas"));
        settle();
    }

    private static void option(Activity activity, int n) throws Exception {
        tap(child(activity, "list_option", n).findViewById(R.id.item));
    }

    /** Taps the "add" tile; the app's own picker returns the photo (cropped) to the picker stand-in. */
    private static void pick(Activity activity, String photo) throws Exception {
        AdapterView<?> strip = field(activity, "student_pictures");
        // Item 0 of the strip is the add tile. Clicking it starts PickRelayActivity, which is
        // built next from that Intent.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        PickRelayActivity picker = Robolectric.buildActivity(PickRelayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // A nanoTime name keeps files from several picks in one test apart.
        File file = new File(activity.getCacheDir(), System.nanoTime() + ".png");
        Files.write(file.toPath(), Base64.getDecoder().decode(photo));
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(new ImageItem(file.getPath(), file.getName()));
        // Answers the request the picker itself started, with the camera result code and the photo
        // as a one-item imageItemList.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                RequestCode.TAKE_IMG_FROM_CAMERA_RESULR, new Intent().putParcelableArrayListExtra("imageItemList", items));
        settle();
    }

    private static View child(Activity activity, String list, int index) throws Exception {
        // Settles first so the list has created and laid out its children.
        settle();
        return ((ViewGroup) field(activity, list)).getChildAt(index);
    }

    /** The options shown checked (white on the gradient). */
    private static String checked(Activity activity) throws Exception {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TextView option = child(activity, "list_option", i).findViewById(R.id.item);
            // A checked option shows white text, so collecting those texts gives keys such as
            // "A,C".
            if (option.getCurrentTextColor() == 0xffffffff) keys.add(text(option, null));
        }
        return String.join(",", keys);
    }

    private static void tap(View view) throws Exception {
        Thread.sleep(1050); // NoDoubleClickListener drops a click within 1 s of the last one
        view.performClick();
        settle();
    }

    private static void tap(Activity activity, String button) throws Exception {
        tap((View) field(activity, button));
    }

    private static ImageItem picture(Activity activity, String list, int index) {
        return ((List<ImageItem>) field(activity, list)).get(index);
    }

    private static void press(int button) throws Exception {
        // Taps a button of the dialog shown last, with the same delay as any other tap.
        tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** The dialog was built on the main thread, where the screen's views live. */
    private static void onMain(Dialog dialog) {
        // A Dialog keeps a Handler for the looper of the thread that created it, so its looper
        // tells which thread built the dialog.
        assertEquals(Looper.getMainLooper(), ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown. Callers compare with the expected text
        // first, so null is allowed.
        return dialog == null ? null : text(dialog.findViewById(R.id.tv_msg), null);
    }

    private static int flag(Activity activity) {
        // The resource id the flag image's drawable was created from, compared with R.drawable
        // ids.
        return shadowOf(((ImageView) field(activity, "iv_flag")).getDrawable()).getCreatedFromResId();
    }

    private static String text(Object owner, String name) {
        // With a null name, the owner is itself the TextView.
        return ((TextView) (name == null ? owner : field(owner, name))).getText().toString();
    }

    private static <V> V field(Object owner, String name) {
        // The cast is unchecked. A wrong expected type fails only where the value is used.
        return (V) ReflectionHelpers.getField(owner, name);
    }

    private static JSONObject answersOf(String task) {
        // Server threads change the store, so the lookup holds the server's lock.
        synchronized (server) {
            return item("tasks", "id", task).getJSONObject("answers");
        }
    }

    private static JSONObject item(String list, String key, String value) {
        // Finds the first entry of the named list whose key has the given string value.
        for (Object o : server.getStore().getJSONArray(list)) {
            if (value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        }
        // A missing entry fails the test with the value that was sought.
        throw new AssertionError(value);
    }

    /** Runs the main looper 1.5 s on (a baseline is asked for 1 s after a build). */
    private static void settle() throws Exception {
        // Advances the main looper 1.5 s in fifteen steps of 100 ms. The short real sleeps let
        // background threads post their results between steps.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    private static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s of real time. Each round advances the main looper 100 ms and sleeps
        // 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String png(int rgb) {
        return b64(png(40, 30, rgb));
    }

    /** One colour, or random pixels for -1. */
    private static byte[] png(int width, int height, int rgb) {
        try {
            // A fixed seed gives the same noise on every run. Random pixels hardly compress, so
            // the 1000x900 photo stays large.
            Random random = new Random(7);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // Every pixel gets rgb, except that -1 gives each pixel a random colour.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb == -1 ? random.nextInt() : rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
