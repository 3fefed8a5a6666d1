package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.record.PageInfo;
import com.jallato.iemaker2.record.Player;
import com.jallato.iemaker2.record.Recorder;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Courseware;
import com.jallato.iemaker2.record.xml.Loader;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.SlideSwitcher;
import com.jallato.iemaker2.views.TouchView;
import com.jallato.iemaker2.views.WBPath;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Recording a course (issue 7): every screen is started from MainActivity's material cells, pages are
 * drawn on with MotionEvents sent to the page's TouchView, and saved courses are read back with
 * BinaryReader, Loader and Player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class RecorderActivityTest {
    /**
     * The colour pen_color_4 gives, as the pen-colour test asserts.
     */
    private static final int GREEN = 0xFF009926;
    /**
     * The colour pen_color_1 gives, as the read-back test asserts.
     */
    private static final int BLUE = 0xFF0005FD;
    /**
     * The sort ids one draw() call records, with a leading space so it can follow another id in a
     * trace() string.
     */
    private static final String STROKE = " startpen freepen freepen freepen freepen endpen";
    private File materials;
    /**
     * Every activity started here, so tearDown can stop its timer and unregister it from the
     * EventBus.
     */
    private final List<Object> opened = new ArrayList<Object>();
    private ActivityController<MainActivity> main;
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity rec;

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty materials folder and an empty record folder, so course
        // names such as "board" and "board-1" are predictable.
        materials = new File(StorageUtil.getMaterialFileDownloadPath());
        Utils.deleteDirectory(materials.getAbsolutePath());
        Utils.deleteDirectory(Utils.RECORD_FOLDER);
        // open() waits for exactly five cells in the material grid, a count that rests on these
        // files; adding or removing one changes it.
        png(new File(materials, "board.png"), 320);
        png(new File(materials, "Lesson/1.png"), 200);
        png(new File(materials, "Lesson/2.png"), 240);
        // 10.png follows 2.png in page order, so pages are not sorted as plain strings.
        png(new File(materials, "Lesson/10.png"), 280);
        png(new File(materials, "Quiz/1.png"), 360);
        png(new File(materials, "Quiz/2.png"), 380);
    }

    @After
    public void tearDown() throws Exception {
        for (Object o : opened) {
            // The timer would keep running into later tests, so it is cancelled for each
            // RecorderActivity opened.
            if (o instanceof RecorderActivity && field(o, "screenshotTimer") != null) {
                ((java.util.Timer) field(o, "screenshotTimer")).cancel();
            }
            // EventBus.getDefault() is one instance shared by all tests, so a registration left
            // behind would receive events from the next test.
            if (EventBus.getDefault().isRegistered(o)) {
                EventBus.getDefault().unregister(o);
            }
        }
    }

    @Test
    public void opensOnAWhiteboardASingleImageOrAFolderOfPagesInPageOrder() throws Exception {
        open(null);
        // The whiteboard page has no image but is laid out, with the pen tool selected and the
        // toolbar shown.
        assertNull(page().getImageBitmap());
        assertTrue(page().getWidth() > 0 && rec.mIvPen.isSelected() && rec.mLlToolBar.getVisibility() == View.VISIBLE);
        open("board.png");
        assertEquals(320, page().getImageBitmap().getWidth());
        open("Lesson");
        List<Integer> widths = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            widths.add(page().getImageBitmap().getWidth());
            click(R.string.next_page);
        }
        // Next on the last page stays put, so the last width appears twice.
        assertEquals("[200, 240, 280, 280]", widths.toString());
    }

    @Test
    public void recordStartsTheMicrophoneRunsTheClockAndShowsPause() throws Exception {
        open(null);
        rec.mIvRecord.performClick();
        // The recorder's private MediaRecorder is taken by reflection to read its shadow's state,
        // source and output path.
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) field(recorder(), "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        // A whiteboard course is saved under the folder name "Recorder".
        assertEquals(Utils.RECORD_FOLDER + "Recorder/audio.m4a", mic.getOutputPath());
        assertEquals(R.drawable.ic_recorder_title_pause, shadowOf(rec.mIvRecord.getDrawable()).getCreatedFromResId());
        Host.idleFor(1600);
        String time = rec.mTvTime.getText().toString();
        // After 1600 ms the clock shows at least one second; the fixed-width "hh:mm:ss" text makes
        // the string comparison work.
        assertTrue(time, time.compareTo("00:00:01") >= 0 && time.startsWith("00:00:0"));
        // Starting to record on a whiteboard writes just these two records, before any stroke.
        assertEquals("whiteboard handscale", trace(recorder().getRecords()));
    }

    @Test
    public void penAndArrowStrokesTakeTheChosenColourAndWidthAndReachTheRecorder() throws Exception {
        open(null);
        draw(100, 100, 200, 150);
        // Strokes drawn before recording reach the page but not the recorder.
        assertEquals(0, recorder().getRecords().size());
        rec.mIvRecord.performClick();
        rec.mIvPenColor.performClick();
        menu(R.id.pen_color_4);
        assertEquals(GREEN, ((ColorDrawable) rec.mIvPenColor.getDrawable()).getColor());
        click(R.string.pen_thickness);
        menu(R.id.pen_width_thick);
        draw(100, 100, 200, 150);
        rec.mIvArrow.performClick();
        // Choosing the arrow tool hides the toolbar.
        assertEquals(View.GONE, rec.mLlToolBar.getVisibility());
        draw(300, 100, 400, 300);
        assertEquals("whiteboard handscale" + STROKE + STROKE, trace(recorder().getRecords()));
        List<JSONObject> pens = records(recorder().getRecords(), "startpen");
        assertEquals(rgba(GREEN) + " 9 2", pen(pens.get(0)));
        // The pen stroke is stored as mode 2 and the arrow as mode 1, both with the thick width 9
        // and the green colour in RGBA.
        assertEquals(rgba(GREEN) + " 9 1", pen(pens.get(1)));
        List<WBPath> paths = page().getPaintView().getPathList(false);
        assertEquals(2, paths.size());
        assertTrue(paths.get(0).mColor == GREEN && paths.get(0).mMode == 2 && paths.get(1).mMode == 1);
    }

    @Test
    public void undoHidesTheLastStrokeAndIsRecordedAsPenShow() throws Exception {
        open(null);
        rec.mIvRecord.performClick();
        draw(100, 100, 200, 150);
        draw(300, 100, 400, 300);
        click(R.string.undo);
        List<WBPath> paths = page().getPaintView().getPathList(false);
        // Undo hides only the last stroke.
        assertTrue(paths.get(0).bShow && !paths.get(1).bShow);
        List<JSONObject> show = records(recorder().getRecords(), "penshow");
        assertEquals(1, show.size());
        // The penshow record points at the hidden path through its mIndex.
        assertEquals(paths.get(1).mIndex, show.get(0).getInt("penindex"));
        assertEquals("no", show.get(0).getString("penshow"));
    }

    @Test
    public void pageTurnsWhiteboardsAndImportsGoIntoTheCourseInPageOrder() throws Exception {
        open("Lesson");
        // A photo taken before recording adds a page and records nothing.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        click(R.string.take_pic);
        Intent camera = shadowOf(rec).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        png(photo, 300);
        // The photo is inserted after the current page and shown.
        result(camera, null);
        assertEquals(300, page().getImageBitmap().getWidth());
        // The photo was imported before recording started, so the recorder has nothing yet.
        assertEquals(0, recorder().getRecords().size());
        rec.mIvRecord.performClick();
        click(R.string.previous_page);
        click(R.string.next_page);
        click(R.string.previous_page);
        Bitmap shown = page().getImageBitmap();
        importMenu(R.id.tvMaterial);   // the first import writes the thumbnail; the page keeps its image
        assertFalse(shown.isRecycled());
        pick("Quiz");
        assertEquals(360, page().getImageBitmap().getWidth());
        importMenu(R.id.tvWhiteboard);
        importMenu(R.id.tvMaterial);
        pick("board.png");
        importMenu(R.id.tvImage);
        Intent gallery = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = png(new File(materials.getParentFile(), "DCIM/g.png"), 340);
        result(gallery, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(340, page().getImageBitmap().getWidth());
        String name = photo.getName();
        // Page records read "sortid name direction". Recording begins on the photo with direction
        // 0. Previous gives 1 and next gives 2, while each import is recorded with 0. Names are
        // taken after the first underscore.
        assertEquals("pdfpage " + name + " 0|pdfpage 1.png 1|pdfpage " + name + " 2|pdfpage 1.png 1|pdfpage 1.png 0|"
                + "whiteboard 0|pdfpage board.png 0|pdfpage g.png 0", pages(recorder().getRecords()));

        File course = save(false);
        // In the saved course each source is renamed by order of first use: Lesson's page 1.png,
        // Quiz's page 2.png, the whiteboard 3, board 4.png, the gallery picture 5.png and the
        // photo 6.jpg. The imports read back with direction 2.
        assertEquals("pdfpage 6.jpg 0|pdfpage 1.png 1|pdfpage 6.jpg 2|pdfpage 1.png 1|pdfpage 2.png 2|whiteboard 2|"
                + "pdfpage 4.png 2|pdfpage 5.png 2", pages(load(course).getRecords()));
        // Index i holds the source of saved file i+1; the null entry skips number 3, the
        // whiteboard, which has no image file.
        File[] sources = {new File(materials, "Lesson/1.png"), new File(materials, "Quiz/1.png"), null,
                new File(materials, "board.png"), picked, photo};
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                // The saved pages must match their sources byte for byte.
                assertArrayEquals(Files.readAllBytes(sources[i].toPath()),
                        Files.readAllBytes(new File(course, (i + 1) + (i == 5 ? ".jpg" : ".png")).toPath()));
            }
        }
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedBecomesAPage() throws Exception {
        open(null);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        click(R.string.take_pic);
        Intent camera = shadowOf(rec).getNextStartedActivityForResult().intent;
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300);
        // The controller's recreate() hands back a new instance, which also needs tearDown's
        // cleanup.
        rec = controller.recreate().get();
        opened.add(rec);
        result(camera, null);
        // The result delivered to the recreated screen still becomes the shown page.
        assertEquals(300, page().getImageBitmap().getWidth());
    }

    @Test
    public void aPinchZoomsThePageAndIsRecorded() throws Exception {
        open("board.png");
        rec.mIvRecord.performClick();
        TouchView tv = page();
        float before = tv.getCurrentBitmapRect().width();
        touch(MotionEvent.ACTION_DOWN, 250, 150);
        // The second finger's pointer index is shifted into the action, as Android encodes
        // ACTION_POINTER_DOWN for pointer 1.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 150, 450, 350);
        touch(MotionEvent.ACTION_MOVE, 230, 130, 470, 370);
        touch(MotionEvent.ACTION_MOVE, 200, 100, 500, 400);
        // The fingers start 200 px apart on each axis and end 400 by 370 apart, so the image grows
        // by well over 1.5 times.
        touch(MotionEvent.ACTION_MOVE, 150, 50, 550, 420);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 50, 550, 420);
        touch(MotionEvent.ACTION_UP, 150, 50);
        float zoom = tv.getCurrentBitmapRect().width() / before;
        assertTrue("zoom " + zoom, zoom > 1.5f);
        List<JSONObject> scale = records(recorder().getRecords(), "handscale");
        // One handscale comes from the start of recording and one from the pinch.
        assertEquals(2, scale.size());
        // The recorded scale matches the measured change in the bitmap rectangle's width to within
        // 0.01.
        assertEquals(zoom, scale.get(1).getDouble("handscale"), 0.01);
        assertEquals("pdfpage", trace(recorder().getRecords()).split(" ")[0]);
    }

    @Test
    public void backAsksToSaveWritesTheCourseAndTheCourseTabListsIt() throws Exception {
        open("board.png");
        // The import menu opened and closed before recording leaves the save its thumbnail.
        click(R.string.do_import);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        rec.mIvRecord.performClick();
        draw(300, 100, 400, 300);
        // This 1500 ms of recording is what the later total-time check at >= 1500 relies on.
        Host.idleFor(1500);
        File course = save(true);
        assertEquals("[1.png, audio.m4a, index.htm, stroke_0, thumbnail.jpg, video.ini]", list(course));
        // The course folder is named after the material without its extension, and it is the only
        // course.
        assertEquals("[board]", list(course.getParentFile()));
        // The thumbnail is read back at a height of 240.
        assertEquals(240, BitmapFactory.decodeFile(new File(course, "thumbnail.jpg").getPath()).getHeight());
        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(course, "index.htm").toPath()), "UTF-8"));
        assertEquals("[\"1.png\"]", index.getJSONArray("images").toString());
        assertEquals(3, index.getJSONArray("operation").getJSONObject(1).getInt("recordType"));

        // The recorder is torn down and MainActivity brought back, as when the user returns from
        // recording.
        controller.pause().stop().destroy();
        main.restart().resume();
        MainActivity home = main.get();
        assertTrue(((android.widget.RadioButton) home.findViewById(R.id.rbCourse)).isChecked());
        // courseFragment is private to MainActivity, so it is reached by reflection.
        final GridView grid = ((PullToRefreshGridView) ((Fragment) field(home, "courseFragment")).getView()
                .findViewById(R.id.material_grid)).getRefreshableView();
        Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000);
        CourseItem item = (CourseItem) grid.getAdapter().getItem(0);
        assertEquals("board", item.getCourseName());
        assertTrue(new File(item.getLocalCourseImagePath()).isFile());
        TextView duration = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvDuration);
        long total = item.getLocalCourseware().getTotalTime();
        // The cell shows the courseware's total time formatted by Utils.getDateFormat.
        assertTrue(total >= 1500 && duration.getText().toString().equals(Utils.getDateFormat(total)));
    }

    @Test
    public void aSecondSessionOnTheSameRecorderIsSavedInItsOwnFolderFromItsFirstPage() throws Exception {
        open("board.png");
        rec.mIvRecord.performClick();
        draw(300, 100, 400, 300);
        recorder().stop(false, true);
        // The first session's files must be on disk before a second session starts on the same
        // recorder.
        Host.idleUntil(() -> new File(Utils.RECORD_FOLDER, "board/video.ini").isFile(), 10000);
        PageInfo info = rec.getCurrentPageInfo();
        // The second session starts on the page currently shown.
        recorder().record(0, info, null, info.getPath(), false);
        draw(100, 300, 400, 100);
        File course = save(false);
        // The name "board" is taken, so the second session is saved as "board-1".
        assertEquals("board-1", course.getName());
        assertTrue(list(course), new File(course, "video.ini").isFile() && new File(course, "1.png").isFile());
        // The second course opens with its own page record, not the first session's state.
        assertEquals("pdfpage", trace(load(course).getRecords()).split(" ")[0]);
    }

    @Test
    public void aSavedCourseReadsBackItsPagesStrokesColoursWidthsAndUndo() throws Exception {
        open("Lesson");
        rec.mIvPenColor.performClick();
        menu(R.id.pen_color_4);
        click(R.string.pen_thickness);
        menu(R.id.pen_width_thick);
        rec.mIvRecord.performClick();
        // Captured before drawing, so the stored coordinates can be checked against this
        // rectangle's left and top.
        android.graphics.RectF shown = page().getCurrentBitmapRect();
        draw(200, 100, 300, 150);
        click(R.string.undo);
        draw(300, 100, 400, 300);
        click(R.string.next_page);
        rec.mIvPenColor.performClick();
        menu(R.id.pen_color_1);
        click(R.string.pen_thickness);
        menu(R.id.pen_width_thin);
        draw(100, 300, 400, 100);
        Host.idleFor(1000);
        File course = save(false);

        Courseware ini = BinaryReader.getIni(new File(course, "video.ini").getPath());
        assertEquals("Lesson", ini.getTitle());
        assertTrue(ini.getTotalTime() >= 1000);
        ArrayList<RecorderUtils.RecordItem> records = load(course).getRecords();
        // Undo records a single penshow between two strokes, and turning to the next page records
        // a pdfpage before the third stroke.
        assertEquals("pdfpage handscale" + STROKE + " penshow" + STROKE + " pdfpage" + STROKE, trace(records));
        assertEquals("pdfpage 1.png 0|pdfpage 2.png 2", pages(records));
        List<JSONObject> pens = records(records, "startpen");
        // Each startpen keeps the colour and width set when it was drawn, so the two strokes
        // before the page turn differ from the one after it.
        assertEquals(rgba(GREEN) + " 9 2|" + rgba(GREEN) + " 9 2|" + rgba(BLUE) + " 2 2",
                pen(pens.get(0)) + "|" + pen(pens.get(1)) + "|" + pen(pens.get(2)));
        JSONObject undo = records(records, "penshow").get(0);
        // The undo hides the first stroke, the one drawn before it.
        assertEquals(pens.get(0).getInt("penindex"), undo.getInt("penindex"));
        assertEquals("no", undo.getString("penshow"));
        JSONObject first = records(records, "freepen").get(0).getJSONArray("freepen").getJSONObject(0);
        // Stored x is relative to the image rectangle: with a left of 40, a touch at 200 is saved
        // as 160.
        assertEquals(200 - shown.left, first.getDouble("relativex"), 0.01);
        assertEquals(100 - shown.top, first.getDouble("relativey"), 0.01);
    }

    @Test
    public void aWhiteboardRecordingThatTurnsAwayAndBackSavesAndPlaysBack() throws Exception {
        open(null);
        rec.mIvRecord.performClick();
        draw(100, 100, 200, 150);
        importMenu(R.id.tvWhiteboard);
        draw(300, 100, 400, 300);
        click(R.string.previous_page);
        draw(100, 300, 400, 100);
        File course = save(false);
        Loader loader = load(course);
        // Every turn between boards, back or forth, is recorded as whiteboard.
        assertEquals("whiteboard handscale" + STROKE + " whiteboard" + STROKE + " whiteboard" + STROKE, trace(loader.getRecords()));

        final long total = BinaryReader.getIni(new File(course, "video.ini").getPath()).getTotalTime();
        // Player measures the track through the media player, reported here as the course's
        // recorded total plus 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) total + 300, 0));
        // A plain Activity hosts a bare SlideSwitcher, so Player runs without PlayActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SlideSwitcher switcher = new SlideSwitcher(host);
        host.setContentView(switcher);
        Player player = new Player(host, new Handler(Looper.getMainLooper()));
        final boolean[] done = {false};
        player.setOnPlaybackCompletionListener((p, path) -> done[0] = true);
        player.play(switcher, course.getPath(), loader.getRecordTracks(), loader.getRecords(), 800, 432);
        // Up to 300 rounds, each advancing the main looper by 20 ms and sleeping 20 ms of real
        // time for work off the main thread.
        for (int i = 0; i < 300 && !done[0]; i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(done[0]);
        // The board playback ends on still has replayed strokes.
        assertFalse(PlayActivityTest.page(switcher).getPaintView().getPathList(true).isEmpty());
    }

    // ---- the user's side

    /** Starts MainActivity and clicks the cell of the material (null: the whiteboard cell). */
    private void open(String name) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final GridView grid = ((PullToRefreshGridView) main.get().findViewById(R.id.material_grid)).getRefreshableView();
        // The grid fills asynchronously; waiting up to 10 s for all five cells avoids clicking a
        // half-built list.
        Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5, 10000);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MaterialListItem item = (MaterialListItem) grid.getAdapter().getItem(i);
            // Null selects the whiteboard cell (item type 2) and clicks its llImport view;
            // otherwise the file cell whose name matches gets its ivImage clicked.
            if (name == null ? item.getItemType() == 2 : item.isFile() && name.equals(item.getFile().getName())) {
                grid.getAdapter().getView(i, null, grid).findViewById(name == null ? R.id.llImport : R.id.ivImage).performClick();
            }
        }
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is stopped before the recorder starts, as when one screen covers another,
        // and later tests restart it.
        main.pause().stop();
        controller = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        rec = controller.get();
        opened.add(main.get());
        opened.add(rec);
        // Lets the screen's posted layout and page loading run before the test touches it.
        idle(100);
    }

    private void click(int text) throws Exception {
        ArrayList<View> views = new ArrayList<View>();
        // Matches visible text or content description and clicks the first match, so two views
        // with the same text would make this ambiguous.
        rec.getWindow().getDecorView().findViewsWithText(views, rec.getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
        idle(100);
    }

    private void menu(int id) throws Exception {
        // Uses the popup window the application opened last.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle(100);
    }

    private void importMenu(int id) throws Exception {
        click(R.string.do_import);
        menu(id);
    }

    private void pick(String material) throws Exception {
        // Clicks every entry of the file dialog whose file name matches, then lets the import run.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MaterialListItem) list.getAdapter().getItem(i)).getFile().getName().equals(material)) {
                list.performItemClick(null, i, i);
            }
        }
        idle(100);
    }

    /** The picker or camera hands its result back: the screen is stopped meanwhile, as on a device. */
    private void result(Intent request, Intent data) throws Exception {
        // The screen is stopped and restarted before the result arrives and resumed after, which
        // is the order in which a real result is delivered.
        controller.pause().stop().restart();
        shadowOf(rec).receiveResult(request, Activity.RESULT_OK, data);
        controller.resume();
        idle(100);
    }

    /** One finger from (x0, y0) to (x1, y1) in three moves. */
    private void draw(float x0, float y0, float x1, float y1) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 3; i++) {
            // For draw(100, 100, 200, 150) the moves land at about (133.3, 116.7), (166.7, 133.3)
            // and (200, 150), and the finger lifts at (200, 150).
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(int action, float... xy) throws Exception {
        // Each x, y pair is one pointer, with ids 0 to n-1 in argument order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Built as a finger on a touchscreen at the current uptime, sent to the page shown, then
        // recycled.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        page().dispatchTouchEvent(e);
        e.recycle();
        // Gives the page's posted handling 20 ms after each event.
        idle(20);
    }

    /** Stops from Back or the record button, confirms the save dialog and waits for the course files. */
    private File save(boolean back) throws Exception {
        File audio = new File(shadowOf((MediaRecorder) field(recorder(), "mediaRecorder")).getOutputPath());
        Files.write(audio.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        if (back) {
            click(R.string.back);
        } else {
            rec.mIvRecord.performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The course folder is the directory the microphone was writing into.
        final File course = audio.getParentFile();
        // Waits for both: the screen finishes before index.htm appears.
        Host.idleUntil(() -> rec.isFinishing() && new File(course, "index.htm").isFile(), 10000);
        return course;
    }

    // ---- reading back

    private TouchView page() {
        return PlayActivityTest.page(rec.mSwitcher);
    }

    private Recorder recorder() throws Exception {
        return field(rec, "mRecorder");
    }

    static Loader load(File course) throws Exception {
        // Loads video.ini with the application context and a main-looper handler, waits up to 5 s
        // for the callback and fails unless it reports success.
        final Loader loader = new Loader(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        final boolean[] ok = {false, false};
        loader.startload(new File(course, "video.ini").getPath(), (l, path, success) -> {
            ok[0] = true;
            ok[1] = success;
        });
        Host.idleUntil(() -> ok[0], 5000);
        assertTrue(ok[1]);
        return loader;
    }

    /** The sort ids of the records, in order. */
    private static String trace(List<RecorderUtils.RecordItem> records) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (RecorderUtils.RecordItem item : records) {
            sb.append(sb.length() > 0 ? " " : "").append(new JSONObject(item.mJSONString).getString("sortid"));
        }
        return sb.toString();
    }

    /** The page records: sort id, page file name (without the recorder's page id) and direction. */
    private static String pages(List<RecorderUtils.RecordItem> records) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (RecorderUtils.RecordItem item : records) {
            JSONObject j = new JSONObject(item.mJSONString);
            // Null when the record has no page name, as for a whiteboard.
            String name = j.optString("pagename", null);
            // Only records with a direction, the page records, are listed.
            if (j.has("direction")) {
                sb.append(sb.length() > 0 ? "|" : "").append(j.getString("sortid"))
                        .append(name == null ? "" : " " + name.substring(name.indexOf('_') + 1)).append(" ").append(j.getInt("direction"));
            }
        }
        return sb.toString();
    }

    private static List<JSONObject> records(List<RecorderUtils.RecordItem> records, String sortid) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (RecorderUtils.RecordItem item : records) {
            JSONObject j = new JSONObject(item.mJSONString);
            if (sortid.equals(j.getString("sortid"))) {
                out.add(j);
            }
        }
        return out;
    }

    private static String pen(JSONObject startpen) throws Exception {
        // Reads as "colour width mode", with the width cut to an int.
        return startpen.getLong("pencolor") + " " + (int) startpen.getDouble("penwidth") + " " + startpen.getInt("mode");
    }

    /** The colour as the course stores it: RGBA. */
    private static long rgba(int argb) {
        // Moves alpha to the low byte: 0x80112233 becomes 0x11223380. Using long keeps the result
        // positive, where a signed int shift would not be for a red channel of 0x80 or more.
        return ((long) (argb & 0xFFFFFF) << 8) | ((argb >>> 24) & 0xFF);
    }

    private static String list(File dir) {
        String[] names = dir.list();
        // File.list() returns names in no set order, so they are sorted before comparing.
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running anything due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own runtime class, not on
        // superclasses. The result is cast unchecked to whatever type the caller assigns it to.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** The device's media provider, as far as a camera request with a file EXTRA_OUTPUT needs it (scanning the file). */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations return null or 0.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File png(File file, int width) throws Exception {
        // Creates subfolders such as Lesson or DCIM as needed.
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(width, 150, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with an opaque colour derived from the width, such as 0xFF0000C8 for
        // 200, so the page files also differ in content.
        bmp.eraseColor(0xFF000000 | width);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
