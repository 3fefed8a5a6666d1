/*
 * Writes a folder's files into a zip by walking the folder recursively. zip opens the output
 * stream, addChildren recurses through subfolders and builds entry names relative to the source
 * folder, and addFile copies each file into its own entry. The optional FileFilter is checked
 * against every file and folder, and a rejected folder is skipped together with everything inside
 * it.
 */
package com.jallato.iemaker2.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 课件打包。目录里的内容放在 zip 的根下（不带目录名），子目录用 "/" 分隔，
 * 例如 /c/Lesson1/video.ini 打包为 "video.ini"。
 */
public class ZipUtil {

    /**
     * 上传时不打包的文件：上传状态文件、zip 文件、BinaryWriter 改名时留下的 ".xxx" 临时文件。
     */
    private static final FileFilter UPLOAD_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // The name is lowercased before matching, so the Utils constants it is compared with
            // only match if they are lowercase themselves.
            String name = file.getName().toLowerCase(Locale.US);
            return !(name.equals(Utils.UPLOADED_XML_NAME) || name.endsWith(Utils.IMPORT_DOWNLOAD_ZIP)
                    || name.endsWith(".xxx"));
        }
    };

    /**
     * 把整个目录 srcDir 打包到 zipPath。
     */
    public static void zip(String srcDir, String zipPath) throws IOException {
        zip(srcDir, zipPath, null);
    }

    /**
     * 与 zip 相同，但不包含不应上传的文件（见 UPLOAD_FILTER）。
     */
    public static void zipFilter(String srcDir, String zipPath) throws IOException {
        zip(srcDir, zipPath, UPLOAD_FILTER);
    }

    private static void zip(String srcDir, String zipPath, FileFilter filter) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            // The empty prefix places the source folder's children at the root of the archive.
            addChildren(zos, new File(srcDir), "", filter);
        } finally {
            // Closing in finally releases the file even when writing fails, but a failure still
            // leaves a partial zip at zipPath.
            zos.close();
        }
    }

    private static void addChildren(ZipOutputStream zos, File dir, String entryPrefix, FileFilter filter)
            throws IOException {
        // The folder must exist: listFiles returns null otherwise, and the loop then throws
        // NullPointerException.
        for (File child : dir.listFiles()) {
            if (filter != null && !filter.accept(child)) {
                continue;
            }
            String entryName = entryPrefix + child.getName();
            // Folders get no entry of their own, so an empty folder does not appear in the
            // archive.
            if (child.isDirectory()) {
                addChildren(zos, child, entryName + "/", filter);
            } else {
                addFile(zos, child, entryName);
            }
        }
    }

    private static void addFile(ZipOutputStream zos, File file, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        // The entry keeps the file's modification time.
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
        } finally {
            FileUtils.closeCloseable(is);
        }
        // If reading the file throws, closeEntry is skipped and the exception reaches zip, whose
        // finally block closes the stream.
        zos.closeEntry();
    }
}
