package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.TestServer;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.dialogs.ShareDialog;
import com.jallato.iemaker2.fragment.CourseFragment;
import com.jallato.iemaker2.fragment.MaterialFileFragment;
import com.jallato.iemaker2.record.Player;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.xml.Loader;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.SlideSwitcher;
import com.jallato.iemaker2.views.TouchView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing a course that RecorderActivity recorded: the first test to need it records the course
 * from the example material's cell (a stroke on page 1, next page, a stroke on page 2, back to
 * page 1), later tests put a copy of that folder back. The course cell opens PlayActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private static final String EXAMPLE = "示例讲义.pdf";
    private static final String NAME = "示例讲义";
    /** The audio's length as the media player reads it (the recording itself lasts about 3 s). */
    private static final int AUDIO_MS = 6000;

    /** A copy of the recorded course folder, and its record times by kind, from the first recording. */
    private static File saved;
    private static Map<String, List<Long>> times;

    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    private MainActivity main;
    private MediaPlayer player;

    @Before
    public void setUp() {
        for (File f : new File(StorageUtil.getMaterialFileDownloadPath()).listFiles()) {
            if (!f.getName().equals(EXAMPLE)) {
                StorageUtil.deleteMaterialFile(f.getName());
            }
        }
        Utils.deleteDirectory(Utils.RECORD_FOLDER);
        new File(Utils.RECORD_FOLDER).mkdirs();
        // The host's part: the media player knows the audio's length, as it would from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void opensOnTheCourseNameAndClosesWithoutACourseFolder() throws Exception {
        PlayActivity play = open();
        assertEquals(NAME, ((TextView) play.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, play.findViewById(R.id.ivPlay).getVisibility());
        assertTrue(player == null);

        PlayActivity.open(main, new CourseItem());
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).create();
        assertEquals("读取课件文件错误", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void theBigButtonPlaysPagesStrokesProgressAndTime() throws Exception {
        PlayActivity play = open();
        play(play, R.id.ivPlay);
        assertEquals(View.GONE, play.findViewById(R.id.ivPlay).getVisibility());
        at(play, AUDIO_MS - 1000);
        assertEquals("1.png 1", page(play));
        // The maximum is the sum of the tracks as the media player measures them, not the recorded time.
        assertEquals(AUDIO_MS, bar(play).getMax());
        assertEquals(AUDIO_MS - 1000, bar(play).getProgress());
        assertEquals("00:05/00:06", ((TextView) play.findViewById(R.id.play_tv_time)).getText().toString());

        // Played again on the same Player, as the recording screens replay, the time starts over.
        Loader course = RecorderActivityTest.load(new File(Utils.RECORD_FOLDER, NAME));
        ((Player) RecorderActivityTest.field(play, "mPlayback")).play((SlideSwitcher) play.findViewById(R.id.switcher),
                new File(Utils.RECORD_FOLDER, NAME).getPath(), course.getRecordTracks(), course.getRecords(), 800, 480);
        at(play, 1000);
        assertEquals("00:01/00:06", ((TextView) play.findViewById(R.id.play_tv_time)).getText().toString());
    }

    @Test
    public void audioThePlayerCannotReadLeavesThePlayButtonUp() throws Exception {
        PlayActivity play = open();
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        play.findViewById(R.id.play_btn).performClick();
        Host.idleUntil(() -> bar(play).getMax() != 100, 5000);
        assertEquals(View.VISIBLE, play.findViewById(R.id.ivPlay).getVisibility());
    }

    @Test
    public void strokesAndPageTurnsComeAtTheirRecordedTimes() throws Exception {
        PlayActivity play = open();
        play(play, R.id.play_btn);
        at(play, time("startpen", 0));
        assertEquals("1.png 0", page(play));
        at(play, time("endpen", 0) + 1);
        assertEquals("1.png 1", page(play));
        at(play, time("pdfpage", 1));
        assertEquals("1.png 1", page(play));
        at(play, time("pdfpage", 1) + 1);
        assertEquals("2.png 0", page(play));
        at(play, time("endpen", 1) + 1);
        assertEquals("2.png 1", page(play));
        // Back on page 1, its stroke is there again.
        at(play, time("pdfpage", 2) + 1);
        assertEquals("1.png 1", page(play));
    }

    @Test
    public void theSmallButtonPausesAndResumesTheBigOneOnlyResumesLeavingPauses() throws Exception {
        PlayActivity play = open();
        View small = play.findViewById(R.id.play_btn);
        View big = play.findViewById(R.id.ivPlay);
        play(play, R.id.play_btn);
        at(play, 1000);
        small.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, big.getVisibility());
        Host.idleFor(300);
        assertEquals(1000, player.getCurrentPosition());
        small.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, big.getVisibility());
        small.performClick();
        big.performClick();
        assertTrue(player.isPlaying());
        controllers.get(controllers.size() - 1).pause();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, big.getVisibility());
    }

    @Test
    public void theEndOfTheAudioClosesTheScreen() throws Exception {
        PlayActivity play = open();
        play(play, R.id.play_btn);
        at(play, AUDIO_MS - 1);
        assertFalse(play.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertTrue(play.isFinishing());
        assertEquals(AUDIO_MS, bar(play).getProgress());
        assertEquals("00:06/00:06", ((TextView) play.findViewById(R.id.play_tv_time)).getText().toString());
        // The sync timer ends with the last track.
        assertNull(RecorderActivityTest.field(RecorderActivityTest.field(play, "mPlayback"), "mPlayingTimer"));
    }

    @Test
    public void uploadMarksTheCourseUploadedAndShareGivesItsUrl() throws Exception {
        MainActivityTest.login();
        PlayActivity play = open();
        play.findViewById(R.id.tvShare).performClick();
        assertEquals("http://www.share.example", latestShareDialog().getShareUrl());

        play.findViewById(R.id.tvUpload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        play.findViewById(R.id.tvShare).performClick();   // the same screen shares the server's URL at once
        String url = latestShareDialog().getShareUrl();
        assertTrue(url, url.startsWith(TestServer.url() + "/courses/"));
        // The course tab reloads with the course marked uploaded.
        Host.idleUntil(() -> {
            GridView g = grid(CourseFragment.class, 1);
            return g.getAdapter().getView(0, null, g).findViewById(R.id.ivUploaded).getVisibility() == View.VISIBLE;
        }, 5000);
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("video.ini", "audio.m4a", "1.png", "2.png", "stroke_0")));
    }

    @Test
    public void deleteRemovesTheFolderReloadsTheCourseTabAndCloses() throws Exception {
        PlayActivity play = open();
        play.findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("删除成功"));
        assertFalse(new File(Utils.RECORD_FOLDER, NAME).exists());
        assertTrue(play.isFinishing());
        grid(CourseFragment.class, 0);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Opens the course from its cell in the course tab. The first time, the course is recorded the
     * way a user records it; later, the saved copy of its folder is put back.
     */
    private PlayActivity open() throws Exception {
        if (main == null) {
            if (saved != null) {
                File course = new File(Utils.RECORD_FOLDER, NAME);
                course.mkdirs();
                for (File f : saved.listFiles()) {
                    Files.copy(f.toPath(), new File(course, f.getName()).toPath());
                }
            }
            main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            if (saved == null) {
                record();
            }
        }
        main.findViewById(R.id.rbCourse).performClick();
        GridView grid = grid(CourseFragment.class, 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivImage).performClick();
        return start(PlayActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * The example material's cell opens RecorderActivity; record, a stroke on page 1, next page, a
     * stroke on page 2, previous page, stop and save; about half a second between steps. The
     * audio file is written as the microphone would have written it.
     */
    private void record() throws Exception {
        GridView grid = grid(MaterialFileFragment.class, 3);
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.ivImage).performClick();
        RecorderActivity rec = start(RecorderActivity.class, shadowOf(main).getNextStartedActivity());
        View bar = rec.findViewById(R.id.recorder_title_bar);
        rec.findViewById(R.id.ivRecord).performClick();
        Host.idleFor(500);
        stroke(page(rec.mSwitcher));
        Host.idleFor(500);
        find(bar, rec.getString(R.string.next_page)).performClick();
        Host.idleFor(500);
        stroke(page(rec.mSwitcher));
        Host.idleFor(500);
        find(bar, rec.getString(R.string.previous_page)).performClick();
        Host.idleFor(500);
        rec.findViewById(R.id.ivRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> rec.isFinishing(), 10000);
        File course = new File(Utils.RECORD_FOLDER, NAME);
        FileOutputStream os = new FileOutputStream(new File(course, "audio.m4a"));
        os.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        os.close();

        saved = Files.createTempDirectory("course").toFile();
        for (File f : course.listFiles()) {
            Files.copy(f.toPath(), new File(saved, f.getName()).toPath());
        }
        times = new HashMap<String, List<Long>>();
        for (RecorderUtils.RecordItem item : RecorderActivityTest.load(course).getRecords()) {
            String kind = new JSONObject(item.mJSONString).getString("sortid");
            if (!times.containsKey(kind)) {
                times.put(kind, new ArrayList<Long>());
            }
            times.get(kind).add(item.mStartTime);
        }
    }

    /** The page shown by a switcher. */
    static TouchView page(SlideSwitcher switcher) {
        return (TouchView) ((RelativeLayout) switcher.getCurrentView()).getChildAt(0);
    }

    /** A finger stroke on a page, from (40,40) to (160,100). */
    static void stroke(View tv) {
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        for (int i = 1; i <= 3; i++) {
            tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40 + 40 * i, 40 + 20 * i, 0));
        }
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 100, 0));
    }

    /** The n-th recorded time (ms into the audio) of a kind of record. */
    private static long time(String kind, int n) {
        return times.get(kind).get(n);
    }

    /**
     * Taps a play button and waits for the audio to start. From here on the clock moves only when
     * the test moves it: drawing frames no longer advance it.
     */
    private void play(PlayActivity play, int button) throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        play.findViewById(button).performClick();
        Host.idleUntil(() -> player != null && player.isPlaying(), 5000);
    }

    /** Plays on to ms into the audio and lets the sync timer catch up (it shows the position on the bar). */
    private void at(PlayActivity play, long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - player.getCurrentPosition()));
        Host.idleUntil(() -> bar(play).getProgress() == ms, 5000);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page shown, as its image file and the number of strokes replayed on it: "1.png 1". */
    private static String page(PlayActivity play) {
        TouchView tv = page((SlideSwitcher) play.findViewById(R.id.switcher));
        Bitmap bmp = tv.getImageBitmap();
        return new File(shadowOf(bmp).getCreatedFromPath()).getName() + " " + tv.getPaintView().getPathList(true).size();
    }

    private static ProgressBar bar(PlayActivity play) {
        return (ProgressBar) play.findViewById(R.id.pgr_bar);
    }

    private static ShareDialog latestShareDialog() {
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    private GridView grid(Class<? extends Fragment> type, int count) throws Exception {
        GridView[] grid = new GridView[1];
        Host.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    grid[0] = ((PullToRefreshGridView) f.getView().findViewById(R.id.material_grid)).getRefreshableView();
                }
            }
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() == count;
        }, 10000);
        return grid[0];
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
