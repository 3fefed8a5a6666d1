/*
 * Builds a short two-track-free lesson timeline of page, pen, zoom, laser and clear records on one
 * audio track, and stores it in a temporary folder before each test. The tests then check the
 * stored header, the loaded track, and every record's order, start time and values, including the
 * renamed page image. The add helper chains end times so each record ends where the next starts,
 * and the load helper waits on the Loader's callback before the assertions read its result.
 */
package com.jallato.iemaker2.record.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.record.RecorderUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Writes a course through Writer (BinaryWriter) from records built the way Recorder builds them,
 * then reads it back with BinaryReader and Loader.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseFileTest {

    /**
     * Every record and the single track carry this name, and the loader is expected to return it
     * on each record.
     */
    private static final String AUDIO = "audio.m4a";
    /**
     * Written as the recording start and read back unchanged by getIni.
     */
    private static final long START = 1700000000000L;
    /**
     * Used at once as the track length, the header's total time and the last record's end time.
     */
    private static final long DURATION = 5000;
    // Recorder's RGBA form of pen colour 0xFFFF0000.
    private static final long RED_RGBA = 0xFF0000FFL;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String mFolder;
    private ArrayList<RecorderUtils.RecordItem> mRecords;

    @Before
    public void writeCourse() throws Exception {
        // Set before writing so the stored header carries a known virtual size.
        Courseware.setVWidth(1280);
        Courseware.setVHeight(800);
        mFolder = tmp.getRoot().getAbsolutePath() + File.separator;
        // The page copy Recorder makes: "<pageid>_<file>".
        FileOutputStream os = new FileOutputStream(mFolder + "1_p1.png");
        os.write(new byte[]{1, 2, 3});
        os.close();

        // Two pdfpage records point at the same copy with directions 0 and 1 around a whiteboard
        // with direction 2, so renaming and a page without an image are both covered.
        mRecords = new ArrayList<RecorderUtils.RecordItem>();
        add(0, page("pdfpage", "1_p1.png", 0, 1));
        add(100, new JSONObject().put("sortid", "startpen").put("pencolor", RED_RGBA)
                .put("penwidth", 6f).put("penindex", 0).put("mode", 2));
        add(120, points("freepen", 10.5f, 20.25f).put("mode", 2));
        add(140, points("freepen", 30f, 40f).put("mode", 2));
        add(160, points("endpen", 30f, 40f).put("mode", 2));
        add(200, new JSONObject().put("sortid", "penshow").put("penindex", 0).put("penshow", "no"));
        add(300, new JSONObject().put("sortid", "handscale").put("handscale", 1.5f)
                .put("scalepoint", point(100f, 200f)));
        add(1000, page("whiteboard", null, 2, 2));
        add(1100, new JSONObject().put("sortid", "laser").put("laser", point(50f, 60f)).put("show", "yes"));
        add(1150, new JSONObject().put("sortid", "laser").put("laser", point(55f, 65f)).put("show", "no"));
        add(1200, new JSONObject().put("sortid", "penclear"));
        add(2000, page("pdfpage", "1_p1.png", 1, 1));
        // add only closes the previous record, so the last one, starting at 2000, is given its end
        // here: 5000.
        mRecords.get(mRecords.size() - 1).mEndTime = DURATION;

        // The writer is expected to leave video.ini in mFolder, which every test reads.
        new Writer(RuntimeEnvironment.getApplication(), mFolder, "lesson")
                .write("lesson", mRecords, tracks(), START, DURATION);
    }

    @Test
    public void getIniReadsCourseHeader() throws Exception {
        Courseware courseware = BinaryReader.getIni(mFolder + "video.ini");

        assertEquals("lesson", courseware.getTitle());
        assertEquals(START, (long) courseware.getStartRecordTime());
        assertEquals(DURATION, (long) courseware.getTotalTime());

        // A header without a size takes the screen's, and is written again with all its fields.
        File old = tmp.newFile("old.ini");
        // A header holding only a title, so getIni must fill in the rest.
        Files.write(old.toPath(), "MircoVideo={\"title\":\"old\"}".getBytes("UTF-8"));
        courseware = BinaryReader.getIni(old.getPath());
        // The height falls back to the screen height reported by IEMakerApp.
        assertEquals(IEMakerApp.getHPixels(), courseware.getVHeight(), 0);
        StringBuilder header = new StringBuilder();
        // Encoding again must keep the fields that were read, here the title.
        courseware.encode(header);
        assertTrue(header.toString(), header.toString().contains("\"title\":\"old\""));
    }

    @Test
    public void getIniReturnsNullForMissingFile() {
        // A path in a folder that does not exist gives null instead of an exception.
        assertNull(BinaryReader.getIni(mFolder + "none/video.ini"));
    }

    @Test
    public void loaderRebuildsTheTrackAndTheRecordsInOrderWithTheirValues() throws Exception {
        Result result = load(mFolder + "video.ini");
        assertTrue(result.success);
        // The callback must reach the caller through the main-looper Handler given to the Loader.
        assertTrue(result.onMainThread);
        assertEquals(mFolder + "video.ini", result.path);

        RecorderUtils.RecordTrackItem track = result.loader.getRecordTracks().get(0);
        assertEquals(AUDIO, track.mTitle);
        assertEquals(DURATION, track.mDuration);

        List<RecorderUtils.RecordItem> records = result.loader.getRecords();
        List<String> sortids = new ArrayList<String>();
        // The loaded list is compared index by index, so it must keep the written order and start
        // times, and each record must keep the audio track name.
        for (int i = 0; i < records.size(); i++) {
            sortids.add(json(records, i).getString("sortid"));
            assertEquals(mRecords.get(i).mStartTime, records.get(i).mStartTime);
            assertEquals(AUDIO, records.get(i).mTrackName);
        }
        assertEquals(Arrays.asList("pdfpage", "startpen", "freepen", "freepen", "endpen", "penshow",
                "handscale", "whiteboard", "laser", "laser", "penclear", "pdfpage"), sortids);

        JSONObject first = json(records, 0);
        JSONObject board = json(records, 7);
        JSONObject back = json(records, 11);

        // The page file was renamed to its play-order name, which Player loads from the folder.
        assertEquals("1.png", first.getString("pagename"));
        assertTrue(new File(mFolder + "1.png").isFile());
        assertEquals("1.png", back.getString("pagename"));
        // A whiteboard without an image has no page name, so Player draws a blank board.
        assertTrue(board.isNull("pagename"));
        // Directions 0, 2, 1 and page ids 1, 2, 1 come straight from the three page() calls in
        // writeCourse.
        assertEquals(Arrays.asList(0, 2, 1), Arrays.asList(first.getInt("direction"),
                board.getInt("direction"), back.getInt("direction")));
        assertEquals(Arrays.asList(1L, 2L, 1L), Arrays.asList(first.getLong("pageid"),
                board.getLong("pageid"), back.getLong("pageid")));
        // The float 800f given to page() comes back as the string 800, so loaded screen sizes are
        // read as strings.
        assertEquals("800", first.getString("screen_width"));
        assertEquals("600", board.getString("screen_height"));

        JSONObject start = json(records, 1);
        assertEquals(0, start.getInt("penindex"));
        // Pen width and colour are also read back as strings and parsed before comparing.
        assertEquals(6f, Float.valueOf(start.getString("penwidth")), 0f);
        assertEquals(RED_RGBA, (long) Long.valueOf(start.getString("pencolor")));
        assertEquals(2, start.getInt("mode"));
        assertPoint(json(records, 2).getJSONArray("freepen"), 10.5, 20.25);
        assertPoint(json(records, 4).getJSONArray("freepen"), 30, 40);
        assertEquals("no", json(records, 5).getString("penshow"));
        assertEquals(1.5, json(records, 6).getDouble("handscale"), 0);
        // The zoom centre keeps its point array form alongside the scale factor.
        assertPoint(json(records, 6).getJSONArray("scalepoint"), 100, 200);
        assertPoint(json(records, 8).getJSONArray("laser"), 50, 60);
        assertEquals("yes", json(records, 8).getString("show"));
        // The two laser records differ only in their show flag, yes then no.
        assertEquals("no", json(records, 9).getString("show"));
    }

    @Test
    public void loaderFailsWithoutAudioTrack() throws Exception {
        // A separate folder keeps this write from touching the course written in setup.
        String folder = tmp.newFolder("silent").getAbsolutePath() + File.separator;
        new Writer(RuntimeEnvironment.getApplication(), folder, "silent")
                .write("silent", mRecords, new ArrayList<RecorderUtils.RecordTrackItem>(), START, DURATION);

        // The same records written with an empty track list must make loading report failure.
        assertFalse(load(folder + "video.ini").success);
    }

    /************************************************************************/

    private static class Result {
        /**
         * Set by the listener in load and read by the tests once finished is true.
         */
        Loader loader;
        boolean finished;
        boolean success;
        boolean onMainThread;
        String path;
    }

    private Result load(String iniPath) throws Exception {
        final Result result = new Result();
        // The Handler on the main looper is where the Loader posts its finish callback.
        result.loader = new Loader(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        result.loader.startload(iniPath, new Loader.OnLoadFinishListener() {
            @Override
            public void onFinish(Loader loader, String path, boolean bSuccess) {
                result.finished = true;
                result.success = bSuccess;
                result.path = path;
                // Records which thread ran the callback, for the main-thread assertion.
                result.onMainThread = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // Loading finishes through the Handler, so this idles on the finished flag, with a 5000
        // limit, before the result is returned.
        Host.idleUntil(() -> result.finished, 5000);
        return result;
    }

    /**
     * Builds a record the way the test expects Recorder to, with the JSON stored as text.
     */
    private void add(long time, JSONObject json) {
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = AUDIO;
        item.mStartTime = time;
        item.mJSONString = json.toString();
        // Closes the previous record at this start; for example add(120) sets the end of the
        // record at 100 to 120.
        if (mRecords.size() > 0) {
            mRecords.get(mRecords.size() - 1).mEndTime = time;
        }
        mRecords.add(item);
    }

    /**
     * A single track whose title matches every record's track name.
     */
    private static ArrayList<RecorderUtils.RecordTrackItem> tracks() {
        RecorderUtils.RecordTrackItem track = new RecorderUtils.RecordTrackItem();
        track.mTitle = AUDIO;
        track.mDuration = DURATION;
        ArrayList<RecorderUtils.RecordTrackItem> tracks = new ArrayList<RecorderUtils.RecordTrackItem>();
        tracks.add(track);
        return tracks;
    }

    /** Same keys and value types as Recorder.turnToPdfPage / turnToWhiteboard (null drops the name). */
    private static JSONObject page(String sortid, String pagename, int direction, long pageid) throws JSONException {
        // Screen sizes are put as floats so the test can see how the loader turns them into
        // strings.
        return new JSONObject().put("sortid", sortid).put("pagename", pagename).put("direction", direction)
                .put("x", 0f).put("y", 0f).put("scale", 1f)
                .put("screen_width", 800f).put("screen_height", 600f).put("pageid", pageid);
    }

    /**
     * The point is stored under the freepen key whatever the sortid, endpen included.
     */
    private static JSONObject points(String sortid, float x, float y) throws JSONException {
        return new JSONObject().put("sortid", sortid).put("freepen", point(x, y));
    }

    /**
     * One-element array of relativex and relativey; assertPoint reads only element 0.
     */
    private static JSONArray point(float x, float y) throws JSONException {
        return new JSONArray().put(new JSONObject().put("relativex", x).put("relativey", y));
    }

    /**
     * Parses the stored JSON text again, so each call gives a new object.
     */
    private static JSONObject json(List<RecorderUtils.RecordItem> records, int index) throws JSONException {
        return new JSONObject(records.get(index).mJSONString);
    }

    private static void assertPoint(JSONArray array, double x, double y) throws JSONException {
        // Compared as doubles with zero delta, so 10.5 and 20.25, exact in float, must come back
        // exact.
        assertEquals(x, array.getJSONObject(0).getDouble("relativex"), 0);
        assertEquals(y, array.getJSONObject(0).getDouble("relativey"), 0);
    }
}
