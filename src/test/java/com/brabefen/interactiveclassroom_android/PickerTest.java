/*
 * Exercises picture picking end to end under Robolectric. PickRelayActivity from the gallery
 * library opens the app's ImageGrideActivity; a picked picture goes on to a uCrop crop screen, and
 * back() hands each finished screen's result to the one before it. picturesOnTheDevice writes
 * three PNGs onto emulated external storage and registers MediaRows under the MediaStore
 * authority, so the grid's query finds them. pickAndCrop walks the chain relay, grid, crop for one
 * tapped picture or a camera shot. The tests cover folder filtering, the selection mask in multi
 * mode, and the answer screen's add tile, whose result is a cropped file.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.brabefen.interactiveclassroom_android.activity.MyWrongActivity;
import com.brabefen.interactiveclassroom_android.activity.WrongActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageGrideActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePicker;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.TakePictureUtils;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyMatrix;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import cn.finalteam.rxgalleryfinal.PickRelayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture picking: the picker library's stand-in hands on to the app's own picker and crop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerTest.SelfSetMatrix.class)
public class PickerTest extends AppTestSupport {

    /** Robolectric's Matrix stand-in empties itself when set from itself, which uCrop's image view does on each move. */
    @Implements(value = Matrix.class, isInAndroidSdk = false)
    public static class SelfSetMatrix extends ShadowLegacyMatrix {
        /**
         * Shadow.extract(src) == this means the matrix is being set from itself, and the call is
         * then skipped so its values survive. A null or any other source goes to the normal shadow
         * behaviour.
         */
        @Implementation
        @Override
        protected void set(Matrix src) {
            if (src == null || Shadow.extract(src) != this) super.set(src);
        }
    }

    /** The device's media store as the picker reads it: one row a picture. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the files picturesOnTheDevice
         * registered. It is cleared there before each fill, so pictures from earlier tests do not
         * pile up.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns are taken from the caller's projection, and each row gives name, absolute
            // path and length in that order, so the cursor fits only a three-column projection in
            // that order. Selection, args and sort order are ignored, so every query returns all
            // registered pictures.
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : pictures) c.addRow(new Object[]{f.getName(), f.getAbsolutePath(), f.length()});
            return c;
        }

        /** MediaStore.scanFile, which the framework calls for a file:// camera output: the file's content uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The last path segment is arg's hash code, so the same arg always maps to the same
            // content uri; that uri is not one of the rows query returns.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(arg.hashCode())));
            return out;
        }

        /**
         * onCreate reports success so the provider can be registered. The write methods do nothing
         * because the tests only read from it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts three pictures on the device, two in DCIM/Camera and one in Pictures/Screenshots. */
    static void picturesOnTheDevice() throws Exception {
        // Sets the mounted state first, so code that checks it before reading storage sees a
        // usable card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaRows.pictures.clear();
        File root = Environment.getExternalStorageDirectory();
        // Two folders, one with two pictures and one with one, give the grid three pictures plus a
        // camera tile, and a folder list of three entries: all pictures and the two folders.
        for (String p : new String[]{"DCIM/Camera/a.png", "DCIM/Camera/b.png", "Pictures/Screenshots/c.png"}) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            // Real 120x80 PNG files are written so that thumbnail loading and cropping can decode
            // them.
            ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", f);
            MediaRows.pictures.add(f);
        }
        // Binds MediaRows to the MediaStore authority, so content queries under it reach query
        // above.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    /** Starts the screen the activity asked for. */
    static Activity open(Activity from) throws Exception {
        // Takes the intent off the queue, so each call consumes the next started screen.
        // asSubclass fails at once if the named class is not an Activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void back(Activity to, Activity from) {
        // A screen's result is only final once it has finished, so handing it back earlier would
        // pass an incomplete result.
        assertTrue(from.isFinishing());
        // Delivers the result to `to` as if its own start request returned, using the finished
        // screen's intent as the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static RecyclerView grid(Activity gride) {
        // Runs posted work on the main looper first, so adapter updates and layout are done before
        // view holders are looked up.
        ShadowLooper.idleMainLooper();
        return gride.findViewById(R.id.gridview);
    }

    /** The user's pick after the picker library was called: taps picture i in the grid (or takes a photo for -1), crops it. */
    static void pickAndCrop(Activity caller, int i) throws Exception {
        Activity relay = open(caller);
        Activity gride = open(relay);
        // Adapter position 0 is the camera tile, so picture i sits at position i + 1. For example,
        // i = 2 taps position 3, the third picture.
        if (i < 0) {
            grid(gride).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.camera).performClick();
            // getNextStartedActivityForResult is used because the camera is started for a result,
            // which is then fed back with receiveResult.
            Intent camera = shadowOf(gride).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // Writes a 90x60 JPEG to the file TakePictureUtils gave the camera, as a camera app
            // would, then reports RESULT_OK with no data intent.
            ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpg", TakePictureUtils.getInstance().cameraFile);
            shadowOf(gride).receiveResult(camera, Activity.RESULT_OK, null);
        } else {
            grid(gride).findViewHolderForAdapterPosition(i + 1).itemView.findViewById(R.id.iv_thumb).performClick();
        }
        // Both branches end with the grid starting the crop screen, so the crop path is shared.
        final Activity crop = open(gride);
        final UCropView view = crop.findViewById(R.id.ucrop);
        // The picture is loaded into the crop view asynchronously, so the confirm tap waits until
        // a drawable is set.
        waitFor(() -> view.getCropImageView().getDrawable() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // lays the loaded picture out under the crop frame
        // Confirming saves the crop in the background, so the test waits for the screen to finish
        // before taking its result.
        crop.findViewById(R.id.btn_right).performClick();
        waitFor(crop::isFinishing);
        // Results travel back in reverse order, crop to grid and then grid to relay. The relay is
        // expected to finish once it has the grid's answer.
        back(gride, crop);
        back(relay, gride);
        assertTrue(relay.isFinishing());
    }

    @Test
    public void gridShowsThePicturesByFolder() throws Exception {
        picturesOnTheDevice();
        // The relay is built directly, with no caller, and open() follows it to the grid it
        // starts.
        Activity gride = open(Robolectric.buildActivity(PickRelayActivity.class).setup().get());
        assertEquals(ImageGrideActivity.class, gride.getClass());
        assertEquals(View.INVISIBLE, gride.findViewById(R.id.btn_ok).getVisibility()); // single mode
        // Three pictures plus the camera tile.
        assertEquals(4, grid(gride).getAdapter().getItemCount()); // camera tile + all three
        gride.findViewById(R.id.btn_dir).performClick();
        ListPopupWindow folders = ReflectionHelpers.getField(gride, "mFolderPopupWindow");
        assertEquals(3, folders.getListView().getCount()); // 全部图片, Camera, Screenshots
        // Entry 2 is Screenshots, whose single picture plus the camera tile makes two items.
        folders.performItemClick(2);
        assertEquals("Screenshots", ((Button) gride.findViewById(R.id.btn_dir)).getText().toString());
        assertEquals(2, grid(gride).getAdapter().getItemCount());
    }

    @Test
    public void inMultiModeTheMaskFollowsTheSelectionAcrossFolders() throws Exception {
        picturesOnTheDevice();
        // getInstance returns a shared picker, so multi mode, crop, camera and an empty selection
        // are all set explicitly, so earlier tests do not carry over.
        ImagePicker picker = ImagePicker.getInstance();
        picker.setMultiMode(true);
        picker.setCrop(false);
        picker.setShowCamera(true);
        picker.clearSelectedImages();
        Activity gride = Robolectric.buildActivity(ImageGrideActivity.class).setup().get();
        gride.findViewById(R.id.btn_dir).performClick();
        ListPopupWindow folders = ReflectionHelpers.getField(gride, "mFolderPopupWindow");
        folders.performItemClick(1); // Camera
        // Position 1 in the Camera folder is its first picture, just after the camera tile.
        View cell = grid(gride).findViewHolderForAdapterPosition(1).itemView;
        cell.findViewById(R.id.cb_check).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.mask).getVisibility());
        gride.findViewById(R.id.btn_dir).performClick();
        folders.performItemClick(2); // Screenshots: its one picture is not selected
        // Position 1 now holds the unselected Screenshots picture. A GONE mask shows the mask is
        // rebound per item rather than left over on a reused view.
        assertEquals(View.GONE, grid(gride).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask).getVisibility());
    }

    @Test
    public void theAnswerScreensAddTilePicksOrTakesAndCropsAPicture() throws Exception {
        picturesOnTheDevice();
        loggedIn();
        MyWrongActivity list = Robolectric.buildActivity(MyWrongActivity.class).setup().get();
        // The first stored wrong question's id is passed straight to the list screen, skipping a
        // tap on its row.
        list.viewWrongQuestion(server.getStore().getJSONArray("wrongQuestions").getJSONObject(0).getString("id"), 1);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        WrongActivity wrong = (WrongActivity) open(list);
        AdapterView<?> tiles = wrong.findViewById(R.id.student_pictures);
        // Tile 0 is tapped to start the picker.
        tiles.performItemClick(null, 0, 0);
        // Index 2 is the third picture, c.png, so the cropped file's name is checked against it.
        pickAndCrop(wrong, 2);
        List<ImageItem> answer = ReflectionHelpers.getField(wrong, "stuImageItems");
        // The new picture is expected at index 1 of stuImageItems both times; a second pick
        // replaces it rather than adding another entry.
        File picked = new File(answer.get(1).path);
        assertEquals("interactiveCrop", picked.getParentFile().getName());
        // The crop output keeps the source name as its suffix and must not be empty.
        assertTrue(picked.getName().endsWith("c.png") && picked.length() > 0);
        tiles.performItemClick(null, 0, 0);
        pickAndCrop(wrong, -1); // the camera tile
        File photo = new File(answer.get(1).path);
        assertEquals("interactiveCrop", photo.getParentFile().getName());
        // The camera path is checked the same way, against the name of the file the camera wrote.
        assertTrue(photo.getName().endsWith(TakePictureUtils.getInstance().cameraFile.getName()) && photo.length() > 0);
        assertNull(ShadowToast.getTextOfLatestToast()); // no "未找到系统相机程序"
    }
}
