package com.jallato.iemaker2.record.xml;

import com.jallato.iemaker2.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads video.ini, whose lines are "key=value" (values are JSON and may contain '=').
 */
public class BinaryReader {

    public static final String KEY_COURSE = "MircoVideo";

    /**
     * The course header of a video.ini, or null when the file or its MircoVideo line is missing or
     * unreadable.
     */
    public static Courseware getIni(String iniPath) {
        Map<String, String> items = readIni(iniPath);
        if (items == null) {
            return null;
        }
        String value = items.get(KEY_COURSE);
        if (value == null) {
            return null;
        }

        Courseware courseware = new Courseware();
        // A header that does not parse leaves the defaults.
        courseware.decode(value);
        return courseware;
    }

    /**
     * All entries of an ini file, each line split at its first '='. Null when the file is missing
     * or cannot be read.
     */
    static Map<String, String> readIni(String iniPath) {
        if (iniPath == null || !new File(iniPath).isFile()) {
            return null;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniPath), "UTF-8"));
            Map<String, String> items = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                int pos = line.indexOf('=');
                if (pos <= 0) {
                    continue;
                }
                items.put(line.substring(0, pos).trim(), line.substring(pos + 1));
            }
            return items;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeCloseable(reader);
        }
    }
}
