/*
 * Records a lesson as microphone audio plus a timeline of page turns, pen strokes, laser moves,
 * clears and zooms. Each event is kept as a RecordItem holding a JSON string and a start time
 * measured from mStart. record opens a session folder, starts MediaRecorder and logs the first
 * page. The UI then calls the event methods, which append through addToRecordsList and copy page
 * images into the folder on a three-thread pool; on RecorderActivity, pen and laser events also
 * feed the OperationRecorder stroke log. stop ends the audio, sets the final durations, renumbers
 * the page images and writes the XML timeline and index.htm on background tasks, showing a spinner
 * until the copies and the XML write are done, or deletes the folder when not saving.
 */
package com.jallato.iemaker2.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jallato.iemaker2.activity.RecorderActivity;
import com.jallato.iemaker2.activity.RecorderActivity222;
import com.jallato.iemaker2.record.json.OperationRecorder;
import com.jallato.iemaker2.record.xml.Writer;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.TouchView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one screen and can run several sessions in turn, because record resets the
 * lists. stop casts mContext to Activity for its dialog and back navigation.
 */
public class Recorder {

    /**
     * The state is not stored: getRecorderStatus derives it from mStartRecording and mIsRecording.
     */
    public static final int RECORDER_STOP = 0;          //录音关闭
    public static final int RECORDER_RECORDING = 1;     //正在录音
    public static final int RECORDER_PAUSE = 2;         //录音暂停

    private Context mContext = null;        //当前Context
    private Handler mHandler = null;        //主界面Handler
    private Writer mWriter = null;          //写xml文件

    /**
     * True from record or resume until stop, and still true while paused. A failed
     * MediaRecorder.prepare also clears it.
     */
    private boolean mStartRecording = false;    //录音开始标记
    /**
     * Cleared by pause, but pause does not stop MediaRecorder, so audio keeps being written while
     * paused.
     */
    private boolean mIsRecording = false;       //录音是否处于录音中状态

    private String mPdfName = null;        //当前pdf名称
    private String mRecordName = null;      //录音名称
    private String mRecordPath = null;      //录音根目录路径
    private File mRecAudioFile;            //录音音频文件

    /**
     * Timeline of events. Each item's end time is set when the next item is added; stop sets the
     * end time of the last one.
     */
    private ArrayList<RecorderUtils.RecordItem> mRecords = new ArrayList<RecorderUtils.RecordItem>();                   //记录录音记录
    /**
     * One entry per audio file. Its mBeginRecordIndex is the index of the first record made while
     * that file was recording.
     */
    private ArrayList<RecorderUtils.RecordTrackItem> mRecordTracks = new ArrayList<RecorderUtils.RecordTrackItem>();   //记录音频片段记录
    /**
     * Filled only on the save path of stop, with the renumbered page image names (1.png, 2.png,
     * ...) used for the course JSON.
     */
    private List<String> mPageNames = null;                                         //页面名称列表

    /**
     * Copied into every RecordItem as mTrackName, so each event can be matched to the audio file
     * that was recording at the time.
     */
    private String mCurrentAudioName = null;    //当前音频片段名称
    private MediaRecorder mediaRecorder;               //音频

    private ExecutorService mExecutorService = null;    //多线程处理线程池
    private String mLastPageImagePath = null;           //上一页图片路径
    /**
     * Count of pending copy tasks. runInThread raises it and each task lowers it, both while
     * holding the lock on this; mThreadCheckRunnable polls it.
     */
    private int mThreadCount = 0;                       //复制文件启线程数
    /**
     * Both this flag and mWriteFinished must be true before the saving dialog closes. Whichever of
     * mThreadCheckRunnable and WriteFileTask finishes second dismisses the dialog.
     */
    private boolean mbThreadFinished = false;           //复制文件线程否结束
    private boolean mWriteFinished = false;             //写文件完毕否
    /**
     * Wall-clock ms at session start. Every event time is the current time minus mStart minus
     * mPauseTimeTotal.
     */
    private long mStart = 0;                            //录音开始时间
    private long mPauseTimeTotal = 0;                   //录音暂停总时间
    private long mPauseTime = 0;                        //录音暂停起始时间
    public ProgressDialog mProgressDialog = null;        //进度对话框
    /**
     * Set by stop; when true, a completed stop calls onBackPressed on the Activity.
     */
    public boolean bExitAftStop = false;
    private MediaRecorder.OnErrorListener recordErr = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        }
    };
    /**
     * Set by parentSetOriginMatrixAndRect. Each page turn copies the rect's left and top and the
     * matrix scale into the PageInfo.
     */
    private Matrix mParentOriginMatrix = new Matrix();
    public RectF mParentRect = new RectF();
    /**
     * The stroke in progress for OperationRecorder. startPen or startLaserInfo create it, freePen
     * or moveLaserInfo add points to it, and endPen or endLaserInfo commit it.
     */
    JsonObject paintJsonObject;
    JsonArray pointsArray;
    boolean ISTEMP = false;
    /**
     * Only stores its arguments; no folder, file or audio is touched until record.
     */
    public Recorder(Context context, String pdf_name, Handler handler){
        mContext = context;
        mHandler = handler;
        mPdfName = pdf_name;
    }

    //开始录音
    public void record(int currentPage, PageInfo pageInfo, String headImagePath, String pageImagePath, boolean isWhiteboard){
        // A second call while a session is running or paused is ignored.
        if(mStartRecording || mIsRecording){
            return;
        }

        // The session name is derived from the PDF name within RECORD_FOLDER. The path ends with a
        // separator, so file names can be appended to it directly.
        mRecordName = Utils.getFileTitleByPath(mPdfName, Utils.RECORD_FOLDER, null);
        mRecordPath = Utils.RECORD_FOLDER + mRecordName + File.separator;
        mWriter = new Writer(mContext, mRecordPath, mRecordName);

        // Fresh lists for each session. References handed out earlier by getRecords and
        // getRecordTracks still point to the previous lists. The last page and the save flags of
        // a previous session do not carry over either.
        mRecords = new ArrayList<RecorderUtils.RecordItem>();
        mRecordTracks = new ArrayList<RecorderUtils.RecordTrackItem>();
        mPageNames = new ArrayList<String>();
        mLastPageImagePath = null;
        mbThreadFinished = false;
        mWriteFinished = false;
        mStartRecording = true;
        mIsRecording = true;

        // The pool is created lazily. mThreadCheckRunnable shuts it down and nulls it after a
        // save, so a later session gets a new pool.
        if(mExecutorService == null){
            mExecutorService = Executors.newFixedThreadPool(3);
        }
        initRecordFolders();
        // Audio starts before mStart is taken, so the first page entry gets a start time of about
        // 0. A microphone that cannot be prepared leaves the session stopped.
        startAudioRecording();
        if(!mStartRecording){
            return;
        }
        mStart = System.currentTimeMillis();

        // The opening entry uses PAGE_BEGIN. A PDF page without an image path gets no opening
        // entry.
        if(isWhiteboard){
            turnToWhiteboard(pageInfo, pageImagePath, RecorderUtils.PAGE_BEGIN);
        }
        else if(pageImagePath != null){
            turnToPdfPage(currentPage, pageInfo, pageImagePath, RecorderUtils.PAGE_BEGIN, true);
        }


    }

    /**
     * Keeps the lists, mStart and mLastPageImagePath, so events continue the current timeline.
     * startAudioRecording only adds a new file and track when MediaRecorder was released by stop;
     * after pause it is still running, so no new track is made.
     */
    public void resume(int currentPage, PageInfo pageInfo, String pageImagePath, boolean isWhiteboard, boolean bLastIsWhiteboard){
        mStartRecording = true;
        mIsRecording = true;

        if(mExecutorService == null){
            mExecutorService = Executors.newFixedThreadPool(3);
        }
        initRecordFolders();
        startAudioRecording();
        //音频在暂停期间未停止，暂停时间不计入
        mPauseTimeTotal += 0;

        // When the last page shown was a whiteboard, resume logs no page entry.
        if(!bLastIsWhiteboard)
        {
            if(isWhiteboard){
                turnToWhiteboard(pageInfo, pageImagePath, RecorderUtils.PAGE_BEGIN);
            }
            else if(pageImagePath != null){
                turnToPdfPage(currentPage, pageInfo, pageImagePath, RecorderUtils.PAGE_BEGIN, true);
            }
        }
    }

    //获取当前录音名称
    public String getRecordName(){
        return mRecordName;
    }

    //暂停录音
    public void pause(){
        if(mIsRecording){
            mPauseTime = System.currentTimeMillis();
        }
        mIsRecording = false;
    }

    //停止录音并开始异步生成录音文件
    public void stop(boolean bNeedExit, final boolean needSave) {
        bExitAftStop = bNeedExit;
        // MediaRecorder is stopped only for an active session. After a failed prepare,
        // mStartRecording is already false and mediaRecorder is null.
        if (mStartRecording) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        mStartRecording = false;
        mIsRecording = false;
        // Any dialog left from a previous stop is closed first, so the branches below start a
        // fresh one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }


        if (needSave) {

            new Thread() {
                @Override
                public void run() {
                    // The recording screen (RecorderActivity or RecorderActivity222) draws the thumbnail. It
                    // is written before stop goes on to compute durations.
                    Bitmap bitmap = mContext instanceof RecorderActivity ? ((RecorderActivity) mContext).createThumbnailBitmap()
                            : mContext instanceof RecorderActivity222 ? ((RecorderActivity222) mContext).createThumbnailBitmap() : null;
                    Utils.createThumbnail(bitmap, mRecordPath + "thumbnail.jpg", true);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }.run();

            // Example: mStart 1000, now 61000, mPauseTimeTotal 0 gives 60000 ms. That value
            // becomes the last track's length and the last record's end time.
            long duration = System.currentTimeMillis() - mStart - mPauseTimeTotal;

            //获取录音结束时最后一条录音的时长
            if (mRecordTracks != null && mRecordTracks.size() > 0) {
                RecorderUtils.RecordTrackItem item = mRecordTracks.get(mRecordTracks.size() - 1);
                item.mDuration = duration;
            }

            //设置最后一条记录的结束时间
            if (mRecords != null && mRecords.size() > 0) {
                RecorderUtils.RecordItem item = mRecords.get(mRecords.size() - 1);
                item.mEndTime = duration;
            }

            //显示进度对话框
            if (mProgressDialog == null && !((Activity) mContext).isFinishing()) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMax(100);
                mProgressDialog.setMessage("Saving");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

            }

            // Starts polling mThreadCount on the handler; the polling repeats while page copies
            // are still pending.
            mHandler.post(mThreadCheckRunnable);    //等待多线程结束线程

            //生成图片名称列表并进行排序(1.png~n.png)
            List<String> oldPageNames = new ArrayList<String>();
            int imageIndex = 0;
            for (RecorderUtils.RecordItem item : mRecords) {
                try {
                    JSONObject json = new JSONObject(item.mJSONString);
                    String sortid = json.getString("sortid");
                    if (!sortid.equals("pdfpage") && !sortid.equals("whiteboard")) {
                        continue;
                    }

                    String pagename = json.optString("pagename");
                    // direction is stored as an int. getString returns it as text and
                    // Integer.valueOf parses it back.
                    int direction = Integer.valueOf(json.getString("direction"));
                    switch (direction) {
                        case RecorderUtils.PAGE_BEGIN:
                            // Past the end of the list, the name is appended rather than inserted.
                            if (imageIndex < oldPageNames.size()) {
                                oldPageNames.add(imageIndex, pagename);
                            } else {
                                oldPageNames.add(pagename);
                            }
                            imageIndex++;
                            break;
                        case RecorderUtils.PAGE_TURNTO_PREVIOUS:
                            if (!oldPageNames.contains(pagename)) {
                                oldPageNames.add(imageIndex - 1, pagename);
                            } else {
                                // A page already in the list is only stepped back to, not added
                                // again.
                                imageIndex--;
                            }
                            break;
                        case RecorderUtils.PAGE_TURNTO_NEXT:
                            if (!oldPageNames.contains(pagename)) {
                                if (imageIndex < oldPageNames.size()) {
                                    oldPageNames.add(imageIndex, pagename);
                                } else {
                                    oldPageNames.add(pagename);
                                }
                            }
                            imageIndex++;
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //重新生成图片名称(1.png~n.png)
            imageIndex = 0;
            for (String pagename : oldPageNames) {
                if (!TextUtils.isEmpty(pagename)) {
                    pagename = Integer.toString(imageIndex + 1) + pagename.substring(pagename.lastIndexOf("."));
                    mPageNames.add(pagename);
                }
                imageIndex++;
            }

            // The XML is written only when at least one audio track exists; otherwise the dialog
            // closes right away.
            if (mRecordTracks != null && mRecordTracks.size() > 0) {
                new WriteFileTask(mStart, duration).execute();
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    Utils.cleanupFolder(Utils.QRCODE_IMAGE_FOLDER);
                }

                if (bExitAftStop) {
                    ((Activity) mContext).onBackPressed();
                    switchtoCoursewareAtStop();

                }
            }
        } else {
            //显示进度对话框
            if (mProgressDialog == null && !((Activity) mContext).isFinishing()) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMax(100);
                mProgressDialog.setMessage("正在放弃保存...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            // Not saving removes the whole session folder, including the audio and the page
            // copies.
            Utils.deleteDirectory(mRecordPath);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (bExitAftStop) {
                ((Activity) mContext).onBackPressed();
            }
        }
        Log.i("------>", "------------------->stop保存");
        // The stroke log is built and written as index.htm only when saving. It is cleared in both
        // cases, so the next session starts with an empty log.
        if(OperationRecorder.getRootArray() != null) {
            if (needSave) {
                // Uses mPageNames, which has just been refilled on the save path above.
                JsonArray imageJsonArray = OperationRecorder.getImageJsonArray(mPageNames);
                JsonObject screenJsonObject;
                // The TouchView page size is used only when both sides are positive; otherwise
                // OperationRecorder's default screen object is used.
                if (TouchView.getPageWidth() > 0 && TouchView.getPageHeight() > 0) {
                    screenJsonObject = OperationRecorder.getScreenJsonObject(TouchView.getPageWidth(), TouchView.getPageHeight());
                } else {
                    screenJsonObject = OperationRecorder.getScreenJsonObject();
                }
                JsonArray operationJsonArray = OperationRecorder.getRootArray();
                String courseJsonString = OperationRecorder.buildCourseJsonString(imageJsonArray, screenJsonObject, operationJsonArray);
                new WriteOperationRecorderFileTask(courseJsonString).execute();
            }
            OperationRecorder.clearRootArray();
        }
    }

    private void switchtoCoursewareAtStop() {
    }

    //获取当前录音状态
    public int getRecorderStatus(){
        // Example: started and not paused gives RECORDER_RECORDING; started and paused gives
        // RECORDER_PAUSE; not started gives RECORDER_STOP whatever mIsRecording holds.
        int status = RECORDER_STOP;
        if(mStartRecording && mIsRecording){
            status = RECORDER_RECORDING;
        }
        else if(mStartRecording && !mIsRecording){
            status = RECORDER_PAUSE;
        }
        return status;
    }


    //获取当前录音目录路径
    public String getRecordPath(){
        return mRecordPath;
    }
    //获取当前录音音频片段记录
    public ArrayList<RecorderUtils.RecordTrackItem> getRecordTracks(){
        // Returns the live list, not a copy, so callers see items that are added later in the same
        // session.
        return mRecordTracks;
    }
    //获取当前录音记录
    public ArrayList<RecorderUtils.RecordItem> getRecords(){
        return mRecords;
    }

    //初始化录音相关目录
    private void initRecordFolders(){
        // Creates the session folder before the audio file or any page copy is written into it.
        Utils.createLocalDiskPath(mRecordPath);

        Utils.createLocalDiskPath("" + mRecordPath);
        Utils.createLocalDiskPath("" + mRecordPath);
    }

    //创建首页图片
    private void createHeadImage(final String srcPath){
        File dstFile = new File(mRecordPath, "thumbnail.jpg");
        if(dstFile.exists()){
            dstFile.delete();
        }

        final File file = dstFile;
        runInThread(new Runnable() {
            @Override
            public void run() {
                File srcFile = new File(srcPath);
                Utils.copyFile(srcFile, file);
                synchronized (Recorder.this){
                    mThreadCount--;
                }
            }
        });
    }

    //开始录音
    private void startAudioRecording(){
        // Does nothing while a MediaRecorder exists, so one audio file spans pauses. Each new
        // recorder means a new file and a new track.
        if(mediaRecorder == null){
            // The name is built from "audio" within the session folder, and .m4a is appended if
            // missing, matching the MPEG_4/AAC output.
            mCurrentAudioName = Utils.getFileTitleByPath("audio", mRecordPath, ".m4a");
            if(!mCurrentAudioName.endsWith(".m4a")){
                mCurrentAudioName += ".m4a";
            }
            mRecAudioFile = new File(mRecordPath + mCurrentAudioName);
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            try {
                // If prepare fails, the recorder is released and both flags are cleared, so record
                // returns before setting mStart.
                mediaRecorder.prepare();
            } catch (IOException e) {
                Log.e("media record", "prepare() failed");
                mediaRecorder.release();
                mediaRecorder = null;
                mStartRecording = false;
                mIsRecording = false;
                return;
            }
            mediaRecorder.start();

            // mBeginRecordIndex is the index the next record will take, which links the track to
            // the events logged while it records.
            RecorderUtils.RecordTrackItem item = new RecorderUtils.RecordTrackItem();
            item.mTitle = mCurrentAudioName;
            item.mBeginRecordIndex = mRecords.size();
            mRecordTracks.add(item);
        }
    }

    //pdf翻页触发函数
    public void turnToPdfPage(int currentPage, PageInfo pageInfo, String pageImagePath, int direction, boolean recordToHtmJson){
        // Turning to the image already shown adds nothing. Because resume keeps
        // mLastPageImagePath, this also stops resume from repeating the current page.
        if(mLastPageImagePath != null && mLastPageImagePath.equals(pageImagePath)){
            return;
        }
        // Size and offset are refreshed on every turn, so the entry records how the page was shown
        // at that moment.
        pageInfo.setSize(TouchView.getPageWidth(), TouchView.getPageHeight());
        pageInfo.setScale(mParentRect.left, mParentRect.top, Utils.getScale(mParentOriginMatrix));
        mLastPageImagePath = pageImagePath;
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        String page_name = Utils.getFileNameFromPath(pageImagePath);

        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;
        // Prefixing the page id keeps pages with the same file name apart. Example: id 3 and
        // p1.png give 3_p1.png.
        if(!TextUtils.isEmpty(page_name)){
            page_name =  pageInfo.getId() + "_" + page_name;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "pdfpage");
            json.put("pagename", page_name);
            json.put("direction", direction);
            json.put("x", pageInfo.getX());
            json.put("y", pageInfo.getY());
            json.put("scale", pageInfo.getScale());
            json.put("screen_width", pageInfo.getPageWidth());
            json.put("screen_height", pageInfo.getPageHeight());
            json.put("pageid", pageInfo.getId());
            item.mJSONString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addToRecordsList(item);
        // The copy uses the prefixed name, so the image in the folder matches the pagename in the
        // JSON.
        copyPageToCache(pageImagePath, page_name);
        Log.i("------>", "------------------->seconds:" + recordTime);
        // Only IMAGE and PDF_IMAGE pages add an image operation to the html log, and only when
        // recordToHtmJson is set. The time is in seconds: 2500 ms gives 2.5.
        if(pageInfo.getPageType() == PageInfo.PAGE_TYPE.IMAGE&&recordToHtmJson){
            OperationRecorder.addImageOperation(recordTime / 1000.0f);
        }else if(pageInfo.getPageType() == PageInfo.PAGE_TYPE.PDF_IMAGE&&recordToHtmJson){
            OperationRecorder.addImageOperation(recordTime / 1000.0f);
        }
    }

    //白板翻页触发函数
    public void turnToWhiteboard(PageInfo pageInfo, String pageImagePath, int direction){
        // A whiteboard without an image path is never treated as a repeat, so each such call logs
        // an entry.
        if(pageImagePath != null && (mLastPageImagePath != null && mLastPageImagePath.equals(pageImagePath))){
            return;
        }
        pageInfo.setSize(TouchView.getPageWidth(), TouchView.getPageHeight());
        pageInfo.setScale(mParentRect.left, mParentRect.top, Utils.getScale(mParentOriginMatrix));
        mLastPageImagePath = pageImagePath;
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        String page_name = null;
        // With a null path, page_name stays null. copyPageToCache then returns at once, and stop
        // skips the entry when it renumbers pages.
        if(pageImagePath != null){
            page_name = Utils.getFileNameFromPath(pageImagePath);
        }

        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "whiteboard");
            json.put("pagename", page_name);
            json.put("direction", direction);
            json.put("x", pageInfo.getX());
            json.put("y", pageInfo.getY());
            json.put("scale", pageInfo.getScale());
            json.put("screen_width", pageInfo.getPageWidth());
            json.put("screen_height", pageInfo.getPageHeight());
            json.put("pageid", pageInfo.getId());
            item.mJSONString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addToRecordsList(item);

        copyPageToCache(pageImagePath, page_name);
    }

    //开始画笔触发函数
    public void startPen(float penWidth, int color, int pen_index, float currentScale, int mode){
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        //ARGB转换为RGBA
        int rgb = color & 0x00FFFFFF;
        int alpha = (color >> 24) & 0xFF;
        long colorInt = ((long) rgb << 8) | alpha;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "startpen");
            json.put("pencolor", colorInt);
            json.put("penwidth", penWidth);
            json.put("penindex", pen_index);
            json.put("mode", mode);
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only RecorderActivity keeps the html stroke log. A draw mode of 2 starts a paint stroke
        // and 1 starts an arrow, each with an empty points array.
        if(mContext instanceof RecorderActivity) {

            if (((RecorderActivity) mContext).getDrawMode() == 2) {
                paintJsonObject = OperationRecorder.getPaintJsonObject(recordTime / 1000.0f, (int) penWidth, color);
                pointsArray = OperationRecorder.getPaintPointsJsonArray();
            } else if (((RecorderActivity) mContext).getDrawMode() == 1) {
                paintJsonObject = OperationRecorder.getDrawArrowJsonObject(recordTime / 1000.0f, (int) penWidth, color);
                pointsArray = OperationRecorder.getPaintPointsJsonArray();
            } else if (((RecorderActivity) mContext).getDrawMode() == 4) {

            }
        }
    }

    //画笔移动触发函数
    public void freePen(float x, float y, int mode){
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "freepen");
            JSONArray freepen = new JSONArray();
            JSONObject jobj = new JSONObject();
            jobj.put("relativex", x);
            jobj.put("relativey", y);
            freepen.put(jobj);
            json.put("mode", mode);
            json.put("freepen", freepen);
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only RecorderActivity keeps the html stroke log (see startPen). The point is appended to
        // the pointsArray that startPen created.
        if (!(mContext instanceof RecorderActivity)) return;
        float[] point = getPaintPoint(x, y, ((RecorderActivity)mContext).getCurrentPageInfo());
        JsonArray pointsJsonArray = OperationRecorder.getPaintPointJsonArray(point[0], point[1], getCurrentRecorderTime()/1000.0f);
        OperationRecorder.doPaintPointToPointsJsonArray(pointsJsonArray, pointsArray);
    }

    //画笔结束时触发函数
    public void endPen(float x, float y, int mode){
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "endpen");
            JSONArray freepen = new JSONArray();
            JSONObject jobj = new JSONObject();
            jobj.put("relativex", x);
            jobj.put("relativey", y);
            freepen.put(jobj);
            json.put("mode", mode);
            json.put("freepen", freepen);
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Commits the stroke that startPen began, after adding this last point. When no stroke
        // object exists, the html log is left as it is.
        if(mContext instanceof RecorderActivity) {

            if (((RecorderActivity) mContext).getDrawMode() == 2) {
                if(paintJsonObject != null && pointsArray != null) {
                    float[] point = getPaintPoint(x, y, ((RecorderActivity)mContext).getCurrentPageInfo());
                    JsonArray pointsJsonArray = OperationRecorder.getPaintPointJsonArray(point[0], point[1], getCurrentRecorderTime()/1000.0f);
                    OperationRecorder.doPaintPointToPointsJsonArray(pointsJsonArray, pointsArray);
                    OperationRecorder.addPaintOperation(paintJsonObject, pointsArray);
                }
            } else if (((RecorderActivity) mContext).getDrawMode() == 1) {
                if(paintJsonObject != null && pointsArray != null) {
                    float[] point = getPaintPoint(x, y, ((RecorderActivity)mContext).getCurrentPageInfo());
                    JsonArray pointsJsonArray = OperationRecorder.getPaintPointJsonArray(point[0], point[1], getCurrentRecorderTime()/1000.0f);
                    OperationRecorder.doPaintPointToPointsJsonArray(pointsJsonArray, pointsArray);
                    OperationRecorder.addDrawArrowOperation(paintJsonObject, pointsArray);
                }
            } else if (((RecorderActivity) mContext).getDrawMode() == 4) {

            }
        }
    }

    //激光笔触发函数
    public void laserInfo(float x, float y, boolean bUp){
        // Logs to the XML timeline only. show is "no" when the finger lifts, so playback can hide
        // the pointer.
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "laser");
            JSONArray laser = new JSONArray();
            JSONObject jobj = new JSONObject();
            jobj.put("relativex", x);
            jobj.put("relativey", y);
            laser.put(jobj);
            json.put("laser", laser);
            if (bUp)
            {
                json.put("show", "no");
            }
            else
            {
                json.put("show", "yes");
            }

            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a laser stroke for the html log when the draw mode is 5, storing both widths and
     * colors.
     */
    public void startLaserInfo(float penWidth1, int color1, float penWidth2, int color2){
        if(mContext instanceof RecorderActivity) {

            if (((RecorderActivity) mContext).getDrawMode() == 5) {
                paintJsonObject = OperationRecorder.getLaserJsonObject(getCurrentRecorderTime()/1000.0f, (int) penWidth1, color1,(int) penWidth2,color2);
                pointsArray = OperationRecorder.getPaintPointsJsonArray();
            }
        }
    }

    /**
     * Points are stored as given, without the page offset that getPaintPoint adds for pen strokes.
     */
    public void moveLaserInfo(float x, float y) {
        if(mContext instanceof RecorderActivity) {

            if (((RecorderActivity) mContext).getDrawMode() == 5) {
                JsonArray pointsJsonArray = OperationRecorder.getPaintPointJsonArray(x, y, getCurrentRecorderTime()/1000.0f);
                OperationRecorder.doPaintPointToPointsJsonArray(pointsJsonArray, pointsArray);
            }
        }
    }
    /**
     * Adds the final point and commits the laser stroke, but only when a stroke object exists.
     */
    public void endLaserInfo(float x, float y){
        if(mContext instanceof RecorderActivity) {

            if (((RecorderActivity) mContext).getDrawMode() == 5){
                if(paintJsonObject != null && pointsArray != null) {
                    JsonArray pointsJsonArray = OperationRecorder.getPaintPointJsonArray(x, y,getCurrentRecorderTime() / 1000.0f);
                    OperationRecorder.doPaintPointToPointsJsonArray(pointsJsonArray, pointsArray);
                    OperationRecorder.addLaserOperation(paintJsonObject, pointsArray);
                }
            }
        }
    }
    /**
     * On a page that is not a whiteboard, the page offset is added. Example: page x 20, y 40 and
     * touch (5, 6) give (25, 46). A whiteboard or a null pageInfo keeps the raw point.
     */
    private float[] getPaintPoint(float x, float y, PageInfo pageInfo){
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        if(pageInfo != null && pageInfo.getPageType() != PageInfo.PAGE_TYPE.WHITEBOARD){
            point[0] = pageInfo.getX() + x;
            point[1] = pageInfo.getY() + y;
        }
        return point;
    }

    //清楚画笔触发函数
    public void pathClean(int mode){
        // Only the sortid is written; the mode argument is not stored.
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "penclear");
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //展示、隐藏画笔触发函数
    public void pathShowOrNot(int penIndex, boolean show){
        // show is written as the text "yes" or "no".
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "penshow");
            json.put("penindex", penIndex);
            if(show){
                json.put("penshow", "yes");
            }
            else{
                json.put("penshow", "no");
            }
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //页面缩放触发函数
    public void pageZoom(float scale, float scalePointX, float scalePointY){
        // Stores the zoom factor and the focus point in the same relativex/relativey form that pen
        // points use.
        long recordTime = System.currentTimeMillis() - mStart - mPauseTimeTotal;
        RecorderUtils.RecordItem item = new RecorderUtils.RecordItem();
        item.mTrackName = mCurrentAudioName;
        item.mStartTime = recordTime;

        JSONObject json = new JSONObject();
        try {
            json.put("sortid", "handscale");
            json.put("handscale", scale);
            JSONArray scalePoint = new JSONArray();
            JSONObject jobj = new JSONObject();
            jobj.put("relativex", scalePointX);
            jobj.put("relativey", scalePointY);
            scalePoint.put(jobj);
            json.put("scalepoint", scalePoint);
            item.mJSONString = json.toString();
            addToRecordsList(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the items back-to-back intervals. Example: items at 0, 1200 and 3000 ms become [0,
     * 1200] and [1200, 3000], and the last one stays open until stop.
     */
    private void addToRecordsList(RecorderUtils.RecordItem item){
        if(mRecords.size() > 0){
            RecorderUtils.RecordItem preItem = mRecords.get(mRecords.size() - 1);
            preItem.mEndTime = item.mStartTime;
        }
        mRecords.add(item);
    }

    //当前页面图片缓存
    private void copyPageToCache(final String pageImagePath, final String pageName){
        // Missing or absent source images are skipped without a task, so mThreadCount is not
        // raised.
        if(pageImagePath == null || !new File(pageImagePath).exists()){
            return;
        }

        // A page that is already cached, for example one visited again, is copied only once.
        final String cachePath = mRecordPath + pageName;
        if(new File(cachePath).exists()){
            return;
        }
        else{
            runInThread(new Runnable() {
                @Override
                public void run() {
                    File srcFile = new File(pageImagePath);
                    File dstFile = new File(cachePath);
                    Utils.copyFile(srcFile, dstFile);
                    synchronized (Recorder.this){
                        mThreadCount--;
                    }
                }
            });
        }
    }

    //把线程放入线程池进行多线程处理
    private void runInThread(Runnable runnable){
        // The counter is raised before submit, so mThreadCheckRunnable cannot see zero while a
        // task is still queued.
        if(runnable != null){
            synchronized (this){
                mThreadCount++;
            }
            mExecutorService.submit(runnable);
        }
    }

    //检查多线程进行状态并在多线程处理结束时回调
    private Runnable mThreadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(mThreadCount > 0){
                mHandler.postDelayed(mThreadCheckRunnable, 500);
            }
            else{
                mbThreadFinished = true;
                mExecutorService.shutdown();
                mExecutorService = null;
                if(mWriteFinished && mProgressDialog != null){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    Utils.cleanupFolder(Utils.QRCODE_IMAGE_FOLDER);
                    if (bExitAftStop) {
                        ((Activity) mContext).onBackPressed();
                        switchtoCoursewareAtStop();
                    }
                }
            }
        }
    };

    //录音生成xml线程
    private class WriteFileTask extends AsyncTask<Void, Void, Void> {
        long mStartTime;
        long mDuration;

        public WriteFileTask(long startTime, long duration){
            mStartTime = startTime;
            mDuration = duration;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Utils.outLog("writeFileTask", "writeFileTask start");
            mWriter.write(mRecordName, mRecords, mRecordTracks, mStartTime, mDuration);
            // Set on the background thread; the completion check reads it on the handler thread.
            mWriteFinished = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mbThreadFinished && mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;

                Utils.cleanupFolder(Utils.QRCODE_IMAGE_FOLDER);

                if (bExitAftStop) {
                    ((Activity) mContext).onBackPressed();
                    switchtoCoursewareAtStop();
                }
            }
        }
    }

/**
 * Writes the course JSON string to index.htm in the session folder, in UTF-8.
 */
private class WriteOperationRecorderFileTask extends AsyncTask<Void, Void, Void> {
    String operationRecorder;

    public WriteOperationRecorderFileTask(String operationRecorderString){
        operationRecorder = operationRecorderString;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File file = Utils.createOperationRecorderFile(mRecordPath, "index.htm");
        OutputStreamWriter pw = null;
        BufferedReader br = null;

        // If no file could be created, nothing is written.
        if(file == null){
            return null;
        }

        try {
            br = new BufferedReader(new StringReader(operationRecorder));
            pw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // Copies in 2048-character chunks until read returns -1.
            char[] tmp = new char[2048];
            int n;
            while((n = br.read(tmp)) != (-1)){
                pw.write(tmp, 0, n);
            }
            pw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in the finally block even when writing throws, and a failed
            // close is only logged.
            try {
                if(pw != null){
                    pw.close();
                }
                if(br != null){
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}

    /**
     * The matrix is kept by reference, so later changes the caller makes to it show up on the next
     * page turn. The rect is copied into mParentRect.
     */
    public void parentSetOriginMatrixAndRect(Matrix originMatrix, RectF originRect){
        mParentOriginMatrix  = originMatrix;
        mParentRect.set(originRect);
    }

    public long getmStart() {
        return mStart;
    }

    public long getmPauseTimeTotal() {
        return mPauseTimeTotal;
    }

    public ProgressDialog getSavingProgressDialog() {
        return mProgressDialog;
    }

    /**
     * Example: when mStart is still 0, the difference equals the current time and is reset to 0. A
     * pause total larger than the elapsed time also gives 0.
     */
    public long getCurrentRecorderTime() {
        // 时间异常时返回0
        final long currTime = System.currentTimeMillis();
        long timeTmp = currTime - mStart - mPauseTimeTotal;
        if (timeTmp <= 0 || timeTmp >= currTime) {
            timeTmp = 0;
        }
        return timeTmp;
    }
}
