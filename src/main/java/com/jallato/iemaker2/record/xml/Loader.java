package com.jallato.iemaker2.record.xml;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds the track and record lists Player replays from a course folder written by
 * Writer/BinaryWriter: one page record per Frame_i (from its MediaPage), followed by the actions of
 * that frame's stroke file turned back into the JSON records Recorder made.
 */
public class Loader {

    public static interface OnLoadFinishListener {
        void onFinish(Loader loader, String path, boolean bSuccess);
    }

    private static final int STROKE_HEAD_SIZE = 32;

    private Handler mHandler = null;
    private ArrayList<RecorderUtils.RecordTrackItem> mRecordTracks = new ArrayList<RecorderUtils.RecordTrackItem>();
    private ArrayList<RecorderUtils.RecordItem> mRecords = new ArrayList<RecorderUtils.RecordItem>();

    /**
     * onFinish is delivered through the handler.
     */
    public Loader(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Parses the course on a worker thread, then calls the listener on the handler's thread with
     * the ini path. Loading fails when the ini is unreadable or names no audio track.
     */
    public void startload(final String iniPath, final OnLoadFinishListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean bSuccess = load(iniPath);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(Loader.this, iniPath, bSuccess);
                    }
                });
            }
        }, "Loader").start();
    }

    public ArrayList<RecorderUtils.RecordTrackItem> getRecordTracks() {
        return mRecordTracks;
    }

    public ArrayList<RecorderUtils.RecordItem> getRecords() {
        return mRecords;
    }

    private boolean load(String iniPath) {
        Map<String, String> items = BinaryReader.readIni(iniPath);
        if (items == null) {
            return false;
        }
        // Player matches every record against the track title, so there is nothing to play
        // without it.
        String trackName = items.get("Audio");
        if (TextUtils.isEmpty(trackName)) {
            return false;
        }
        String folder = new File(iniPath).getAbsoluteFile().getParent() + File.separator;

        // Read directly rather than through Courseware.decode, which changes the shared page size.
        long duration = 0;
        String course = items.get(BinaryReader.KEY_COURSE);
        if (course != null) {
            try {
                duration = new JSONObject(course).optLong("record_time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<RecorderUtils.RecordTrackItem> tracks = new ArrayList<RecorderUtils.RecordTrackItem>();
        RecorderUtils.RecordTrackItem track = new RecorderUtils.RecordTrackItem();
        track.mTitle = trackName;
        track.mDuration = duration;
        track.mBeginRecordIndex = 0;
        tracks.add(track);

        ArrayList<RecorderUtils.RecordItem> records = new ArrayList<RecorderUtils.RecordItem>();
        int lastPageNumber = -1;
        for (int i = 0; items.containsKey("Frame_" + i); i++) {
            try {
                JSONObject frame = new JSONObject(items.get("Frame_" + i));
                long pageid = frame.getLong("src");
                String media = items.get("MediaPage_" + pageid);
                if (media == null) {
                    continue;
                }
                JSONObject page = new JSONObject(media);
                String type = page.optString("type");
                String src = page.optString("src");

                // The file set keeps no direction. Page files are numbered in page order, so a
                // higher number than the previous frame's was a turn to the next page and a
                // lower one a turn back; the first frame (or an unknown number) shows in place.
                int pageNumber = getPageNumber(src);
                int direction = RecorderUtils.PAGE_BEGIN;
                if (lastPageNumber > 0 && pageNumber > 0) {
                    if (pageNumber > lastPageNumber) {
                        direction = RecorderUtils.PAGE_TURNTO_NEXT;
                    } else if (pageNumber < lastPageNumber) {
                        direction = RecorderUtils.PAGE_TURNTO_PREVIOUS;
                    }
                }
                lastPageNumber = pageNumber;

                JSONObject json = new JSONObject();
                json.put("sortid", type);
                // A whiteboard without an image file has no page name; Player then draws a blank
                // board.
                if (!"whiteboard".equals(type) || new File(folder + src).isFile()) {
                    json.put("pagename", src);
                }
                json.put("direction", direction);
                json.put("pageid", pageid);
                json.put("screen_width", page.optInt("width"));
                json.put("screen_height", page.optInt("height"));
                json.put("scale", page.optDouble("scale", 1));
                json.put("x", page.optDouble("x", 0));
                json.put("y", page.optDouble("y", 0));

                RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
                item.mTrackName = trackName;
                item.mStartTime = frame.optLong("start");
                item.mEndTime = frame.optLong("end");
                item.mJSONString = json.toString();
                records.add(item);

                readStrokes(folder + frame.optString("stroke"), trackName, records);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An action ends where the next record starts; the last one at the end of the course.
        for (int i = 0; i < records.size(); i++) {
            RecorderUtils.RecordItem item = records.get(i);
            if (item.mEndTime < 0) {
                item.mEndTime = i + 1 < records.size() ? records.get(i + 1).mStartTime : duration;
            }
        }

        mRecordTracks = tracks;
        mRecords = records;
        return true;
    }

    /**
     * The number of a page file name such as "3.png" (or "3." for a whiteboard without file), or
     * -1 when there is none.
     */
    private static int getPageNumber(String src) {
        int pos = src.indexOf('.');
        try {
            return Integer.parseInt(pos >= 0 ? src.substring(0, pos) : src);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Appends the action records of one stroke file (after its 32-byte head). Their end times are
     * left at -1 for load to fill in.
     */
    private void readStrokes(String path, String trackName, ArrayList<RecorderUtils.RecordItem> records) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            dis.skipBytes(STROKE_HEAD_SIZE);
            ActionInfo action;
            while ((action = ActionInfo.read(dis)) != null) {
                JSONObject json = toJSON(action);
                if (json == null) {
                    continue;
                }
                RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
                item.mTrackName = trackName;
                item.mStartTime = action.getTime();
                item.mEndTime = -1;
                item.mJSONString = json.toString();
                records.add(item);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeCloseable(dis);
        }
    }

    /**
     * The Recorder record an action came from, or null for the page markers (types 7 and 6) and
     * unknown types.
     */
    private static JSONObject toJSON(ActionInfo action) throws JSONException {
        JSONObject json = new JSONObject();
        switch (action.getPaintType()) {
            case 0:
                if (action.getAction() == 0) {
                    json.put("sortid", "startpen");
                    json.put("penindex", action.getIndex());
                    json.put("penwidth", action.getPenWidth() & 0xFF);
                    // RGBA colour, written back unsigned as Recorder does.
                    json.put("pencolor", action.getPenColor() & 0xFFFFFFFFL);
                    json.put("mode", action.getMode());
                } else if (action.getAction() == 2) {
                    json.put("sortid", "freepen");
                    json.put("mode", action.getMode());
                    json.put("freepen", point(action.getX(), action.getY()));
                } else if (action.getAction() == 1) {
                    json.put("sortid", "endpen");
                    json.put("mode", action.getMode());
                    json.put("freepen", point(action.getX(), action.getY()));
                } else {
                    return null;
                }
                break;
            case 2:
                json.put("sortid", "penclear");
                break;
            case 3:
                json.put("sortid", "penshow");
                json.put("penindex", action.getIndex());
                json.put("penshow", action.getShow() == 0 ? "no" : "yes");
                break;
            case 4:
                json.put("sortid", "laser");
                json.put("laser", point(action.getX(), action.getY()));
                json.put("show", action.getShow() == 0 ? "no" : "yes");
                break;
            case 5:
                json.put("sortid", "handscale");
                json.put("handscale", action.getScale());
                json.put("scalepoint", point(action.getX(), action.getY()));
                break;
            default:
                return null;
        }
        return json;
    }

    private static JSONArray point(float x, float y) throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("relativex", x);
        jobj.put("relativey", y);
        JSONArray array = new JSONArray();
        array.put(jobj);
        return array;
    }
}
