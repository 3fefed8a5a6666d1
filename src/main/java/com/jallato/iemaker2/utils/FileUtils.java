/*
 * Reads and writes the small key=value text files inside a course folder: the upload-state file
 * and the video.ini header, whose title renameCourse rewrites. readLines and writeFile do all file
 * I/O in UTF-8 and close their streams through closeCloseable. Utils.setItems builds the lines,
 * and readCourseUploadedState splits each one at its first '='.
 */
package com.jallato.iemaker2.utils;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件帮助类：下载文件名、课件上传状态、课件重命名。
 */
public class FileUtils {

    /**
     * Reading and writing with the same fixed charset lets the files round-trip whatever the
     * platform default is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String KEY_COURSEWARE = "MircoVideo";
    private static final String KEY_UPLOADED = "Uploaded";
    private static final String KEY_COURSE_URL = "CourseUrl";

    /**
     * URL 最后一段路径（不含查询和锚点，已解码），用作保存的文件名，如
     * "http://host/a/%E7%AC%AC1%E9%A1%B5.png?x=1" 得到 "第1页.png"。
     */
    public static String getFileNameByUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * 记录课件已上传及其分享地址。写在课件目录里的 Utils.UPLOADED_XML_NAME 中，
     * 所以课件目录改名后状态仍在；目录的修改时间保持不变，列表顺序不受影响。
     */
    public static void saveCourseUploadedState(String courseDirPath, String courseUrl) {
        File dir = new File(courseDirPath);
        // Writing a file into the folder changes the folder's own modification time, so it is
        // taken here and set back after the write.
        long lastModified = dir.lastModified();
        StringBuilder builder = new StringBuilder();
        Utils.setItems(builder, KEY_UPLOADED, "true");
        Utils.setItems(builder, KEY_COURSE_URL, courseUrl);
        try {
            // The state file is rewritten whole, so any earlier state is replaced by these two
            // entries.
            writeFile(new File(dir, Utils.UPLOADED_XML_NAME), builder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        dir.setLastModified(lastModified);
    }

    /**
     * 读回 saveCourseUploadedState 保存的状态：未上传时返回 null，否则返回 {分享地址}（地址可能为 ""）。
     */
    static String[] readCourseUploadedState(String courseDirPath) {
        File file = new File(courseDirPath, Utils.UPLOADED_XML_NAME);
        if (!file.isFile()) {
            return null;
        }
        List<String> lines;
        try {
            lines = readLines(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        boolean uploaded = false;
        String url = "";
        for (String line : lines) {
            int index = line.indexOf('=');
            // Skips lines without '=' and lines whose key would be empty.
            if (index <= 0) {
                continue;
            }
            String key = line.substring(0, index).trim();
            String value = line.substring(index + 1).trim();
            if (KEY_UPLOADED.equals(key)) {
                // Case-insensitive, so "TRUE" counts as uploaded, while any other text counts as
                // not uploaded.
                uploaded = Boolean.parseBoolean(value);
            } else if (KEY_COURSE_URL.equals(key)) {
                url = value;
            }
        }
        return uploaded ? new String[]{url} : null;
    }

    /**
     * 把课件目录中 video.ini 的标题改成 newName（在目录本身改名之前调用）。
     * 读写或解析失败时返回 false，video.ini 保持原样。
     */
    public static boolean renameCourse(String oldCourseDirPath, String newName) {
        // A missing ini makes readLines throw an IOException, which ends in false.
        File iniFile = new File(oldCourseDirPath, Utils.RECORD_XML_NAME);
        try {
            List<String> lines = readLines(iniFile);
            StringBuilder builder = new StringBuilder();
            String prefix = KEY_COURSEWARE + "=";
            for (String line : lines) {
                // Only a line starting exactly with "MircoVideo=" is rewritten; all other lines
                // are copied as they are but end in "\r\n".
                if (line.startsWith(prefix)) {
                    JSONObject json = new JSONObject(line.substring(prefix.length()));
                    json.put("title", newName);
                    Utils.setItems(builder, KEY_COURSEWARE, json.toString());
                } else {
                    builder.append(line).append("\r\n");
                }
            }
            // Written only after every line is processed, so a header that fails to parse leaves
            // the file untouched.
            writeFile(iniFile, builder.toString());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭流，可为 null，忽略关闭时的 IOException。
     */
    public static void closeCloseable(Closeable closeable) {
        // A close error is printed, not thrown, so callers can use this inside finally blocks.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            closeCloseable(reader);
        }
        return lines;
    }

    /**
     * FileOutputStream truncates an existing file, so an error part way through can leave it
     * partly written.
     */
    private static void writeFile(File file, String content) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(content.getBytes(UTF_8));
            os.flush();
        } finally {
            closeCloseable(os);
        }
    }
}
