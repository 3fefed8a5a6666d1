/*
 * Turns a recorded event list into an index file named video.ini and one binary stroke file per
 * page event, all in the directory set by setActionPath. writeDataToFile first writes the index:
 * an optional Audio item, the Courseware header, then a Frame item for each pdfpage or whiteboard
 * event and a MediaPage item for each distinct page id. While building the index it renames the
 * referenced page files to numbered names. It then replays the same list through encodePage, which
 * opens a new stroke file at each page event and appends pen, laser, handscale and clear actions
 * to it. Both the Frame items and the stroke files count page events in list order from 0, so the
 * stroke_N named in a Frame matches the file written for that event while mPageIndex starts at 0.
 */
package com.jallato.iemaker2.record.xml;

import android.content.Context;
import android.text.TextUtils;

import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.webservice.WebServiceClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinaryWriter {

    /**
     * Title placed in the Courseware header. writeIniFile reads this field, not the title argument
     * of writeDataToFile, so setTitle has to be called before writing.
     */
    private String mTitle = "";
    /**
     * Number of the next stroke file to open. getActionFile names the file with it and each page
     * encoder increments it afterwards. It is never reset, so a second writeDataToFile on the same
     * instance continues numbering from the last value.
     */
    private int mPageIndex = 0;
    /**
     * Output directory. Fixed files are built as mSavePath + "/video.ini" and "/stroke_N", but
     * page names are appended to it with no separator added.
     */
    private String mSavePath = "";

    public void setActionPath(String value)
    {
        mSavePath = value;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    //记录正文内容集合
    public void writeDataToFile(Context context, String title, ArrayList<RecorderUtils.RecordItem> recordList,
                                 ArrayList<RecorderUtils.RecordTrackItem> trackList, long startTime, long stopTime) {
        File file;
        String iniPath = mSavePath + "/video.ini";
        file = new File(iniPath);
        // Any previous index is removed first so the new one starts empty.
        if (file.exists()) {
            file.delete();
            Utils.outLog("Writer", "delete xml file " + iniPath);
        }

        FileOutputStream os = null;
        try {
            // If opening or writing fails, the exception is only printed and encodePage still
            // runs, so stroke files are produced even without an index.
            os = new FileOutputStream(file);
            writeIniFile(context, os, trackList, recordList, startTime, stopTime);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reuses the same event list after the index is complete, writing the stroke_N files.
        encodePage(recordList);
    }

    public void writeIniFile(Context context, FileOutputStream os,
                             ArrayList<RecorderUtils.RecordTrackItem> audioRecord, List<RecorderUtils.RecordItem> playArray,
                             long startTime, long endTime) {

        WebServiceClient client = WebServiceClient.getSharedClient();
        String token = client.getToken();

        Courseware info = new Courseware();
        info.setTitle(mTitle);
        info.setStartRecordTime(startTime);
        // The stop timestamp is stored as given, not as a difference from startTime, so
        // record_time in the header holds stopTime.
        info.setTotalTime(endTime);

        // A missing login token is written as an empty string rather than null.
        if (token == null) {
            token = "";
        }

        info.setToken(token);

        StringBuilder builder = new StringBuilder();
        // Only the first audio track's title is recorded. With no tracks, no Audio item is
        // written.
        if (audioRecord.size() > 0) {
            Utils.setItems(builder, "Audio", audioRecord.get(0).mTitle);
        }

        encodeCourse(builder, info, playArray);

        // getBytes() encodes with the platform default charset.
        byte[] total = builder.toString().getBytes();

        try {
            os.write(total, 0, total.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void encodeCourse(StringBuilder builder, Courseware info,
                              List<RecorderUtils.RecordItem> playArray) {
        // The MircoVideo header item is written before any Frame or MediaPage item.
        info.encode(builder);

        // First pass rebuilds the order of the pages in the document from the navigation events.
        // index is the cursor just after the current page. Example: BEGIN a gives [a] with index
        // 1. NEXT b gives [a, b] with index 2. PREVIOUS a finds a, so index drops to 1. NEXT c
        // inserts c at 1, giving [a, c, b] with index 2.
        int index = 0;
        Set<Long> page = new HashSet<>();
        List<String> pageNameArr = new ArrayList<>();
        for (RecorderUtils.RecordItem item : playArray) {
            String type = "";
            try {
                JSONObject obj = new JSONObject(item.mJSONString);
                type = obj.getString("sortid");
                // Pen, laser and other event kinds play no part in page ordering and are skipped
                // in this pass.
                if (!type.equals("pdfpage") && !type.equals("whiteboard")) {
                    continue;
                }

                // A missing pagename becomes "" and still takes a slot, so later positions stay
                // aligned, but it is never renamed.
                String page_name = obj.optString("pagename");
                int direction = Integer.valueOf(obj.getString("direction"));
                switch (direction) {
                    case RecorderUtils.PAGE_BEGIN:
                        if (index < pageNameArr.size()) {
                            pageNameArr.add(index, page_name);
                        } else {
                            pageNameArr.add(page_name);
                        }
                        ++index;
                        break;
                    case RecorderUtils.PAGE_TURNTO_PREVIOUS:
                        // An unseen page reached by going back is inserted before the current one
                        // at index - 1. The cursor value then sits right after the inserted page.
                        // A page already listed only moves the cursor back by one.
                        if (!pageNameArr.contains(page_name)) {
                            pageNameArr.add(index - 1, page_name);
                        } else {
                            --index;
                        }
                        break;
                    case RecorderUtils.PAGE_TURNTO_NEXT:
                        // Moving forward to a page already listed only advances the cursor.
                        if (!pageNameArr.contains(page_name)) {
                            if (index < pageNameArr.size()) {
                                pageNameArr.add(index, page_name);
                            } else {
                                pageNameArr.add(page_name);
                            }
                        }

                        ++index;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Second pass renames the page at position i to i+1 plus its original extension plus a
        // temporary .xxx suffix, e.g. "/slide.png" at position 0 becomes "/1.png.xxx". The suffix
        // keeps a new name from replacing a page file that is still waiting to be renamed.
        index = 0;
        //先改名
        for (String name : pageNameArr) {
            if (!TextUtils.isEmpty(name)) {
                String newName = Integer.toString(index + 1) + name.substring(name.lastIndexOf("."));
                Utils.renameFile(mSavePath + name, mSavePath + newName + ".xxx");
            }
            ++index;
        }

        // Third pass numbers every page event in list order from 0, as encodePage does. It writes
        // one Frame item per event and one MediaPage item per distinct page id.
        int page_index = 0;
        for (RecorderUtils.RecordItem item : playArray) {
            String type = "";

            try {
                JSONObject obj = new JSONObject(item.mJSONString);
                type = obj.getString("sortid");

                if (type.equals("pdfpage")) {

                    String pagename = obj.optString("pagename");
                    int direction = Integer.valueOf(obj.getString("direction"));

                    long pageid = obj.optLong("pageid"); //当前的页面ID
                    // A pageid that is missing or 0 is derived from the page name or the event's
                    // start time.
                    if (pageid == 0) {
                        pageid = getPageId(item, pagename);
                    }

                    encodePlayFrame(builder, page_index, pageid, item);

                    // The set stops a revisited page from repeating its MediaPage item.
                    if (!page.contains(pageid)) {
                        encodeSrcFrame(builder, pageNameArr, pageid, type, obj);
                        page.add(pageid);
                    }

                    ++page_index;
                } else if (type.equals("whiteboard")) {

                    String pagename = obj.optString("pagename");
                    int direction = Integer.valueOf(obj.getString("direction"));

                    long pageid = obj.optLong("pageid"); //当前的页面ID
                    if (pageid == 0) {
                        pageid = getPageId(item, pagename);
                    }

                    encodePlayFrame(builder, page_index, pageid, item);

                    if (!page.contains(pageid)) {
                        encodeSrcFrame(builder, pageNameArr, pageid, type, obj);
                        page.add(pageid);
                    }

                    ++page_index;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //改回去
        File rnameFile = new File(mSavePath);
        File[] rnameArr = null;
        if (rnameFile.exists()) {
            rnameArr = rnameFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".xxx")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        if (rnameArr != null) {
            for (File f : rnameArr) {
                File newFile = new File(f.getPath().replace(".xxx", ""));
                f.renameTo(newFile);
            }
        }
    }

    /**
     * Writes Frame_<frameIndex> with the event's start and end, the stroke file name
     * stroke_<frameIndex> and the page id shown. For example, frame 2 on page id 17 gives key
     * Frame_2 with stroke "stroke_2" and src 17.
     */
    private void encodePlayFrame(StringBuilder builder, int frameIndex, long pageid, RecorderUtils.RecordItem item) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("start", item.mStartTime);
        obj.put("end", item.mEndTime);
        obj.put("stroke", "stroke_" + frameIndex);
        obj.put("src", pageid);

        setItems(builder, "Frame", frameIndex, obj.toString());
    }

    /**
     * Describes a page once, under MediaPage_<pageId>. src is the renamed file name, built from
     * the page's position in pageNameArr and its extension: "/a/b.pdf" at position 1 gives
     * "2.pdf". A name missing from the list has position -1 and gives "0.<ext>". A name with no
     * dot uses the whole name as the extension.
     */
    private void encodeSrcFrame(StringBuilder builder, List<String> pageNameArr, long pageId, String type, JSONObject obj) throws JSONException {

        String path = obj.optString("pagename", "");
        int index = pageNameArr.indexOf(path);
        path = Integer.toString(index + 1) + "." + path.substring(path.lastIndexOf(".") + 1);
        String gravity = obj.optString("gravity", "");

        // Offset defaults to 0, scale to 1 and bg_color to -1 when the keys are absent.
        float x = (float) obj.optDouble("x", 0);
        float y = (float) obj.optDouble("y", 0);
        float scale = (float) obj.optDouble("scale", 1);
        int bg_color = obj.optInt("bg_color", -1);

        int width = 0;
        int height = 0;
        // isNull is true both for a missing key and for JSON null, leaving 0. The value may be
        // stored as a string or a number, since it is read through getString.
        if (!obj.isNull("screen_width")) {
            width = Integer.valueOf(obj.getString("screen_width"));
        }

        if (!obj.isNull("screen_height")) {
            height = Integer.valueOf(obj.getString("screen_height"));
        }

        JSONObject last_obj = new JSONObject();
        last_obj.put("type", type);
        last_obj.put("src", path);
        last_obj.put("bg_color", bg_color);
        last_obj.put("x", x);
        last_obj.put("y", y);
        last_obj.put("width", width);
        last_obj.put("height", height);
        last_obj.put("scale", scale);
        last_obj.put("gravity", gravity);

        setItems(builder, "MediaPage", pageId, last_obj.toString());
    }

    /**
     * Replays events into binary files. Each page event closes the current stream and returns a
     * new one for the events that follow. Other kinds write to whatever stream is current. Unknown
     * sortids are ignored, and a JSONException skips only its own item.
     */
    private void encodePage(List<RecorderUtils.RecordItem> playArray) {
        int page_index = 0;
        DataOutputStream dos = null;

        for (RecorderUtils.RecordItem item : playArray) {
            String type = "";

            try {
                JSONObject obj = new JSONObject(item.mJSONString);
                type = obj.getString("sortid");
                // page_index - 1 gives the zero-based position of this page event.
                if (type.equals("pdfpage")) {
                    ++page_index;
                    dos = encodePdfPage(dos, obj, item, page_index - 1);
                } else if (type.equals("whiteboard")) {
                    ++page_index;
                    dos = encodeWhiteBoard(dos, obj, item, page_index - 1);
                } else if (type.equals("handscale")) {
                    encodeHandScale(dos, obj, item);
                } else if (type.equals("startpen")) {
                    encodeStartPen(dos, obj, item);
                } else if (type.equals("endpen")) {
                    encodeEndPen(dos, obj, item);
                } else if (type.equals("freepen")) {
                    encodeMovePen(dos, obj, item);
                } else if (type.equals("penshow")) {
                    encodePenShow(dos, obj, item);
                } else if (type.equals("laser")) {
                    encodeLaser(dos, obj, item);
                } else if (type.equals("penclear")) {
                    encodePenClear(dos, obj, item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 释放写数据流
        FileUtils.closeCloseable(dos);
    }


    /**
     * Starts stroke_<mPageIndex>. It closes the previous stream, replaces any old file, writes the
     * 32-byte header and then a paint type 7 action with the page offset, scale and zero-based
     * index. If the file cannot be opened, dos stays null and writeMVHead writes nothing.
     */
    private DataOutputStream encodePdfPage(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item, int page_index) throws JSONException {
        //先关闭流
        FileUtils.closeCloseable(dos);
        dos = null;
        File strokeFile = new File(getActionFile());

        if (strokeFile.exists())
            strokeFile.delete();

        try {
            FileOutputStream os = new FileOutputStream(strokeFile);
            dos = new DataOutputStream(os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        writeMVHead(dos);

        float p_x = Float.valueOf(obj.getString("x"));
        float p_y = Float.valueOf(obj.getString("y"));
        float scale = Float.valueOf(obj.getString("scale"));

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 7);
        action.setX(p_x);
        action.setY(p_y);
        action.setScale(scale);
        action.setIndex(page_index);
        action.setTime(item.mStartTime);
        action.write(dos);

        // Incremented only after getActionFile has named this file, so the next page event opens
        // the next number.
        ++mPageIndex;
        return dos;
    }

    /**
     * Same steps as encodePdfPage, but with paint type 6. Here x, y and scale are read before the
     * header is written.
     */
    private DataOutputStream encodeWhiteBoard(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item, int page_index) throws JSONException {
        //先关闭流
        FileUtils.closeCloseable(dos);
        dos = null;
        File strokeFile = new File(getActionFile());
        if (strokeFile.exists())
            strokeFile.delete();
        try {
            FileOutputStream os = new FileOutputStream(strokeFile);
            dos = new DataOutputStream(os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        float p_x = Float.valueOf(obj.getString("x"));
        float p_y = Float.valueOf(obj.getString("y"));
        float scale = Float.valueOf(obj.getString("scale"));


        writeMVHead(dos);

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 6);
        action.setX(p_x);
        action.setY(p_y);
        action.setScale(scale);
        action.setIndex(page_index);
        action.setTime(item.mStartTime);
        action.write(dos);

        ++mPageIndex;
        return dos;
    }

    /**
     * Paint type 5. The scale comes from handscale and the position from the first entry of
     * scalepoint only.
     */
    private void encodeHandScale(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        float scale = Float.valueOf(obj.getString("handscale"));

        JSONArray array = obj.getJSONArray("scalepoint");
        float p_x = Float.valueOf(array.getJSONObject(0).getString("relativex"));
        float p_y = Float.valueOf(array.getJSONObject(0).getString("relativey"));

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 5);
        action.setX(p_x);
        action.setY(p_y);
        action.setTime(item.mStartTime);
        action.setScale(scale);
        action.write(dos);
    }


    /**
     * All three pen event kinds use paint type 0. They differ by action: 0 for start, 1 for end, 2
     * for move.
     */
    private void encodeStartPen(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        int id = Integer.valueOf(obj.getString("penindex"));
        float penwidth = Float.valueOf(obj.getString("penwidth"));
        long color = Long.valueOf(obj.getString("pencolor"));
        int mode = Integer.valueOf(obj.getString("mode"));

        JSONArray array = obj.optJSONArray("freepen");

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 0);
        action.setAction((byte) 0);
        // The byte cast truncates, so width 3.7 becomes 3, and values above 127 wrap negative.
        action.setPenWidth((byte) penwidth);
        // The colour is parsed as a long so values up to 0xFFFFFFFF parse. The int cast keeps the
        // low 32 bits, e.g. 4294901760 becomes -65536.
        action.setPenColor((int) color);
        action.setIndex(id);
        action.setTime(item.mStartTime);
        action.setMode(mode);
        // freepen is optional for a start event: without it the start point is 0,0, and otherwise
        // only its first point is used.
        if (array != null) {
            float p_x = Float.valueOf(array.getJSONObject(0).getString("relativex"));
            float p_y = Float.valueOf(array.getJSONObject(0).getString("relativey"));
            action.setX(p_x);
            action.setY(p_y);
        } else {
            action.setX(0);
            action.setY(0);
        }
        action.write(dos);
    }

    private void encodeEndPen(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        // Unlike the start event, freepen is required here, and only its first point is written.
        JSONArray array = obj.getJSONArray("freepen");
        float p_x = Float.valueOf(array.getJSONObject(0).getString("relativex"));
        float p_y = Float.valueOf(array.getJSONObject(0).getString("relativey"));
        int mode = Integer.valueOf(obj.getString("mode"));

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 0);
        action.setAction((byte) 1);
        action.setX(p_x);
        action.setY(p_y);
        action.setTime(item.mStartTime);
        action.setMode(mode);
        action.write(dos);
    }

    private void encodeMovePen(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        // Each move event carries one point, taken from the first entry of freepen.
        JSONArray array = obj.getJSONArray("freepen");

        float p_x = Float.valueOf(array.getJSONObject(0).getString("relativex"));
        float p_y = Float.valueOf(array.getJSONObject(0).getString("relativey"));
        int mode = Integer.valueOf(obj.getString("mode"));

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 0);
        action.setAction((byte) 2);
        action.setTime(item.mStartTime);
        action.setMode(mode);
        action.setX(p_x);
        action.setY(p_y);
        action.write(dos);
    }

    private void encodePenShow(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 3);
        int id = Integer.valueOf(obj.getString("penindex"));
        String show = obj.getString("penshow");
        action.setIndex(id);
        action.setTime(item.mStartTime);
        // Only the exact string "no" hides the pen. Any other value writes 1.
        action.setShow("no".equals(show) ?
                (byte) 0 : (byte) 1);
        action.write(dos);
    }

    private void encodeLaser(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {
        JSONArray array = obj.getJSONArray("laser");
        float p_x = Float.valueOf(array.getJSONObject(0).getString("relativex"));
        float p_y = Float.valueOf(array.getJSONObject(0).getString("relativey"));
        String show = obj.getString("show");

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 4);
        action.setTime(item.mStartTime);
        action.setX(p_x);
        action.setY(p_y);
        // As with the pen: "no" writes 0 and anything else writes 1.
        action.setShow(show.equals("no") ? (byte) 0 : (byte) 1);
        action.write(dos);
    }

    /**
     * Paint type 2 with only the time set.
     */
    private void encodePenClear(DataOutputStream dos, JSONObject obj, RecorderUtils.RecordItem item) throws JSONException {

        ActionInfo action = new ActionInfo();
        action.setPaintType((short) 2);
        action.setTime(item.mStartTime);
        action.write(dos);
    }

    /**
     * The same page name always yields the same id, so revisits share one MediaPage item. The int
     * hash is widened to long and may be negative. A page with no name falls back to its start
     * time.
     */
    private long getPageId(RecorderUtils.RecordItem item, String pageName) {
        long pageId;

        if (!TextUtils.isEmpty(pageName)) {
            pageId = pageName.hashCode();
        } else {
            pageId = item.mStartTime;
        }

        return pageId;
    }

    /**
     * Header of 32 bytes: ASCII "mcv_1" followed by 27 zero bytes. A null stream is skipped.
     */
    private void writeMVHead(DataOutputStream dos) {
        if (dos != null) {
            byte[] data = new byte[32];

            data[0] = 'm';
            data[1] = 'c';
            data[2] = 'v';
            data[3] = '_';
            data[4] = '1';
            try {
                dos.write(data, 0, data.length);
                dos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the index to the tag, e.g. tag Frame with index 3 gives key Frame_3.
     */
    private void setItems(StringBuilder builder, String tag, long index, String value) {
        tag = tag + "_" + index;
        Utils.setItems(builder, tag, value);
    }


    /**
     * Reads mPageIndex without changing it; the page encoders increment it after opening the file.
     */
    private String getActionFile() {

        return String.format("%s/stroke_%d", mSavePath, mPageIndex);
    }
}
