package com.jallato.iemaker2.record.xml;

import android.content.Context;

import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Saves a recording session into its course folder (video.ini, stroke_N files, page renames)
 * through BinaryWriter. Runs on a background thread.
 */
public class Writer {

    private Context mContext = null;
    private String mRecordPath = null;      //课件目录，以分隔符结尾
    private String mRecordName = null;

    public Writer(Context context, String recordPath, String recordName) {
        mContext = context;
        mRecordName = recordName;
        // BinaryWriter appends page names directly to the path, so it must end with a separator.
        if (recordPath != null && !recordPath.endsWith(File.separator)) {
            recordPath += File.separator;
        }
        mRecordPath = recordPath;
    }

    public void write(String recordName, ArrayList<RecorderUtils.RecordItem> records,
                      ArrayList<RecorderUtils.RecordTrackItem> tracks, long startTime, long duration) {
        String title = recordName != null ? recordName : mRecordName;
        new File(mRecordPath).mkdirs();

        // A new BinaryWriter per save: its stroke file counter is never reset, and stroke_N must
        // match Frame_N of the same save.
        BinaryWriter writer = new BinaryWriter();
        writer.setActionPath(mRecordPath);
        writer.setTitle(title);
        try {
            // The last parameter is the duration; it becomes record_time.
            writer.writeDataToFile2(mContext, title, records, tracks, startTime, duration);
        } catch (RuntimeException e) {
            // Called from an AsyncTask, where an uncaught exception would end the app.
            Utils.outLog("Writer", "write failed: " + e);
            e.printStackTrace();
        }
    }
}
