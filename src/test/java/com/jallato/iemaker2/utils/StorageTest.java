/*
 * Tests, under Robolectric, how StorageUtil, FileUtils, ZipUtil and Utils read and pack the app's
 * material and course folders on disk. setUp wipes and recreates the material download folder and
 * the record folder, so each test sees only the files it writes. record() saves a course folder
 * through Writer, which the course-list and zip tests build on. The entries, write and read
 * helpers turn archives and files into strings so that results can be compared as text.
 */
package com.jallato.iemaker2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Writer;
import com.jallato.iemaker2.webservice.data.MaterialFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Material download folder from StorageUtil; it is emptied and recreated before every test.
     */
    private File materials;

    @Before
    public void setUp() {
        // Both folders are deleted and recreated rather than only created, so files left by an
        // earlier test cannot change list sizes or archive contents.
        materials = new File(StorageUtil.getMaterialFileDownloadPath());
        Utils.deleteDirectory(materials.getAbsolutePath());
        materials.mkdirs();
        Utils.deleteDirectory(Utils.RECORD_FOLDER);
        new File(Utils.RECORD_FOLDER).mkdirs();
    }

    @Test
    public void localMaterialsAreSingleImagesAndPageFoldersInPageOrder() throws Exception {
        // A loose image at the top level is expected to become a single-image item.
        write(new File(materials, "board.png"), "img");
        File lesson = new File(materials, "Lesson");
        // Pages are written out of order, next to a non-image file, so that the test checks both
        // sorting and filtering.
        for (String name : new String[]{"10.png", "2.png", "1.png", "notes.txt"}) {
            write(new File(lesson, name), name);
        }
        // Neither a folder with no files nor one with only a text file is expected to be listed,
        // which is why the size below is 2.
        new File(materials, "Empty").mkdirs();
        write(new File(materials, "Docs/readme.txt"), "not a page");

        List<MaterialListItem> list = StorageUtil.getLocalMaterialFileList();

        // The assertions expect the loose image at index 0 and the page folder at index 1.
        assertEquals(2, list.size());
        MaterialFile single = list.get(0).getFile();
        assertEquals("board.png", single.getName());
        assertTrue(single.isLocal() && single.isSingleImage());
        assertEquals(new File(materials, "board.png"), single.getLocalFile());
        MaterialFile pages = list.get(1).getFile();
        assertEquals("Lesson", pages.getName());
        assertTrue(pages.isLocal() && !pages.isSingleImage() && pages.isListImage());
        List<String> names = new ArrayList<String>();
        for (File page : pages.getLocalFileList()) {
            names.add(page.getName());
        }
        // The pages are in numeric order; a plain name sort would give 1.png, 10.png, 2.png, and
        // notes.txt is left out.
        assertEquals("[1.png, 2.png, 10.png]", names.toString());
    }

    @Test
    public void courseListReadsBackUploadStateAcrossRename() throws Exception {
        File course = record("Lesson1");
        // This folder has no saved ini, and the list is expected to skip it, so only Lesson1
        // counts.
        new File(Utils.RECORD_FOLDER, "Unfinished").mkdirs();

        List<CourseItem> list = StorageUtil.getLocalRecordedCourseList();
        assertEquals(1, list.size());
        assertEquals("Lesson1", list.get(0).getCourseName());
        assertFalse(list.get(0).isCourseUploaded());

        // Saving the upload state writes uploaded.ini into the course folder, as the zip test's
        // entry list shows.
        FileUtils.saveCourseUploadedState(course.getAbsolutePath(), "http://share.example/c/7");
        CourseItem item = StorageUtil.getLocalRecordedCourseList().get(0);
        assertTrue(item.isCourseUploaded());
        assertEquals("http://share.example/c/7", item.getCourseShareUrl());

        // As MainActivity.renameCourseFile does it: video.ini first, then the folder.
        File renamed = new File(course.getParentFile(), "Lesson2");
        // Because of the short-circuit, the folder is renamed only when renameCourse has
        // succeeded.
        assertTrue(FileUtils.renameCourse(course.getAbsolutePath(), "Lesson2") && course.renameTo(renamed));
        list = StorageUtil.getLocalRecordedCourseList();
        assertEquals(1, list.size());
        assertEquals("Lesson2", list.get(0).getCourseName());
        assertEquals(renamed, list.get(0).getLocalCourseFile());
        // The upload state and share URL are read from the renamed folder, so they travel with it.
        assertTrue(list.get(0).isCourseUploaded());
        assertEquals("http://share.example/c/7", list.get(0).getCourseShareUrl());
        // The title stored in video.ini follows the new name as well.
        assertEquals("Lesson2", BinaryReader.getIni(new File(renamed, Utils.RECORD_XML_NAME).getPath()).getTitle());
    }

    @Test
    public void zipPacksEverythingAndZipFilterLeavesOutWhatIsNotUploaded() throws Exception {
        File course = record("Lesson1");
        write(new File(course, "pages/1.png"), "page one");
        write(new File(course, "page.xxx"), "rename leftover");
        write(new File(course, "old.zip"), "older archive");
        FileUtils.saveCourseUploadedState(course.getAbsolutePath(), "http://share.example/c/8");
        // The ini is read before zipping so that the packed copy can be compared byte for byte.
        String ini = read(new File(course, Utils.RECORD_XML_NAME));

        // This archive is written outside the course folder.
        String all = StorageUtil.getCourseDownloadPath() + File.separator + "all.zip";
        ZipUtil.zip(course.getAbsolutePath(), all);
        Map<String, String> entries = entries(all);
        // Plain zip packs every file, leftovers and uploaded.ini included, with names relative to
        // the course folder and "/" as separator.
        assertEquals("[old.zip, page.xxx, pages/1.png, uploaded.ini, video.ini]", entries.keySet().toString());
        assertEquals("page one", entries.get("pages/1.png"));
        assertEquals(ini, entries.get("video.ini"));

        // The archive may be written inside the folder it packs; it never packs itself.
        String upload = new File(course, "upload.zip").getPath();
        ZipUtil.zipFilter(course.getAbsolutePath(), upload);
        entries = entries(upload);
        // zipFilter leaves out page.xxx, old.zip, uploaded.ini and upload.zip itself, and keeps
        // only the page and video.ini.
        assertEquals("[pages/1.png, video.ini]", entries.keySet().toString());
        assertEquals(ini, entries.get("video.ini"));

        // A package folder's describe file is read, then removed.
        write(new File(course, Utils.RECORD_PACKAGE_DESCRIBE_FILE), "pages/1.png");
        // The archive made above is unpacked back into the course folder, and the call is expected
        // to return true.
        assertTrue(Utils.decompressVideoFile(course.getPath(), all, course.getPath()));
        assertFalse(new File(course, Utils.RECORD_PACKAGE_DESCRIBE_FILE).exists());
    }

    /** A course folder saved the way Recorder saves one (Writer, then BinaryWriter). */
    private static File record(String name) {
        File dir = new File(Utils.RECORD_FOLDER, name);
        // The path passed in ends with a separator. The lists are empty, so the ini holds no
        // recorded items.
        new Writer(RuntimeEnvironment.getApplication(), dir.getPath() + File.separator, name).write(name,
                new ArrayList<RecorderUtils.RecordItem>(), new ArrayList<RecorderUtils.RecordTrackItem>(), 0, 5000);
        // A test fails here, rather than later, if Writer does not produce the ini.
        assertTrue(new File(dir, Utils.RECORD_XML_NAME).isFile());
        return dir;
    }

    private static Map<String, String> entries(String zipPath) throws IOException {
        // TreeMap keeps the names sorted, so keySet().toString() matches a fixed string whatever
        // order the archive uses.
        Map<String, String> entries = new TreeMap<String, String>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream reads only up to the end of the current entry.
                entries.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static void write(File file, String content) throws IOException {
        // Parent folders are created first, so nested paths such as "Docs/readme.txt" can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
