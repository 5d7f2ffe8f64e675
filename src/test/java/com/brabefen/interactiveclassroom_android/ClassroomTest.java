/*
 * Drives classroom scenarios end to end. Each test logs in, opens MainActivity so its socket
 * reaches SchoolServer, connects a second socket.io client as the teacher and emits messageevent
 * payloads whose classroomType picks what the app does. Results are read back from the server's
 * JSON store lists (socketLog, records, notes, files), from uploaded file bytes, and from
 * Robolectric's latest dialog, toast and started intents. The canvas and practice pages are played
 * by calling the androidface JavaScript interface with a data URL. Every helper polls through
 * waitFor, which idles the main looper, and classOver tears everything down after each test.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brabefen.baselibrary.manager.AppManager;
import com.brabefen.interactiveclassroom_android.activity.AnalysisActivity;
import com.brabefen.interactiveclassroom_android.activity.CanvasActivity;
import com.brabefen.interactiveclassroom_android.activity.ClassRecordActivity;
import com.brabefen.interactiveclassroom_android.activity.ClassroomPracticeActivity;
import com.brabefen.interactiveclassroom_android.activity.MainActivity;
import com.brabefen.interactiveclassroom_android.activity.TeacherStuWorkActivity;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.ImContent;
import com.brabefen.interactiveclassroom_android.model.ImMessage;
import com.brabefen.interactiveclassroom_android.utils.UnicodeUtil;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePagerActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.RequestCode;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import cn.finalteam.rxgalleryfinal.PickRelayActivity;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class over the socket. The teacher is a second socket.io client on the stand-in's relay;
 * the canvas page is played by calling androidface.gethtmlcancas as canvasdemo/demo.html would.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest extends AppTestSupport {
    /**
     * Each is a 40×30 PNG that differs only in the colour of its centre pixel. They encode to
     * different bytes, so assertArrayEquals against the server's stored file shows which snapshot
     * was uploaded.
     */
    private static final String BLANK = png(0xFFFFFF), DRAWN = png(0x1E50C8), MORE = png(0xC81E1E), PHOTO = png(0x7F8C8D);

    /**
     * Set by teacherOnline, which replaces it on each reconnect; only the latest socket is closed
     * in classOver.
     */
    private Socket teacher;
    /**
     * Set only by startClass. Non-null means the app's socket was opened and must be disconnected.
     */
    private MainActivity main;

    @After
    public void classOver() {
        // Finishes every screen the test opened before the sockets and the server go away.
        AppManager.getAppManager().finishAllActivity();
        if (main != null) ((CustomApplication) RuntimeEnvironment.getApplication()).disconnect();
        if (teacher != null) teacher.close();
        // stopServer nulls the field, so the next @Before builds a fresh SchoolServer instead of
        // reusing this test's changed store.
        stopServer(); // each test starts on the data file's store
    }

    @Test
    public void classCanvasRepliesSavesNotesAndClosesWhenTheTeacherLeaves() throws Exception {
        CanvasActivity canvas = startClass();
        // Opening the canvas makes the student send a type 50 message that carries the classroom
        // id from the teacher's type 1.
        assertEquals("class-801", sent(50).getString("classroomId"));
        await("attendance", a -> "stu-1001".equals(a.getString("creatorId")));
        // Saving makes the app ask the page for its snapshot. page() answers with DRAWN, as the
        // page would.
        canvas.findViewById(R.id.save_note).performClick();
        page(canvas, DRAWN);
        String noteId = await("notes", n -> true).getString("noteFileId");
        assertArrayEquals(bytes(DRAWN), server.getFileBytes(noteId));
        // The uploaded file's entry reaches state 1 only after the note has been recorded.
        await("files", f -> noteId.equals(f.getString("id")) && f.getIntValue("state") == 1); // made permanent
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save's progress dialog closes
        Thread.sleep(1000); // NoDoubleClickListener
        canvas.findViewById(R.id.save_note).performClick();
        // The same image as the last save is answered with a toast and no upload. This shows the
        // app compares each snapshot with the last one it saved.
        page(canvas, DRAWN);
        assertEquals("当前笔记无修改，无需保存", ShadowToast.getTextOfLatestToast());

        // MainActivity's handler holds a what-0 message while the teacher is offline. Its presence
        // or absence tracks the offline countdown.
        Handler offline = ReflectionHelpers.getField(main, "handler");
        teacher.disconnect();
        waitFor(() -> offline.hasMessages(0));
        // The teacher dropping makes the student send type 100. A type 101 reply within the
        // countdown removes the pending message.
        sent(100);
        teacherOnline();
        send(101, null); // the teacher answers within 2 s: the class goes on
        waitFor(() -> !offline.hasMessages(0));
        send(24, "ia-timed");
        Dialog random = dialog(R.id.tv_msg, "您被随机抽中，请回答老师的提问");
        teacher.disconnect();
        waitFor(() -> offline.hasMessages(0));
        // Advances the looper clock by two seconds without a reply, so the delayed message runs:
        // the offline toast appears and the open random-answer dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("老师下线了~", ShadowToast.getTextOfLatestToast());
        assertFalse(random.isShowing());
        idle(1500); // its timer must not tick on the closed dialog
        // MORE differs from DRAWN, so the end-of-class check finds unsaved strokes and asks
        // whether to save.
        page(canvas, MORE); // saveEnd's snapshot: drawn on since the last save
        dialog(R.id.tv_msg, "已下课，您还有笔记未保存，是否保存？").findViewById(R.id.btn_yes).performClick();
        waitFor(canvas::isFinishing);
        // The store is read under the same lock that await uses.
        synchronized (server) {
            // Two notes: the first DRAWN save and the MORE saved at the end of class. The
            // unchanged second click added none.
            assertEquals(2, server.getStore().getJSONArray("notes").size());
        }
    }

    @Test
    public void aNoteWhoseUploadFailedIsSavedOnTheNextTry() throws Exception {
        CanvasActivity canvas = startClass();
        // Swapping in a bad token makes the upload fail. Restoring it shows that the same DRAWN
        // image is not treated as already saved after that failure.
        String token = config().getString(Constants.ACCESS_TOKEN, "");
        config().setString(Constants.ACCESS_TOKEN, "expired");
        canvas.findViewById(R.id.save_note).performClick();
        page(canvas, DRAWN);
        waitFor(() -> "笔迹上传失败".equals(ShadowToast.getTextOfLatestToast()));
        config().setString(Constants.ACCESS_TOKEN, token);
        Thread.sleep(1000); // NoDoubleClickListener
        canvas.findViewById(R.id.save_note).performClick();
        page(canvas, DRAWN);
        assertArrayEquals(bytes(DRAWN), server.getFileBytes(await("notes", n -> true).getString("noteFileId")));
    }

    @Test
    public void rollCallDialogRunsItsTimerAndSignsIn() throws Exception {
        // Roll call opens with type 3 and again with 5, shows the one-second tick, logs the
        // confirmation as 51 and is closed by 4.
        timedDialog(3, 5, "老师正在点名，赶紧签到吧~", "点名时间已经过去 0分钟1秒", 51, 4);
    }

    @Test
    public void randomAnswerDialogRunsItsTimerAndConfirms() throws Exception {
        // Random answer opens with type 24 both times, logs its confirmation as 59 and is closed
        // by 25.
        timedDialog(24, 24, "您被随机抽中，请回答老师的提问", "抽答计时 0分钟1秒", 59, 25);
    }

    @Test
    public void voteDialogShowsTheOptionsAndSendsTheChosenKeys() throws Exception {
        startClass();
        send(8, "ia-test-1");
        // Type 8 opens a multiple-choice vote. Its list has four options.
        Dialog test = dialog(R.id.item, "【投票题（多选）】下列哪些数是负数？");
        ListView options = test.findViewById(R.id.recycler);
        assertEquals(4, options.getAdapter().getCount());
        test.findViewById(R.id.btn_yes).performClick();
        // Submitting with nothing chosen only toasts and leaves the dialog open.
        assertEquals("请先选择再提交", ShadowToast.getTextOfLatestToast());
        // A row made fresh by getView carries the adapter's click handler, so clicking it marks
        // that position. Positions 0 and 2 become "A,C".
        options.getAdapter().getView(0, null, options).findViewById(R.id.linear).performClick();
        options.getAdapter().getView(2, null, options).findViewById(R.id.linear).performClick();
        test.findViewById(R.id.btn_yes).performClick();
        assertFalse(test.isShowing());
        assertEquals("A,C", sent(52).getString("content"));
        assertEquals("A,C", record("ia-test-1", 52).getString("interactionContent"));
        // A type 6 vote is shown until a type 7 for the same interaction closes it.
        send(6, "ia-vote-1");
        Dialog vote = dialog(R.id.item, "【投票题（单选）】你最喜欢哪一门课？");
        send(7, "ia-vote-1");
        waitFor(() -> !vote.isShowing());
    }

    @Test
    public void anInteractionTheServerRefusesShowsItsMessage() throws Exception {
        startClass();
        // The server has no interaction with this id, so its refusal message reaches the user as a
        // toast.
        send(6, "ia-gone");
        waitFor(() -> "互动不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void practiceAnswerWithOptionAndNoteIsUploadedAndPosted() throws Exception {
        CanvasActivity canvas = startClass();
        send(9, "ia-practice-1");
        // Type 9 opens the practice screen above the canvas. BLANK is its untouched baseline.
        ClassroomPracticeActivity practice = practice(canvas, "【单选题】", BLANK);
        AdapterView<?> options = practice.findViewById(R.id.listview);
        assertEquals(4, options.getAdapter().getCount());
        options.getAdapter().getView(0, null, options).findViewById(R.id.item).performClick();
        practice.findViewById(R.id.btn_submit).performClick();
        // DRAWN differs from the baseline, so the strokes are uploaded with the chosen option. The
        // record's contentType 3 and contentId point at those bytes.
        page(practice, DRAWN);
        waitFor(practice::isFinishing);
        assertEquals("A", sent(53).getString("content"));
        JSONObject answer = record("ia-practice-1", 53);
        assertEquals("A", answer.getString("interactionContent"));
        assertEquals(3, answer.getIntValue("contentType"));
        assertArrayEquals(bytes(DRAWN), server.getFileBytes(answer.getString("contentId")));
    }

    @Test
    public void aChoiceOnlyAnswerOpensFromTheClassRecords() throws Exception {
        CanvasActivity canvas = startClass();
        send(9, "ia-practice-1");
        ClassroomPracticeActivity practice = practice(canvas, "【单选题】", BLANK);
        AdapterView<?> options = practice.findViewById(R.id.listview);
        // Position 2 is answer C, which the explanation screen later shows as the recorded answer.
        options.getAdapter().getView(2, null, options).findViewById(R.id.item).performClick();
        practice.findViewById(R.id.btn_submit).performClick();
        page(practice, BLANK); // nothing drawn: posted without files
        waitFor(practice::isFinishing);
        // The records screen is built alone. viewInteraction with type 16 opens
        // TeacherStuWorkActivity for this answer.
        ClassRecordActivity records = Robolectric.buildActivity(ClassRecordActivity.class).setup().get();
        records.viewInteraction("ia-practice-1", 16);
        TeacherStuWorkActivity explanation = opened(records, TeacherStuWorkActivity.class);
        // Robolectric loads no pages, so onPageFinished is called by hand to make the screen fetch
        // and show the answer.
        shadowOf(web(explanation)).getWebViewClient().onPageFinished(web(explanation), "file:///android_asset/canvasdemo/demo.html");
        waitFor(() -> "作答：C".equals(text(explanation.findViewById(R.id.tv_stu_answer))));
    }

    @Test
    public void aVoteNotAnsweredOpensFromTheClassRecords() throws Exception {
        // No class is running. Only the stored login is needed to reopen an unanswered vote from
        // the records as its dialog.
        loggedIn();
        ClassRecordActivity records = Robolectric.buildActivity(ClassRecordActivity.class).setup().get();
        records.viewInteraction("ia-test-1", 7);
        dialog(R.id.item, "【投票题（多选）】下列哪些数是负数？");
    }

    @Test
    public void aSnapshotBeforeTheQuestionHasLoadedIsIgnored() throws Exception {
        CanvasActivity canvas = startClass();
        send(9, "ia-practice-1");
        ClassroomPracticeActivity practice = opened(canvas, ClassroomPracticeActivity.class);
        practice.findViewById(R.id.btn_submit).performClick();
        page(practice, DRAWN); // before onPageFinished has fetched the question
        // The snapshot is dropped, so nothing is submitted and the screen stays open.
        assertFalse(practice.isFinishing());
    }

    @Test
    public void theTeacherEndingThePracticeTurnsTheOpenAnswerScreenIntoItsReview() throws Exception {
        CanvasActivity canvas = startClass();
        send(9, "ia-practice-1");
        ClassroomPracticeActivity practice = practice(canvas, "【单选题】", BLANK);
        // The teacher's pictures stay hidden while the practice is open. Type 10 ends it and shows
        // the correct answer and one picture cell.
        assertFalse(practice.findViewById(R.id.tea_pictures).isShown());
        send(10, "ia-practice-1");
        waitFor(() -> "正确答案：A".equals(text(practice.findViewById(R.id.tv_result))));
        cellsShown(practice.findViewById(R.id.tea_pictures), 1);
    }

    @Test
    public void anEmptyAnswerIsRefusedAndAPhotoAloneIsAnAnswer() throws Exception {
        CanvasActivity canvas = startClass();
        send(11, "ia-subjective-1");
        ClassroomPracticeActivity practice = practice(canvas, "【主观题】", BLANK);
        practice.findViewById(R.id.btn_submit).performClick();
        page(practice, BLANK);
        // An unchanged page with no option and no photo is refused with a toast.
        assertEquals("请完成问题再提交", ShadowToast.getTextOfLatestToast());
        pickPhoto(practice);
        Thread.sleep(1000); // NoDoubleClickListener
        practice.findViewById(R.id.btn_submit).performClick();
        page(practice, BLANK);
        waitFor(practice::isFinishing);
        sent(54);
        // The photo is posted as the first fileList entry with businessType 6, and its bytes equal
        // PHOTO.
        JSONObject photo = record("ia-subjective-1", 54).getJSONArray("fileList").getJSONObject(0);
        assertEquals(6, photo.getIntValue("businessType"));
        assertArrayEquals(bytes(PHOTO), server.getFileBytes(photo.getString("fileId")));
    }

    @Test
    public void practiceReviewShowsTheMarkAndSavesAChangedNote() throws Exception {
        CanvasActivity canvas = startClass();
        send(10, "ia-practice-1");
        // The stored note is wrapped as a data URL and used as the baseline, as if the page had
        // redrawn it.
        String note = "data:image/png;base64," + Base64.getEncoder().encodeToString(server.getFileBytes("img-stu-note-1"));
        ClassroomPracticeActivity review = practice(canvas, "【单选题】", note); // the stored note drawn on the canvas
        assertEquals("正确答案：A", text(review.findViewById(R.id.tv_result)));
        ImageView mark = review.findViewById(R.id.iv_flag);
        // The answer B differs from the correct A, so the mark shows the icon_wrong drawable.
        assertEquals(R.drawable.icon_wrong, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals("作答：B", text(review.findViewById(R.id.tv_stu_answer)));
        cellsShown(review.findViewById(R.id.tea_pictures), 1); // the teacher's picture
        // The last script run on the web view carries the stored note, so the review redraws it on
        // the page.
        assertTrue(shadowOf(web(review)).getLastEvaluatedJavascript().contains(note));
        review.findViewById(R.id.btn_look).performClick();
        Intent analysis = shadowOf(review).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        // The analysis screen receives one picture in its analyImageItems extra.
        assertEquals(1, analysis.getParcelableArrayListExtra("analyImageItems").size());
        review.findViewById(R.id.btn_save).performClick();
        // DRAWN differs from the stored note, so saving uploads it and the type 53 record's
        // contentId now points at those bytes.
        page(review, DRAWN);
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(bytes(DRAWN), server.getFileBytes(record("ia-practice-1", 53).getString("contentId")));
    }

    @Test
    public void aNoteSavedOnAnEndedQuestionNeverAnsweredBecomesTheAnswer() throws Exception {
        CanvasActivity canvas = startClass();
        // Type 12 opens an ended subjective question never answered. Saving a note there creates a
        // type 54 answer record.
        send(12, "ia-subjective-1");
        ClassroomPracticeActivity review = practice(canvas, "【主观题】", BLANK);
        review.findViewById(R.id.btn_save).performClick();
        page(review, DRAWN);
        assertArrayEquals(bytes(DRAWN), server.getFileBytes(record("ia-subjective-1", 54).getString("contentId")));
    }

    @Test
    public void sharedScreenshotsOpenInThePagerAndCloseAgain() throws Exception {
        startClass();
        send(13, "ia-share-1");
        // Type 13 makes the student report the share with type 55 and opens the pager. Type 14
        // later finishes it.
        assertEquals("ia-share-1", sent(55).getString("interactionId"));
        ImagePagerActivity pager = opened(main, ImagePagerActivity.class);
        ArrayList<ImageItem> pictures = pager.getIntent().getParcelableArrayListExtra("picList");
        // Picture paths are built from the server address and /mobile/files/ plus the file id.
        assertEquals(server.getAddress() + "/mobile/files/img-share-2", pictures.get(1).path);
        send(14, "ia-share-1");
        waitFor(pager::isFinishing);
    }

    @Test
    public void cancelClosesTheDialogAndTheTeacherClosesScreensAboveTheCanvas() throws Exception {
        CanvasActivity canvas = startClass();
        send(3, "ia-call-1");
        Dialog call = dialog(R.id.tv_msg, "老师正在点名，赶紧签到吧~");
        // Type 21 cancels the open roll call and toasts.
        send(21, "ia-call-1");
        waitFor(() -> !call.isShowing());
        assertEquals("本次互动已取消", ShadowToast.getTextOfLatestToast());
        idle(1500); // the roll call's timer must not tick on the closed dialog
        send(9, "ia-practice-1");
        ClassroomPracticeActivity practice = opened(canvas, ClassroomPracticeActivity.class);
        send(20, "ia-practice-1");
        // Type 20 finishes the practice screen but leaves the canvas below it open.
        waitFor(practice::isFinishing);
        assertFalse(canvas.isFinishing());
    }

    /** Roll call and random answer: the dialog with its running timer; confirming sends and posts; `close` closes the next one. */
    private void timedDialog(int open, int reopen, String message, String tick, int confirm, int close) throws Exception {
        startClass();
        send(open, "ia-timed");
        Dialog dialog = dialog(R.id.tv_msg, message);
        // The tick text appears only after about a second of real time with the looper idled.
        waitFor(() -> tick.equals(text(dialog.findViewById(R.id.tv_addmsg))));
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals("ia-timed", sent(confirm).getString("interactionId"));
        assertEquals("class-801", record("ia-timed", confirm).getString("classroomId"));
        // The second round uses another interaction id, so the close type is checked against a
        // dialog that was never confirmed.
        send(reopen, "ia-again");
        Dialog again = dialog(R.id.tv_msg, message);
        send(close, "ia-again");
        waitFor(() -> !again.isShowing());
    }

    /** The class start: MainActivity hears the teacher's 1 and opens the canvas; the page's first snapshot is the blank. */
    private CanvasActivity startClass() throws Exception {
        AppManager.getAppManager().finishAllActivity(); // no screen of an earlier test class counts
        loggedIn();
        // Setting up MainActivity opens the app's socket. The class can start only once the server
        // lists the student online.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> server.isOnline("stu-1001"));
        teacherOnline();
        // Type 1 carries no interaction id.
        send(1, null);
        CanvasActivity canvas = opened(main, CanvasActivity.class);
        // The page's first snapshot becomes the baseline that the following saves are compared
        // with.
        page(canvas, BLANK);
        return canvas;
    }

    private void teacherOnline() throws Exception {
        IO.Options opts = new IO.Options();
        // forceNew gives each reconnect a new socket.io manager instead of one cached for the same
        // address. Only the WebSocket transport is used.
        opts.forceNew = true;
        opts.transports = new String[]{WebSocket.NAME};
        // The userid query is the key that server.isOnline and the relay's routing go by.
        teacher = IO.socket(server.getSocketAddress() + "?userid=tea-2001", opts);
        teacher.connect();
        waitFor(() -> server.isOnline("tea-2001"));
    }

    /** The teacher's messageevent to the student, unicode-escaped JSON of an ImMessage as the app sends it. */
    private void send(int type, String interactionId) {
        ImContent content = new ImContent();
        content.setClassroomType(type);
        content.setClassroomId("class-801");
        content.setInteractionId(interactionId);
        content.setTeacherName("王老师");
        ImMessage message = new ImMessage();
        message.setFromId("tea-2001");
        message.setToId("stu-1001");
        message.setType("class-801");
        // The content is a JSON string nested inside the message JSON, and the whole message is
        // then unicode-escaped.
        message.setContent(JSON.toJSONString(content));
        teacher.emit("messageevent", UnicodeUtil.unicode(JSON.toJSONString(message)));
    }

    /** The content of the student's last message of this classroomType through the relay (the stand-in logs each). */
    private static JSONObject sent(int type) throws Exception {
        // Entries without content are skipped before parsing. The content is parsed once to match
        // its classroomType and again for the result.
        JSONObject message = await("socketLog", m -> "stu-1001".equals(m.getString("fromId")) && m.getString("content") != null
                && JSON.parseObject(m.getString("content")).getIntValue("classroomType") == type);
        return JSON.parseObject(message.getString("content"));
    }

    private static JSONObject record(String interactionId, int type) throws Exception {
        return await("records", r -> interactionId.equals(r.getString("interactionId")) && r.getIntValue("classroomType") == type);
    }

    /** The last item of a store list that matches, once there is one. */
    private static JSONObject await(String list, Predicate<JSONObject> match) throws Exception {
        // A one-element array lets the polled lambda hand its match back.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            // Holding the server's lock keeps the list still while it is scanned.
            synchronized (server) {
                for (Object o : server.getStore().getJSONArray(list)) {
                    // The scan does not stop at a match, so the last match in the list wins.
                    if (match.test((JSONObject) o)) found[0] = (JSONObject) o;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Activity> T opened(Activity from, Class<T> screen) throws Exception {
        // peek does not consume the intent, so polling cannot lose it before it is read.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the recorded intent so that its extras arrive.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The practice screen once its page has loaded and shows the interaction; the page's first snapshot is the baseline. */
    private static ClassroomPracticeActivity practice(Activity canvas, String title, String baseline) throws Exception {
        ClassroomPracticeActivity practice = opened(canvas, ClassroomPracticeActivity.class);
        // The page-finished callback makes the screen fetch the question. The title text shows
        // once that answer has arrived.
        shadowOf(web(practice)).getWebViewClient().onPageFinished(web(practice), "file:///android_asset/canvasdemo/demo.html");
        waitFor(() -> title.equals(text(practice.findViewById(R.id.type))));
        page(practice, baseline);
        return practice;
    }

    /** The add-picture cell opens the picker; the app's own picker hands back the cropped photo. */
    private static void pickPhoto(ClassroomPracticeActivity practice) throws Exception {
        ((AdapterView<?>) practice.findViewById(R.id.student_pictures)).performItemClick(null, 0, 0);
        // Picking opens the picker's relay screen. Its result is delivered straight back.
        PickRelayActivity relay = opened(practice, PickRelayActivity.class);
        File photo = new File(practice.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), bytes(PHOTO));
        ArrayList<ImageItem> cropped = new ArrayList<>();
        cropped.add(new ImageItem(photo.getPath(), ""));
        // The result is answered with the camera request code and a list holding one cached file
        // of PHOTO bytes.
        shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent,
                RequestCode.TAKE_IMG_FROM_CAMERA_RESULR, new Intent().putParcelableArrayListExtra("imageItemList", cropped));
    }

    /** The strip shows that many laid-out cells. */
    private static void cellsShown(AdapterView<?> strip, int cells) throws Exception {
        // A last cell with a width above zero shows the strip has been laid out, not just filled.
        waitFor(() -> strip.isShown() && strip.getChildCount() == cells && strip.getChildAt(cells - 1).getWidth() > 0);
    }

    private static android.webkit.WebView web(Activity screen) {
        // The screen's X5WebView is read from its mWebView field. Its getView is cast to the
        // platform WebView whose shadow holds the JavaScript interfaces.
        return (android.webkit.WebView) ((X5WebView) ReflectionHelpers.getField(screen, "mWebView")).getView();
    }

    /** Plays the canvas page answering androidsave(): androidface.gethtmlcancas(dataUrl, height, note). */
    private static void page(Activity screen, String dataUrl) {
        // Besides the data URL, it passes a height of 600 and an empty note.
        ReflectionHelpers.callInstanceMethod(shadowOf(web(screen)).getJavascriptInterface("androidface"), "gethtmlcancas",
                ClassParameter.from(String.class, dataUrl), ClassParameter.from(int.class, 600), ClassParameter.from(String.class, ""));
    }

    private static Dialog dialog(int id, String text) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may be another one without this view, so a missing view counts as
            // not yet shown.
            return d != null && d.isShowing() && d.findViewById(id) != null && text.equals(text(d.findViewById(id)));
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time while idling the looper, unlike idleFor, which moves only the
        // looper's clock.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static byte[] bytes(String dataUrl) {
        // Everything after the first comma is the Base64 payload of the data URL.
        return Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
    }

    private static String png(int rgb) {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Only this one pixel is set. The rest keep the image's default value.
        image.setRGB(20, 15, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Same data URL form as the page hands to androidface.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
