package com.jallato.iemaker2.record.xml;

import android.content.Context;

import com.jallato.iemaker2.record.RecorderUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Saves a recording session into its course folder (video.ini, stroke_N files, page renames)
 * through BinaryWriter. Runs on a background thread.
 */
public class Writer {

    private Context mContext = null;
    private String mRecordPath = null;      //课件目录，以分隔符结尾（BinaryWriter 直接在其后接文件名）

    public Writer(Context context, String recordPath, String recordName) {
        mContext = context;
        mRecordPath = recordPath;
    }

    public void write(String recordName, ArrayList<RecorderUtils.RecordItem> records,
                      ArrayList<RecorderUtils.RecordTrackItem> tracks, long startTime, long duration) {
        new File(mRecordPath).mkdirs();

        // A new BinaryWriter per save: its stroke file counter is never reset, and stroke_N must
        // match Frame_N of the same save.
        BinaryWriter writer = new BinaryWriter();
        writer.setActionPath(mRecordPath);
        writer.setTitle(recordName);
        // The last parameter is the duration; it becomes record_time.
        writer.writeDataToFile(mContext, recordName, records, tracks, startTime, duration);
    }
}
