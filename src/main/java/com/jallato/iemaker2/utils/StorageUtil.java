/*
 * Manages the materials folder and the recorded courses on external storage. It creates the
 * folders, lists local materials and courses as list items, copies, renames and deletes materials,
 * and formats sizes. Listing sorts entries with NATURAL_ORDER, and both listing and copying use
 * ImageFilter, so they accept the same extensions. Every material method resolves its paths
 * through getMaterialFileDownloadPath, which creates the folder on demand.
 */
package com.jallato.iemaker2.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.webservice.data.MaterialFile;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 本地存储帮助类：讲义目录、课件目录、本地讲义和本地课件列表。
 *
 * Layout under the external storage root:
 * IEMaker/Download/MaterialFile/  materials; an image directly inside is a single-image material, a
 *                                 folder of page images is a multi-page material (DownloadNotificationUtil
 *                                 writes to the same public folder)
 * IEMaker/Download/Course/        zips packed for upload
 * Utils.RECORD_FOLDER/<course>/   recorded courses (video.ini marks a complete one)
 */
public class StorageUtil {

    /**
     * Package-private, so other classes in this package can read the same relative path.
     */
    static final String MATERIAL_FOLDER = "IEMaker/Download/MaterialFile";
    private static final String COURSE_FOLDER = "IEMaker/Download/Course";

    /**
     * These are matched with endsWith against the lowercased file name, so each entry must be
     * lowercase and include the dot.
     */
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};

    /**
     * 讲义根目录，不存在时创建；无法创建时返回 null。
     */
    public static String getMaterialFileDownloadPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), MATERIAL_FOLDER);
        // The isDirectory check comes first because mkdirs also returns false when the folder
        // already exists, and an existing folder must not count as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * 课件打包目录（没有结尾的分隔符），不存在时创建。
     */
    public static String getCourseDownloadPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), COURSE_FOLDER);
        // The result of mkdirs is ignored here, so the path is returned even when creating the
        // folder fails.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 本地讲义列表。讲义根目录下的每张图片是一个单图讲义（名称含扩展名），每个含图片的子目录是一个
     * 多页讲义（名称为目录名，页面按自然数字顺序：2.png 在 10.png 之前）；没有图片的目录不列出。
     * 返回的列表不为 null，可以修改。
     */
    public static List<MaterialListItem> getLocalMaterialFileList() {
        List<MaterialListItem> list = new ArrayList<MaterialListItem>();
        String path = getMaterialFileDownloadPath();
        // A null path, meaning the folder could not be created, gives an empty list.
        if (TextUtils.isEmpty(path)) {
            return list;
        }
        File[] children = new File(path).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (children == null) {
            return list;
        }
        // Root entries are sorted together, so single-image and multi-page materials appear
        // interleaved in natural name order.
        Arrays.sort(children, NATURAL_ORDER);
        ImageFilter imageFilter = new ImageFilter();
        for (File child : children) {
            // Hidden entries are skipped here because ImageFilter rejects hidden files but would
            // not stop a hidden folder from being listed.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                File[] pages = child.listFiles(imageFilter);
                if (pages == null || pages.length == 0) {
                    continue;
                }
                // The array is copied into a resizable ArrayList, unlike the fixed-size view that
                // Arrays.asList returns, and that copy becomes the material's page list.
                List<File> pageList = new ArrayList<File>(Arrays.asList(pages));
                // Sorted naturally, the pages come out as 1.png, 2.png, 10.png and not 1, 10, 2.
                Collections.sort(pageList, NATURAL_ORDER);

                MaterialFile materialFile = new MaterialFile();
                materialFile.setLocal(true);
                materialFile.setListImage(true);
                materialFile.setSingleImage(false);
                materialFile.setName(child.getName());
                materialFile.setLocalFileList(pageList);
                list.add(new MaterialListItem(materialFile));
            } else if (imageFilter.accept(child)) {
                MaterialFile materialFile = new MaterialFile();
                materialFile.setLocal(true);
                materialFile.setSingleImage(true);
                materialFile.setListImage(false);
                materialFile.setName(child.getName());
                materialFile.setLocalFile(child);
                list.add(new MaterialListItem(materialFile));
            }
        }
        return list;
    }

    /**
     * 本地录制的课件列表：Utils.RECORD_FOLDER 下每个含 video.ini 的目录一项，上传状态和分享地址从
     * FileUtils.saveCourseUploadedState 保存的内容读回。返回的列表不为 null，可以修改。
     */
    public static List<CourseItem> getLocalRecordedCourseList() {
        List<CourseItem> list = new ArrayList<CourseItem>();
        // A missing or unreadable record folder makes listFiles return null, which gives an empty
        // list.
        File[] dirs = new File(Utils.RECORD_FOLDER).listFiles();
        if (dirs == null) {
            return list;
        }
        Arrays.sort(dirs, NATURAL_ORDER);
        for (File dir : dirs) {
            // Only folders that contain the file named by Utils.RECORD_XML_NAME are listed; loose
            // files and folders without that marker are skipped.
            if (!dir.isDirectory() || !new File(dir, Utils.RECORD_XML_NAME).isFile()) {
                continue;
            }
            CourseItem courseItem = new CourseItem();
            courseItem.setCourseName(dir.getName());
            courseItem.setLocalCourseFile(dir);
            // A null result means no upload state was saved; otherwise the first element is taken
            // as the share URL.
            String[] state = FileUtils.readCourseUploadedState(dir.getAbsolutePath());
            if (state != null) {
                courseItem.setCourseUploaded(true);
                courseItem.setCourseShareUrl(state[0]);
            }
            list.add(courseItem);
        }
        return list;
    }

    /**
     * 删除讲义根目录下名为 name 的讲义（图片文件或整个目录）。
     */
    public static boolean deleteMaterialFile(String name) {
        File file = new File(getMaterialFileDownloadPath(), name);
        if (file.isDirectory()) {
            // A folder is removed through Utils.deleteDirectory, because File.delete only removes
            // empty directories.
            return Utils.deleteDirectory(file.getAbsolutePath());
        }
        return file.delete();
    }

    /**
     * 文件大小的可读形式，如 "512B"、"1.2MB"。
     */
    public static String formatFileSize(long size) {
        // Locale.US symbols keep "." as the decimal separator on every device locale, and "0.#"
        // keeps at most one decimal: 1536 bytes gives 1536/1024 = 1.5, printed as "1.5KB".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        if (size < 1024L) {
            // Sizes below 1024 are printed as whole bytes, for example "512B".
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else {
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * 文件或目录（递归）的总字节数。
     */
    public static long getFolderSize(File file) {
        // A file returns its length; anything else has its children summed recursively, so a
        // missing path or an unreadable folder contributes 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * 把一张图片复制到讲义根目录，成为单图讲义；同名时编号为 "a(2).png"、"a(3).png"……
     */
    public static boolean copyMaterialFile(File file) {
        // Non-image files and hidden files are rejected before anything is written.
        if (!new ImageFilter().accept(file)) {
            return false;
        }
        // The target name is chosen through getMaterialFileRename, so an existing material is
        // never overwritten.
        File target = new File(getMaterialFileDownloadPath(), getMaterialFileRename(file.getName()));
        // A return value of 0 from Utils.copyFile counts as success; any other value deletes the
        // partial target and reports failure.
        if (Utils.copyFile(file, target) == 0) {
            return true;
        }
        target.delete();
        return false;
    }

    /**
     * 讲义根目录下是否已有名为 name 的讲义。
     */
    public static boolean isMaterialFileExists(String name) {
        return new File(getMaterialFileDownloadPath(), name).exists();
    }

    /**
     * 讲义根目录下一个未被占用的名称：name 本身可用时返回 name，否则 "name(2)"、"name(3)"……
     * （有扩展名时编号放在扩展名前）。
     */
    public static String getMaterialFileRename(String fileName) {
        String path = getMaterialFileDownloadPath();
        // When the name is free it is returned unchanged.
        if (!new File(path, fileName).exists()) {
            return fileName;
        }
        String prefix = fileName;
        String suffix = "";
        int dot = fileName.lastIndexOf('.');
        // The check is dot > 0, not dot >= 0, so a name that starts with its only dot has no
        // extension: ".nomedia" becomes ".nomedia(2)".
        if (dot > 0) {
            prefix = fileName.substring(0, dot);
            suffix = fileName.substring(dot);
        }
        // Numbering starts at 2 and counts up until a free name is found: if a.png and a(2).png
        // exist, the result is a(3).png.
        int n = 2;
        String rename = prefix + "(" + n + ")" + suffix;
        while (new File(path, rename).exists()) {
            n++;
            rename = prefix + "(" + n + ")" + suffix;
        }
        return rename;
    }

    /**
     * 图片文件过滤器：jpg/jpeg/png/bmp/gif，不含隐藏文件。
     */
    public static class ImageFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Directories and paths that do not exist are rejected.
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName();
            if (name.startsWith(".")) {
                return false;
            }
            // Lowercasing with Locale.US makes the extension match case-insensitive ("IMG.JPG"
            // matches) without depending on locale-specific casing rules.
            String lower = name.toLowerCase(Locale.US);
            for (String extension : IMAGE_EXTENSIONS) {
                if (lower.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 自然顺序：名称中的数字段按数值比较，其余部分忽略大小写比较，如 2.png 在 10.png 之前。
     */
    public static final Comparator<File> NATURAL_ORDER = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            String a = lhs.getName();
            String b = rhs.getName();
            int result = compareNatural(a, b);
            // compareNatural returns 0 when names differ only in case or in leading zeros, so
            // String.compareTo breaks the tie and distinct names never compare equal, as with
            // "a.png" and "A.png".
            return result != 0 ? result : a.compareTo(b);
        }
    };

    private static int compareNatural(String a, String b) {
        int i = 0;
        int j = 0;
        // Each name has its own index, because the digit runs being compared can differ in length.
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < a.length() && isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && isDigit(b.charAt(j))) {
                    j++;
                }
                // Leading zeros are stripped so that "007" and "7" compare as the same number; at
                // least one digit is always kept, so "000" becomes "0".
                String numA = stripLeadingZeros(a.substring(startA, i));
                String numB = stripLeadingZeros(b.substring(startB, j));
                // Once leading zeros are gone, a longer digit run is the larger number, so length
                // decides first and string order only settles equal lengths; nothing is parsed, so
                // runs of any length cannot overflow. For example, "10" and "2" have lengths 2 and
                // 1, so 10 sorts after 2.
                if (numA.length() != numB.length()) {
                    return numA.length() - numB.length();
                }
                int result = numA.compareTo(numB);
                if (result != 0) {
                    return result;
                }
            } else {
                // Other characters are compared ignoring case by their char codes, so a digit
                // against a letter puts '1' (49) before 'a' (97).
                int result = Character.toLowerCase(ca) - Character.toLowerCase(cb);
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        // When one name runs out, the name with more characters left sorts later, so "a" comes
        // before "a1"; when both run out together the result is 0.
        return (a.length() - i) - (b.length() - j);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static String stripLeadingZeros(String number) {
        int k = 0;
        // The loop stops before the last character, which is what keeps one digit.
        while (k < number.length() - 1 && number.charAt(k) == '0') {
            k++;
        }
        return number.substring(k);
    }
}
