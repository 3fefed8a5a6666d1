/*
 * Robolectric tests of MainActivity's two tabs, a material grid and a course grid filled from the
 * material download folder and the record folder. They also cover each cell's popup menu, the
 * drawer rows, the upgrade check, back handling and logout, with TestServer answering the client's
 * calls. setUp empties the material folder except EXAMPLE, whose first page image copies, and
 * leaves an empty record folder. Grids are found through the fragment manager and awaited with
 * Host.idleUntil, either until the material adapter object is replaced or until the course count
 * matches, and cells turns each cell into comparable text. call and login are static so
 * MainActivity222Test reuses them.
 */
package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.TestServer;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.RenameDialog;
import com.jallato.iemaker2.dialogs.ShareDialog;
import com.jallato.iemaker2.dialogs.UpgradeDialog;
import com.jallato.iemaker2.event.EventDownloadMaterialSuccess;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.event.EventUpdateCourseList;
import com.jallato.iemaker2.fragment.CourseFragment;
import com.jallato.iemaker2.fragment.MaterialFileFragment;
import com.jallato.iemaker2.record.RecorderUtils;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Writer;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;
import com.jallato.iemaker2.webservice.response.RegisterResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import retrofit.RetrofitError;

/**
 * The main screen's jobs, started the way a user starts them: MainActivity over the local material
 * and course folders, clicks on the views the layouts wire, the server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The example handout that setUp keeps; image copies its first page, so the folder must hold
     * it.
     */
    private static final String EXAMPLE = "示例讲义.pdf";

    /**
     * Each test runs on a new instance, so this list needs no clearing.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    private File materials;

    @Before
    public void setUp() {
        materials = new File(StorageUtil.getMaterialFileDownloadPath());
        // listFiles returns null for a missing folder, so the material folder must already exist.
        for (File f : materials.listFiles()) {
            if (!f.getName().equals(EXAMPLE)) {
                StorageUtil.deleteMaterialFile(f.getName());
            }
        }
        // The record folder is deleted and made again, so every test starts with no courses.
        Utils.deleteDirectory(Utils.RECORD_FOLDER);
        new File(Utils.RECORD_FOLDER).mkdirs();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void materialTabListsLocalMaterialsNewestFirstAndReloadsOnPull() throws Exception {
        // a.png is dated early and the Deck folder a minute ahead, so the grid sorts Deck before
        // EXAMPLE and EXAMPLE before a.png. The import and whiteboard cells stay first.
        image(new File(materials, "a.png"), 1000000L);
        File deck = new File(materials, "Deck");
        for (String page : new String[]{"10.png", "2.png", "1.png"}) {
            // A modified time of 0 leaves each page at its copy time.
            image(new File(deck, page), 0);
        }
        deck.setLastModified(System.currentTimeMillis() + 60000);
        MainActivity main = startMain();
        GridView grid = materialGrid(main, null);
        assertEquals("[导入讲义, 白板, Deck 3页, " + EXAMPLE + " 3页, a.png 1页]", cells(grid).toString());
        // The pages are written as 10, 2, 1, yet 1.png comes first in Deck's page list.
        assertEquals("1.png", ((MaterialListItem) grid.getAdapter().getItem(2)).getFile().getLocalFileList().get(0).getName());

        // b.png is dated two minutes ahead, so after the pull it is the newest item, at index 2
        // behind the two fixed cells.
        image(new File(materials, "b.png"), System.currentTimeMillis() + 120000);
        pull(main, MaterialFileFragment.class);
        // Waiting on the old adapter passes only after the pull has installed a new adapter
        // object.
        grid = materialGrid(main, grid.getAdapter());
        assertEquals("b.png 1页", cells(grid).get(2));
    }

    @Test
    public void courseTabListsCoursesAndEventsSwitchTabAndReload() throws Exception {
        // 65000 ms shows as 00:01:05, and Beta's 3723000 ms is 1 h 2 min 3 s, shown as 01:02:03;
        // Beta is also marked uploaded.
        course("Alpha", 65000, System.currentTimeMillis() - 60000);
        File beta = course("Beta", 3723000, System.currentTimeMillis());
        FileUtils.saveCourseUploadedState(beta.getPath(), "http://host/beta.zip");
        MainActivity main = startMain();
        RadioButton rbCourse = (RadioButton) main.findViewById(R.id.rbCourse);
        RadioButton rbMaterial = (RadioButton) main.findViewById(R.id.rbMaterial);
        rbCourse.performClick();
        GridView grid = courseGrid(main, 2);
        assertEquals("[Beta 01:02:03 uploaded, Alpha 00:01:05]", cells(grid).toString());

        // Gamma is newer than both, so after the pull it is listed first.
        course("Gamma", 1000, System.currentTimeMillis() + 60000);
        pull(main, CourseFragment.class);
        assertEquals("Gamma 00:00:01", cells(courseGrid(main, 3)).get(0));

        rbMaterial.performClick();
        File delta = course("Delta", 1000, System.currentTimeMillis() + 120000);
        // EventRecordSuccess switches back to the course tab and reloads it, so the newest course,
        // Delta, comes first among four.
        EventBus.getDefault().post(new EventRecordSuccess());
        assertTrue(rbCourse.isChecked());
        assertEquals("Delta 00:00:01", cells(courseGrid(main, 4)).get(0));

        Object before = materialGrid(main, null).getAdapter();
        image(new File(materials, "c.png"), System.currentTimeMillis() + 60000);
        // EventDownloadMaterialSuccess switches to the material tab and reloads it, and c.png is
        // the newest material.
        EventBus.getDefault().post(new EventDownloadMaterialSuccess());
        assertTrue(rbMaterial.isChecked());
        assertEquals("c.png 1页", cells(materialGrid(main, before)).get(2));

        Utils.deleteDirectory(delta.getPath());
        // With Delta's folder gone, EventUpdateCourseList brings the list back to three courses.
        EventBus.getDefault().post(new EventUpdateCourseList());
        assertTrue(rbCourse.isChecked());
        assertEquals("Gamma 00:00:01", cells(courseGrid(main, 3)).get(0));
    }

    @Test
    public void cellsOpenTheirScreens() throws Exception {
        course("Lesson", 2000, System.currentTimeMillis());
        MainActivity main = startMain();
        GridView grid = materialGrid(main, null);

        // Cell 0 is import, cell 1 is the whiteboard and cell 2 is EXAMPLE, the only material.
        // Each intent is then started to check that the target accepts its extras.
        cell(grid, 0).findViewById(R.id.llImport).performClick();
        assertFalse(start(MaterialFileActivity.class, assertStarts(main, MaterialFileActivity.class)).isFinishing());
        cell(grid, 1).findViewById(R.id.llImport).performClick();
        Intent whiteboard = assertStarts(main, RecorderActivity.class);
        assertTrue(whiteboard.getBooleanExtra("addWhiteBoard", false));
        assertFalse(start(RecorderActivity.class, whiteboard).isFinishing());
        cell(grid, 2).findViewById(R.id.ivImage).performClick();
        Intent material = assertStarts(main, RecorderActivity.class);
        assertEquals(EXAMPLE, ((MaterialListItem) material.getSerializableExtra("MaterialListItem")).getFile().getName());
        assertFalse(start(RecorderActivity.class, material).isFinishing());

        main.findViewById(R.id.rbCourse).performClick();
        cell(courseGrid(main, 1), 0).findViewById(R.id.ivImage).performClick();
        Intent play = assertStarts(main, PlayActivity.class);
        assertEquals("Lesson", ((CourseItem) play.getSerializableExtra(PlayActivity.COURSE_ITEM)).getCourseName());
        assertFalse(start(PlayActivity.class, play).isFinishing());
    }

    @Test
    public void recreatedScreenKeepsOneFragmentPerTabAndRefillsAViewMadeAgain() throws Exception {
        course("Lesson", 2000, System.currentTimeMillis());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        c.get().findViewById(R.id.rbCourse).performClick();
        courseGrid(c.get(), 1);
        MainActivity main = c.recreate().get();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        assertEquals(2, fragments.size());
        for (Fragment f : fragments) {
            assertEquals(f instanceof MaterialFileFragment, f.isHidden());
        }
        assertTrue(((RadioButton) main.findViewById(R.id.rbCourse)).isChecked());
        Fragment course = fragments.get(1);
        main.getSupportFragmentManager().beginTransaction().detach(course).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(course).commitNow();
        courseGrid(main, 1);
    }

    @Test
    public void materialMenuRenamesSharesAndDeletes() throws Exception {
        image(new File(materials, "a.png"), 1000000L);
        image(new File(materials, "Deck/1.png"), 0);
        MainActivity main = startMain();
        GridView grid = materialGrid(main, null);

        // The grid is waited on again after each rename so the next menu lookup sees the new
        // names.
        menu(grid, "a.png", R.id.tvRename);
        rename(latest(RenameDialog.class), "b.png");
        assertTrue(new File(materials, "b.png").isFile() && !new File(materials, "a.png").exists());
        grid = materialGrid(main, grid.getAdapter());
        menu(grid, "Deck", R.id.tvRename);
        rename(latest(RenameDialog.class), "Slides");
        assertTrue(new File(materials, "Slides/1.png").isFile() && !new File(materials, "Deck").exists());
        grid = materialGrid(main, grid.getAdapter());

        // The copy button must close the dialog, and the clipboard must hold its URL.
        menu(grid, "b.png", R.id.tvShare);
        ShareDialog share = latest(ShareDialog.class);
        String url = share.getShareUrl();
        share.findViewById(R.id.tvShareCopy).performClick();
        assertFalse(share.isShowing());
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Each menu call shows the share dialog again, and the earlier reference is reused for the
        // next button.
        menu(grid, "b.png", R.id.tvShare);
        share.findViewById(R.id.tvShareBaidu).performClick();
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
        menu(grid, "b.png", R.id.tvShare);
        share.findViewById(R.id.tvShareWechat).performClick();
        // The chat button starts an intent that wraps a send intent in EXTRA_INTENT, whose text
        // contains the URL.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        // Deleting the folder shows a toast, removes it from disk and drops it from the reloaded
        // grid.
        menu(grid, "Slides", R.id.tvDelete);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(materials, "Slides").exists());
        assertFalse(cells(materialGrid(main, grid.getAdapter())).contains("Slides 1页"));
    }

    @Test
    public void menusRefuseEmptyOrTakenNamesAndSharingBeforeUpload() throws Exception {
        image(new File(materials, "a.png"), 1000000L);
        image(new File(materials, "b.png"), 1000000L);
        course("One", 1000, System.currentTimeMillis());
        course("Two", 1000, System.currentTimeMillis() - 60000);
        MainActivity main = startMain();
        GridView grid = materialGrid(main, null);

        menu(grid, "a.png", R.id.tvRename);
        RenameDialog dialog = latest(RenameDialog.class);
        // An empty name leaves the dialog open with a toast, and a taken name leaves a.png
        // untouched.
        rename(dialog, "");
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        rename(dialog, "b.png");
        assertEquals("文件已经存在，重命名失败", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(materials, "a.png").isFile());

        main.findViewById(R.id.rbCourse).performClick();
        courseGrid(main, 2);
        // grid is looked up fresh because the local grid variable still holds the material grid.
        menu(grid(main, CourseFragment.class), "One", R.id.tvRename);
        rename(latest(RenameDialog.class), "Two");
        assertEquals("课件文件已经存在，重命名失败", ShadowToast.getTextOfLatestToast());
        // The refused course rename leaves the title inside video.ini unchanged.
        assertEquals("One", BinaryReader.getIni(Utils.RECORD_FOLDER + "One/video.ini").getTitle());
        menu(grid(main, CourseFragment.class), "One", R.id.tvShare);
        // A course that was never uploaded cannot be shared: a toast appears and no ShareDialog is
        // shown.
        assertEquals("未上传的课件不能分享！", ShadowToast.getTextOfLatestToast());
        assertNull(latest(ShareDialog.class));
    }

    @Test
    public void courseMenuUploadsRenamesSharesAndDeletes() throws Exception {
        // Uploading needs a token, so the test logs in before starting the screen.
        login();
        course("Lesson", 5000, System.currentTimeMillis());
        MainActivity main = startMain();
        main.findViewById(R.id.rbCourse).performClick();
        courseGrid(main, 1);

        menu(grid(main, CourseFragment.class), "Lesson", R.id.tvUpload);
        // Upload goes through TestServer, so the wait for the uploaded badge allows up to 20 s.
        Host.idleUntil(() -> cells(courseGrid(main, 1)).get(0).endsWith("uploaded"), 20000);

        menu(grid(main, CourseFragment.class), "Lesson", R.id.tvRename);
        rename(latest(RenameDialog.class), "Lesson2");
        assertFalse(new File(Utils.RECORD_FOLDER, "Lesson").exists());
        // The rename moves the folder, rewrites the title in video.ini and keeps the uploaded
        // badge.
        assertEquals("Lesson2", BinaryReader.getIni(Utils.RECORD_FOLDER + "Lesson2/video.ini").getTitle());
        Host.idleUntil(() -> cells(courseGrid(main, 1)).get(0).equals("Lesson2 00:00:05 uploaded"), 5000);

        menu(grid(main, CourseFragment.class), "Lesson2", R.id.tvShare);
        ShareDialog share = latest(ShareDialog.class);
        assertTrue(share.getShareUrl().startsWith(TestServer.url() + "/courses/"));
        // The share URL serves a zip whose first entry is video.ini.
        try (ZipInputStream zip = new ZipInputStream(new URL(share.getShareUrl()).openStream())) {
            assertEquals("video.ini", zip.getNextEntry().getName());
        }

        menu(grid(main, CourseFragment.class), "Lesson2", R.id.tvDelete);
        assertFalse(new File(Utils.RECORD_FOLDER, "Lesson2").exists());
        courseGrid(main, 0);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLogOut() throws Exception {
        MainActivity main = startMain();
        // The login row and the change-account row both open LoginActivity.
        main.findViewById(R.id.tvUserLogin).performClick();
        assertStarts(main, LoginActivity.class);
        drawer(main, R.string.change_account).performClick();
        assertStarts(main, LoginActivity.class);
        drawer(main, R.string.about).performClick();
        Activity about = start(AboutActivity.class, assertStarts(main, AboutActivity.class));
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().contains("2.0"));
        drawer(main, R.string.projection).performClick();
        Activity projection = start(ProjectionActivity.class, assertStarts(main, ProjectionActivity.class));
        projection.findViewById(R.id.tvKnow).performClick();
        assertTrue(projection.isFinishing());

        // A shown upgrade dialog is closed before the check is started from the drawer.
        upgradeDialog().dismiss();
        drawer(main, R.string.check_update).performClick();
        upgradeDialog().findViewById(R.id.tvUpgrade).performClick();
        // Pressing upgrade downloads a package; the test waits up to 20 s for the install intent.
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);

        // The old screen is finished; after logging in, a new screen shows the exit row.
        main.finish();
        String token = login();
        main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llExit).getVisibility());
        main.findViewById(R.id.llExit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // main is reassigned above, so the lambda needs this effectively final copy.
        MainActivity m = main;
        Host.idleUntil(() -> m.isFinishing(), 10000);
        assertStarts(main, LoginActivity.class);
        // Logout opens LoginActivity and clears the stored token, the user info and the client
        // token.
        assertEquals("", FastData.getUserToken() + FastData.getUserInfo() + WebServiceClient.getSharedClient().getToken());
        // With the old token put back, the server rejects it, so call returns the failure message.
        WebServiceClient.getSharedClient().setToken(token);
        assertEquals("登录已失效, 请重新登录", MainActivityTest.<MaterialListResponse>call((c, cb) -> c.getMaterialList(0, 1, 10, cb)));
    }

    @Test
    public void upgradeIsOfferedOnlyForANewerVersion() throws Exception {
        File release = new File(TestServer.dataDir(), "release.properties");
        // The original file is kept so finally can restore it for later tests.
        byte[] seed = Files.readAllBytes(release.toPath());
        try {
            // A release version of 2.0.0 offers nothing within 1.5 s, while 10.0 shows the dialog
            // on a manual check.
            setReleaseVersion(release, "2.0.0");
            MainActivity main = startMain();
            Host.idleFor(1500);
            assertNull(latest(UpgradeDialog.class));
            setReleaseVersion(release, "10.0");
            drawer(main, R.string.check_update).performClick();
            upgradeDialog();
        } finally {
            Files.write(release.toPath(), seed);
        }
    }

    @Test
    public void backTwiceEndsTheApp() throws Exception {
        MainActivity main = startMain();
        // The first back press only shows a toast, and the second one finishes the screen.
        main.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLoggedOutUploadClosesItsDialogAndOpensLogin() throws Exception {
        // With the token cleared, the upload dialog appears, closes on its own, and LoginActivity
        // opens.
        WebServiceClient.getSharedClient().clearToken();
        course("Lesson", 5000, System.currentTimeMillis());
        MainActivity main = startMain();
        main.findViewById(R.id.rbCourse).performClick();
        menu(courseGrid(main, 1), "Lesson", R.id.tvUpload);
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        Host.idleUntil(() -> !upload.isShowing(), 10000);
        assertStarts(main, LoginActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private MainActivity startMain() {
        // Starts from an explicit intent naming MainActivity.
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static Intent assertStarts(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * With null, any adapter passes; otherwise the wait lasts until a different adapter object, by
     * identity, replaces the previous one.
     */
    private static GridView materialGrid(MainActivity main, Object previous) throws Exception {
        return waitGrid(main, MaterialFileFragment.class, g -> g.getAdapter() != previous);
    }

    private static GridView courseGrid(MainActivity main, int count) throws Exception {
        return waitGrid(main, CourseFragment.class, g -> g.getAdapter().getCount() == count);
    }

    private static GridView waitGrid(MainActivity main, Class<? extends Fragment> type, Predicate<GridView> ready) throws Exception {
        // The grid is looked up again on each poll because fragments and their views can be
        // rebuilt; the wait gives up after 10 s.
        Host.idleUntil(() -> grid(main, type) != null && grid(main, type).getAdapter() != null && ready.test(grid(main, type)), 10000);
        return grid(main, type);
    }

    private static GridView grid(MainActivity main, Class<? extends Fragment> type) {
        // Returns the first fragment of the type that has a view, even a hidden one; both tabs'
        // layouts use R.id.material_grid.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return ((PullToRefreshGridView) f.getView().findViewById(R.id.material_grid)).getRefreshableView();
            }
        }
        return null;
    }

    private static View cell(GridView grid, int position) {
        // A new cell view built with no convertView, so its listeners are bound whether or not it
        // is laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Each cell as the user reads it: name, page count or duration, and the uploaded badge. */
    private static List<String> cells(GridView grid) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = cell(grid, i);
            // Import and whiteboard cells show llImport, material cells have tvPageCount, and any
            // other cell is read as a course with a duration and an uploaded badge.
            if (v.findViewById(R.id.llImport) != null && v.findViewById(R.id.llImport).getVisibility() == View.VISIBLE) {
                texts.add(text(v, R.id.tvImport));
            } else if (v.findViewById(R.id.tvPageCount) != null) {
                texts.add(text(v, R.id.tvName) + " " + text(v, R.id.tvPageCount));
            } else {
                texts.add(text(v, R.id.tvName) + " " + text(v, R.id.tvDuration)
                        + (v.findViewById(R.id.ivUploaded).getVisibility() == View.VISIBLE ? " uploaded" : ""));
            }
        }
        return texts;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Drags the grid's pull-to-refresh down and lets go, as a finger does. */
    private static void pull(MainActivity main, Class<? extends Fragment> type) throws Exception {
        // Two steps up from the inner grid reach the PullToRefreshGridView.
        PullToRefreshGridView ptr = (PullToRefreshGridView) grid(main, type).getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // The drag presses at y 10, moves in 20 px steps from 30 to 1010, which is 50 moves, then
        // lifts at 1010, all with the same event time.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 1010; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1010, 0));
    }

    private static void menu(GridView grid, String name, int row) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = cell(grid, i);
            // Matches tvName exactly, opens the cell's popup with llDetail, then clicks the popup
            // view whose id is row; it throws if no cell has the name.
            if (text(v, R.id.tvName).equals(name)) {
                v.findViewById(R.id.llDetail).performClick();
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
                return;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    private static void rename(RenameDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        dialog.findViewById(R.id.tvSubmit).performClick();
    }

    private static <T extends Dialog> T latest(Class<T> type) {
        // Shown dialogs are kept oldest first, so scanning backwards finds the most recent of the
        // type, or returns null if there is none.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    private static UpgradeDialog upgradeDialog() throws Exception {
        // Waits up to 10 s for an upgrade dialog that is showing.
        Host.idleUntil(() -> latest(UpgradeDialog.class) != null && latest(UpgradeDialog.class).isShowing(), 10000);
        return latest(UpgradeDialog.class);
    }

    /** The drawer's row showing the text (findViewsWithText skips the closed, invisible drawer). */
    private static View drawer(MainActivity main, int textId) {
        // The drawer is the drawer layout's second child, and only its direct children are
        // checked.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.drawerlayout)).getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(main.getString(textId))) {
                return row;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(textId));
    }

    private static void setReleaseVersion(File release, String version) throws IOException {
        String s = new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8);
        // The multiline regex replaces every line that starts with version=, reading and writing
        // UTF-8.
        Files.write(release.toPath(), s.replaceAll("(?m)^version=.*$", "version=" + version).getBytes(StandardCharsets.UTF_8));
    }

    /** A page image: a copy of the example handout's first page. */
    private void image(File f, long modified) throws IOException {
        // Parent folders are made so paths such as Deck/1.png work.
        f.getParentFile().mkdirs();
        Files.copy(new File(materials, EXAMPLE + "/example_page_1.png").toPath(), f.toPath());
        if (modified > 0) {
            f.setLastModified(modified);
        }
    }

    /** A recorded course as RecorderActivity leaves it: a folder with video.ini written by Writer. */
    private static File course(String name, long duration, long modified) {
        File dir = new File(Utils.RECORD_FOLDER, name);
        // Writer writes video.ini with no items or tracks, the given time and the duration; the
        // folder's own time is then set so course sorting uses it.
        new Writer(RuntimeEnvironment.getApplication(), dir.getPath() + File.separator, name).write(name,
                new ArrayList<RecorderUtils.RecordItem>(), new ArrayList<RecorderUtils.RecordTrackItem>(), modified, duration);
        dir.setLastModified(modified);
        return dir;
    }

    interface Call<T> {
        void run(WebServiceClient client, WebServiceClient.WebServiceCallback<T> callback);
    }

    /** Null on success, else the failure message. */
    static <T> String call(Call<T> call) throws Exception {
        // The result stays null until a callback runs; success stores "" so it differs from a
        // failure message.
        AtomicReference<String> result = new AtomicReference<String>();
        call.run(WebServiceClient.getSharedClient(), new WebServiceClient.WebServiceCallback<T>() {
            @Override
            public void success(T obj) {
                result.set("");
            }

            @Override
            public void failure(RetrofitError err, String msg) {
                result.set(msg);
            }
        });
        // Waits up to 10 s for either callback; an empty result becomes null to mean success.
        Host.idleUntil(() -> result.get() != null, 10000);
        return result.get().isEmpty() ? null : result.get();
    }

    /** Registers a new user and logs in through the app's client; returns the token. */
    static String login() throws Exception {
        // A unique address each call, so register never meets an existing account; the token comes
        // from FastData, where login stored it.
        String user = "u" + System.nanoTime() + "@school.example";
        assertNull(MainActivityTest.<RegisterResponse>call((c, cb) -> c.register(user, "pw", cb)));
        assertNull(MainActivityTest.<LoginResponse>call((c, cb) -> c.login(user, "pw", cb)));
        return FastData.getUserToken();
    }
}
