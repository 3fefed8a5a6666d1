/*
 * Drives RecorderActivity222 at an 800x480 dp mdpi screen, opened from MainActivity222 either by
 * the drawer's record entry or by a material row. setUp reuses MainActivity222Test's setUp and
 * helpers, then adds two pages of different widths to material folder B so that pages can be told
 * apart by bitmap width. Buttons are mostly reached by their visible text through click(). The
 * private Recorder is read by reflection to check its status. Saved courses land in the "Recorder"
 * folder under the record folder, and one test replays such a course in PlayActivity.
 */
package com.jallato.iemaker2.activity;

import static com.jallato.iemaker2.activity.MainActivity222Test.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.jallato.iemaker2.*;
import com.jallato.iemaker2.record.*;
import com.jallato.iemaker2.utils.*;
import com.jallato.iemaker2.views.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class RecorderActivity222Test {
    /**
     * Supplies the shared setUp, the materials folder and the static screen helpers; its setUp
     * must run before the PNGs below are written into that folder.
     */
    final MainActivity222Test main = new MainActivity222Test();
    /**
     * Each save writes to this folder; the discard test expects it to exist while recording and to
     * be gone once the recording is abandoned.
     */
    final File course = new File(Utils.RECORD_FOLDER, "Recorder");
    MainActivity222 m;
    RecorderActivity222 rec;
    /**
     * The title-bar start image; icon() reads its drawable to tell the start state from the pause
     * state.
     */
    View startButton;

    @Before
    public void setUp() throws Exception {
        main.setUp();
        // The widths 200 and 240 identify B's two pages in importsAMaterial..., which reads page
        // order from widths alone.
        RecorderActivityTest.png(new File(main.materials, "B/1.png"), 200);
        RecorderActivityTest.png(new File(main.materials, "B/2.png"), 240);
        // Any media file the player opens is reported as 60000 ms long, so PlayActivity has a
        // length to read for the course saved in the first test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws Exception {
        Host.idleFor(600);   // the screenshot timer's last run
        closeAll();
    }

    /** RecorderActivity222 from the main screen: the drawer's record entry (material false) or the material's row. */
    void open(boolean material) throws Exception {
        m = startMain();
        if (material) {
            // Opening from the material row starts the screen with page 1 of B already shown, so
            // recording can start at once.
            row(rows(m, R.id.main_file_list, 1), 0).performClick();
        } else {
            // The drawer entry opens an empty screen; the first test relies on there being no page
            // until a whiteboard is added.
            text(m.findViewById(R.id.drawerlayout), R.string.record_weike).performClick();
        }
        rec = start(RecorderActivity222.class, next(m, RecorderActivity222.class));
        startButton = rec.findViewById(R.id.recorder_title_iv_start);
    }

    void click(int res) throws Exception {
        // Searches the whole decor view, so title-bar and bottom-bar buttons are both reachable by
        // text; the 50 ms idle lets posted UI work run before the next check.
        text(rec.getWindow().getDecorView(), res).performClick();
        Host.idleFor(50);
    }

    void menu(int id) {
        // Only the popup opened last is searched, so the click that opens the menu must come right
        // before this.
        popup().getContentView().findViewById(id).performClick();
    }

    TouchView page() {
        return PlayActivityTest.page(switcher());
    }

    SlideSwitcher switcher() {
        return (SlideSwitcher) rec.findViewById(R.id.switcher);
    }

    Recorder recorder() throws Exception {
        // mRecorder is private, so it is read by reflection; renaming the field breaks every
        // status check here.
        Field f = RecorderActivity222.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        return (Recorder) f.get(rec);
    }

    int icon() {
        // Gives the resource id the start button's drawable was built from, compared against
        // ic_recorder_title_start and ic_recorder_title_pause.
        return shadowOf(((ImageView) startButton).getDrawable()).getCreatedFromResId();
    }

    void draw() {
        PlayActivityTest.stroke(page());
    }

    @Test
    public void recordsStrokesSavesWithItsThumbnailAndPlaysBack() throws Exception {
        open(false);
        startButton.performClick();   // no page yet: nothing to record
        assertEquals(rec.getString(R.string.toast_no_pageinfo), ShadowToast.getTextOfLatestToast());
        click(R.string.whiteboard);
        // Adding a whiteboard also selects the pen tool.
        assertTrue(rec.findViewById(R.id.recorder_bottom_btn_pen).isSelected());
        startButton.performClick();
        assertEquals(Recorder.RECORDER_RECORDING, recorder().getRecorderStatus());
        assertEquals(R.drawable.ic_recorder_title_pause, icon());
        click(R.string.pen_thickness);
        menu(R.id.pen_width_thick);
        click(R.string.pen_color);
        menu(R.id.pen_color_4);
        draw();
        rec.findViewById(R.id.recorder_bottom_btn_eraser).performClick();
        assertFalse(rec.findViewById(R.id.recorder_bottom_btn_pen).isSelected());
        draw();
        List<WBPath> paths = page().getPaintView().getPathList(false);
        // The pen stroke carries the thick width (9) and the chosen colour in mode 2, and the
        // eraser stroke is mode 4.
        assertTrue(paths.get(0).mColor == 0xFF0070BC && paths.get(0).mWidth == 9 && paths.get(0).mMode == 2 && paths.get(1).mMode == 4);
        click(R.string.undo);
        // Undo hides the eraser path in place instead of removing it, so the list fetched before
        // the undo still holds it with bShow false.
        assertFalse(paths.get(1).bShow);
        click(R.string.clear_screen);
        // After clear screen the paint view reports no edits.
        assertFalse(page().getPaintView().isEdited());
        rec.findViewById(R.id.recorder_bottom_btn_pen).performClick();
        draw();

        click(R.string.whiteboard);   // a second board, then back to the first and on again
        click(R.string.previous_page);
        // From the second board, previous returns to index 0.
        assertEquals(0, switcher().getCurrentIndex());
        click(R.string.next_page);
        draw();   // the page playback ends on shows it
        // A second press of the start button pauses the recorder and puts the start icon back.
        startButton.performClick();
        assertEquals(Recorder.RECORDER_PAUSE, recorder().getRecorderStatus());
        assertEquals("已暂停录制", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_recorder_title_start, icon());

        Files.write(new File(course, "audio.m4a").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});   // as the microphone writes it
        click(R.string.save);
        // Both conditions are needed: the screen finishes before the XML file is written.
        Host.idleUntil(() -> rec.isFinishing() && new File(course, Utils.RECORD_XML_NAME).isFile(), 10000);
        assertTrue(new File(course, "thumbnail.jpg").isFile());

        // The saved course is the only cell in the course grid; its detail panel offers play,
        // which starts PlayActivity.
        row(rows(m, R.id.main_weike_grid, 1), 0).findViewById(R.id.main_course_item_detail).performClick();
        text(m.findViewById(R.id.main_right_course_ll), R.string.play).performClick();
        PlayActivity play = start(PlayActivity.class, next(m, PlayActivity.class));
        play.findViewById(R.id.play_btn).performClick();
        SlideSwitcher shown = (SlideSwitcher) play.findViewById(R.id.switcher);
        // Polls for up to 100 steps of 100 ms each for the first replayed stroke to appear on the
        // page shown.
        for (int i = 0; i < 100 && strokes(shown) == 0; i++) {
            Host.idleFor(100);
        }
        assertTrue(strokes(shown) > 0);
    }

    @Test
    public void importsAMaterialAPictureAndAPhotoAndTurnsPages() throws Exception {
        Robolectric.setupContentProvider(RecorderActivityTest.MediaScanner.class, MediaStore.AUTHORITY);
        open(false);
        click(R.string.material_short);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file_lv);
        // The first entry of the file list is imported, giving pages 200 and 240 with 200 shown.
        list.performItemClick(null, 0, 0);
        click(R.string.image);
        Intent gallery = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery result is a 300-wide picture.
        shadowOf(rec).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(RecorderActivityTest.png(new File(rec.getCacheDir(), "g.png"), 300))));
        click(R.string.take_pic);
        Intent camera = shadowOf(rec).getNextStartedActivityForResult().intent;
        // The camera request names its output file; writing a 340-wide PNG there stands for the
        // photo taken.
        RecorderActivityTest.png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 340);
        shadowOf(rec).receiveResult(camera, Activity.RESULT_OK, null);
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            widths.append(page().getImageBitmap().getWidth()).append(' ');
            click(i < 3 ? R.string.previous_page : R.string.next_page);
        }
        // Imports go in after the current page, so the pages run 200, 300, 340, 240. Starting on
        // 340, three steps back reach 200 and stay there at the first page, and stepping forward
        // stays on 240 at the last.
        assertEquals("340 300 200 200 300 340 240 240 ", widths.toString());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedBecomesAPage() throws Exception {
        Robolectric.setupContentProvider(RecorderActivityTest.MediaScanner.class, MediaStore.AUTHORITY);
        open(true);
        click(R.string.take_pic);
        Intent camera = shadowOf(rec).getNextStartedActivityForResult().intent;
        RecorderActivityTest.png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 340);
        // Replaces rec with the new instance from the last started controller; the camera result
        // must then reach that instance.
        rec = (RecorderActivity222) STARTED.get(STARTED.size() - 1).recreate().get();
        shadowOf(rec).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(340, page().getImageBitmap().getWidth());
    }

    @Test
    public void pausesWithTheScreenAndBackWhileRecordingOffersToDiscard() throws Exception {
        open(true);
        click(R.string.back);   // before recording Back just leaves
        assertTrue(rec.isFinishing());
        open(true);
        ActivityController<?> c = STARTED.get(STARTED.size() - 1);
        startButton.performClick();
        // Pausing and resuming the screen while recording pauses the recording and asks whether to
        // continue.
        c.pause().resume();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("录制已暂停，是否继续录制？", shadowOf(ask).getMessage().toString());
        // Declining leaves the recording paused, showing the start icon.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(R.drawable.ic_recorder_title_start, icon());
        startButton.performClick();
        assertEquals(Recorder.RECORDER_RECORDING, recorder().getRecorderStatus());
        startButton.performClick();
        c.pause().resume();
        // Accepting resumes recording, so the pause icon is back.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_recorder_title_pause, icon());
        startButton.performClick();
        assertEquals(Recorder.RECORDER_PAUSE, recorder().getRecorderStatus());

        startButton.performClick();
        click(R.string.back);
        // Back while recording pauses first, then asks whether to discard.
        assertEquals(Recorder.RECORDER_PAUSE, recorder().getRecorderStatus());
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在录制，放弃保存并退出？", shadowOf(discard).getMessage().toString());
        // Declining keeps the screen open and the course folder in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rec.isFinishing());
        assertTrue(course.isDirectory());
        click(R.string.back);
        // Confirming discards: the screen finishes and the course folder is deleted.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rec.isFinishing());
        assertFalse(course.exists());
    }

    /** Strokes replayed on the page shown. */
    static int strokes(SlideSwitcher s) {
        // The switcher may have no page yet, or one whose first child is not a TouchView; both
        // count as 0 strokes.
        View v = s.getCurrentView() == null ? null : ((RelativeLayout) s.getCurrentView()).getChildAt(0);
        return v instanceof TouchView ? ((TouchView) v).getPaintView().getPathList(true).size() : 0;
    }

    /** Answers the dialog shown last. */
    static void answer(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Gives the dialog's click handling 50 ms to run.
        Host.idleFor(50);
    }
}
