/*
 * Robolectric tests for MaterialFileActivity, opened from MainActivity's import cell: browsing,
 * paging by pull-up, selection kept across pages and folders, importing with a progress dialog,
 * reloading after login, failed requests and cancelling. setUp adds the Zmore and Zpaper content
 * under the data dir's materials folder and clears the local download folder. tearDown destroys
 * every controller the test started and removes the added content. The helpers read rows from the
 * PullToRefreshListView's adapter and scroll a row into view to find its View by its tag_obj. They
 * also fake a pull-up with raw touch events and poll through Host.idleUntil with a 20-second
 * limit.
 */
package com.jallato.iemaker2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.TestServer;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.DownloadMaterialDialog;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * MaterialFileActivity against the server stand-in, opened from MainActivity's import cell. Besides
 * the seed, each test serves Zmore (the empty folder Zsub and the handouts M01..M12, so two pages)
 * and the root handout Zpaper (2 pages); their names sort after the seed's, so the seed keeps ids 1-5.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialFileActivityTest {
    /**
     * The exact root order the list must show; waitNames compares with List.equals, so order and
     * count both matter.
     */
    private static final List<String> ROOT = Arrays.asList("Maths", "Reading", "Zmore", "Zpaper");

    /**
     * Every activity built in open() is kept here so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private File mats;
    /**
     * The most recently opened MainActivity, read by gridView and gridNames to check what an
     * import added.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        mats = new File(TestServer.dataDir(), "materials");
        File png = new File(mats, "Maths/Fractions/1.png");
        new File(mats, "Zmore/Zsub").mkdirs();
        // Two-digit names sort M01 to M12 in order, so Zmore lists Zsub plus 12 handouts, 13 rows
        // in all: Zsub and M01 to M09 on page one, M10 to M12 on page two.
        for (int i = 1; i <= 12; i++) {
            copy(png, new File(mats, String.format("Zmore/M%02d/1.png", i)));
        }
        copy(png, new File(mats, "Zpaper/1.png"));
        // Zpaper has two pages made from the seed's Fractions images.
        copy(new File(mats, "Maths/Fractions/2.png"), new File(mats, "Zpaper/2.png"));
        // Removes local copies from earlier tests, so import and cancel checks start from an empty
        // download folder.
        Utils.deleteDirectory(StorageUtil.getMaterialFileDownloadPath());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // Only the added folders are removed; tests that delete them part-way leave nothing for
        // the next run.
        Utils.deleteDirectory(new File(mats, "Zmore").getPath());
        Utils.deleteDirectory(new File(mats, "Zpaper").getPath());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void opensWithTheRootFoldersFirstThenItsHandouts() throws Exception {
        MaterialFileActivity a = openAtRoot();
        View paper = row(a, "Zpaper");
        // The page-count label must show two pages for Zpaper.
        assertEquals("2页", text(paper, R.id.tvPageCount));
        long size = new File(mats, "Zpaper/1.png").length() + new File(mats, "Zpaper/2.png").length();
        // The size shown for a handout is the formatted sum of its page files.
        assertEquals(StorageUtil.formatFileSize(size), text(paper, R.id.tvFileSize));
        // Folders have no select mark.
        assertEquals(View.GONE, row(a, "Maths").findViewById(R.id.tvSelect).getVisibility());
        // The thumbnail loads asynchronously, so the test waits until the image view holds a
        // bitmap.
        waitFor(() -> ((ImageView) row(a, "Zpaper").findViewById(R.id.ivImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pullingUpLoadsTheNextPageUntilTheLastAndBackLeavesTheFolder() throws Exception {
        MaterialFileActivity a = openAtRoot();
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        // The tenth row is M09, because Zsub takes the first slot of page one.
        assertEquals("M09", names(a).get(9));
        pullUp(a);
        waitFor(() -> names(a).size() == 13);
        assertEquals("M12", names(a).get(12));
        // After the last page has loaded, pulling is switched off completely.
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr(a).getMode());
        // back from a sub-folder shows the first page, and pulling up loads the rest again
        row(a, "Zsub").performClick();
        // An empty folder is done loading once the progress dialog has closed with no rows.
        waitFor(() -> names(a).isEmpty() && !progressShowing());
        a.onBackPressed();
        // Coming back refetches only the first page, so a second pull-up has to load the rest
        // again.
        waitFor(() -> names(a).size() == 10);
        pullUp(a);
        waitFor(() -> names(a).size() == 13);
        // one stack entry per folder however many pages it loaded
        a.onBackPressed();
        waitNames(a, ROOT);
    }

    @Test
    public void foldersOpenAndBackReturnsToTheParentAtItsScrollPosition() throws Exception {
        MaterialFileActivity a = openAtRoot();
        row(a, "Maths").performClick();
        waitNames(a, Arrays.asList("Fractions", "Shapes"));
        a.findViewById(R.id.ivBack).performClick();
        waitNames(a, ROOT);
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        ListView list = ptr(a).getRefreshableView();
        // With header views in front of the data rows, the header count is the list position of
        // Zsub, the first data row.
        int zsub = list.getHeaderViewsCount();
        // Scrolls Zsub 20 px above the top, so the restored offset can be checked exactly.
        list.setSelectionFromTop(zsub, -20);
        Host.idleFor(100);
        // The first child is the partly hidden Zsub row.
        list.getChildAt(0).performClick();
        // an empty folder: the header and footer dividers both on screen, one below the other
        waitFor(() -> names(a).isEmpty() && !progressShowing());
        Host.idleFor(100);
        for (int i = 1; i < list.getChildCount(); i++) {
            // Each child starts at or below the previous one's bottom, so the header and footer do
            // not overlap when there are no rows.
            assertTrue(list.getChildAt(i).getTop() >= list.getChildAt(i - 1).getBottom());
        }
        a.onBackPressed();
        waitFor(() -> names(a).size() == 10);
        Host.idleFor(100);
        assertEquals(zsub, list.getFirstVisiblePosition());
        // Back restores both the first visible position and its -20 px offset.
        assertEquals(-20, list.getChildAt(0).getTop());
        a.onBackPressed();
        waitNames(a, ROOT);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMarkAndTheRowToggleHandoutsKeptAcrossPagesAndFolders() throws Exception {
        MaterialFileActivity a = openAtRoot();
        row(a, "Maths").performClick();
        waitNames(a, Arrays.asList("Fractions", "Shapes"));
        row(a, "Fractions").findViewById(R.id.tvSelect).performClick();
        // Clicking a handout row toggles the same mark that its select view toggles.
        row(a, "Shapes").performClick();
        assertTrue(marked(a, "Fractions") && marked(a, "Shapes"));
        row(a, "Shapes").findViewById(R.id.tvSelect).performClick();
        assertFalse(marked(a, "Shapes"));
        a.onBackPressed();
        waitNames(a, ROOT);
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        pullUp(a);
        waitFor(() -> names(a).size() == 13);
        // Marks a handout that only exists on the second page.
        row(a, "M11").performClick();
        a.onBackPressed();
        waitNames(a, ROOT);
        // both folders are fetched anew and marked again from the selection
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        pullUp(a);
        waitFor(() -> names(a).size() == 13);
        // The selection outlives leaving the folder: M11 is marked again after a fresh fetch, and
        // M10 stays unmarked.
        assertTrue(marked(a, "M11"));
        assertFalse(marked(a, "M10"));
        a.onBackPressed();
        waitNames(a, ROOT);
        row(a, "Maths").performClick();
        waitNames(a, Arrays.asList("Fractions", "Shapes"));
        assertTrue(marked(a, "Fractions"));
        assertFalse(marked(a, "Shapes"));
    }

    @Test
    public void importDownloadsEveryPageThenTheMaterialTabShowsThemAndTheScreenCloses() throws Exception {
        MaterialFileActivity a = openAtRoot();
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.tvDownload).performClick();
        assertEquals("请先选择讲义", ShadowToast.getTextOfLatestToast());
        // With nothing selected, a toast shows and no dialog opens, since the dialog count is
        // unchanged.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Selects a root handout and then one inside Maths, so the import spans two folders.
        row(a, "Zpaper").performClick();
        row(a, "Maths").performClick();
        waitNames(a, Arrays.asList("Fractions", "Shapes"));
        row(a, "Fractions").performClick();
        a.findViewById(R.id.tvDownload).performClick();
        assertTrue(progressShowing());
        waitFor(() -> a.isFinishing() && gridNames().containsAll(Arrays.asList("Zpaper", "Fractions")));
        DownloadMaterialDialog d = downloadDialog();
        assertFalse(d.isShowing());
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressBar)).getProgress());
        // Zpaper's two pages plus Fractions' two make four, so the final progress text reports
        // page 4 of 4.
        assertEquals("100%  正在导入第4页/总共4页", ((TextView) d.findViewById(R.id.tvProgress)).getText().toString());
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        // After the import, the main screen switches to its material tab.
        assertTrue(((RadioButton) main.findViewById(R.id.rbMaterial)).isChecked());
        String dir = StorageUtil.getMaterialFileDownloadPath();
        for (String page : new String[] {"Zpaper/1.png", "Zpaper/2.png", "Maths/Fractions/1.png", "Maths/Fractions/2.png"}) {
            // Local copies are stored by handout name, so Maths/Fractions/1.png becomes
            // Fractions/1.png; the bytes must match the served file.
            File local = new File(dir, page.replace("Maths/", ""));
            assertArrayEquals(page, Files.readAllBytes(new File(mats, page).toPath()), Files.readAllBytes(local.toPath()));
        }
    }

    @Test
    public void aMissingTokenOpensLoginAndALoginReloadsTheFolderOnScreen() throws Exception {
        MaterialFileActivity a = open();
        // Without a token, opening the screen starts LoginActivity and shows no loading dialog.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(progressShowing());
        MainActivityTest.login();
        // Logging in afterwards loads the root without reopening the screen.
        waitNames(a, ROOT);
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        Utils.deleteDirectory(new File(mats, "Zmore/M01").getPath());
        MainActivityTest.login();
        // The second login reloads Zmore: with M01 gone, M02 moves up behind Zsub and page one
        // still holds 10 rows.
        waitFor(() -> names(a).size() == 10 && names(a).get(1).equals("M02"));
        // the reload replaced the folder's stack entry instead of adding one
        a.onBackPressed();
        waitNames(a, ROOT);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void failedRequestsStopTheSpinnerAndCloseTheDialogWithTheServersMessage() throws Exception {
        MaterialFileActivity a = openAtRoot();
        row(a, "Zpaper").performClick();
        row(a, "Zmore").performClick();
        waitFor(() -> names(a).size() == 10);
        Utils.deleteDirectory(new File(mats, "Zmore").getPath());
        pullUp(a);
        // The pull-up on a deleted folder must still end the refresh spinner.
        waitFor(() -> !ptr(a).isRefreshing());
        // The toast carries the server's message for a missing folder.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有这个文件夹"));

        Utils.deleteDirectory(new File(mats, "Zpaper").getPath());
        a.findViewById(R.id.tvDownload).performClick();
        waitFor(() -> !progressShowing());
        // The import of a deleted handout closes the progress dialog, shows the server's message
        // and leaves the screen open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有这个资料"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void cancelStopsTheRemainingDownloadsAndKeepsTheScreen() throws Exception {
        MaterialFileActivity a = openAtRoot();
        row(a, "Zpaper").performClick();
        row(a, "Maths").performClick();
        waitNames(a, Arrays.asList("Fractions", "Shapes"));
        row(a, "Shapes").performClick();
        a.findViewById(R.id.tvDownload).performClick();
        waitFor(() -> downloadDialog() != null && downloadDialog().isShowing());
        // Asks to cancel while the dialog is showing; a confirmation alert follows.
        downloadDialog().findViewById(R.id.tvCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认取消剩余所有导入任务？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives pending work time to stop after the confirmation.
        Host.idleFor(1500);
        assertFalse(downloadDialog().isShowing());
        assertFalse(a.isFinishing());
        assertFalse(gridNames().contains("Zpaper"));
        File dir = new File(StorageUtil.getMaterialFileDownloadPath());
        // Zpaper's second page and all of Shapes must not reach local storage, and Zpaper must not
        // appear on the main grid.
        assertFalse(new File(dir, "Zpaper/2.png").exists());
        assertFalse(new File(dir, "Shapes").exists());
    }

    // ---------------------------------------------------------------- helpers

    private static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        // Replacing existing files lets setUp run over leftovers from an earlier run.
        Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Logs in, then opens the import screen and waits for the root folder. */
    private MaterialFileActivity openAtRoot() throws Exception {
        // Logs in first, so the first folder request carries a token.
        MainActivityTest.login();
        MaterialFileActivity a = open();
        waitNames(a, ROOT);
        return a;
    }

    /** Starts MainActivity and opens the import screen from its import cell. */
    private MaterialFileActivity open() throws Exception {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(mc);
        main = mc.get();
        // Waits for the grid to lay out its cells before clicking the first one's import button.
        waitFor(() -> gridView().getChildCount() >= 2);
        gridView().getChildAt(0).findViewById(R.id.llImport).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MaterialFileActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the screen is built from the
        // intent MainActivity issued.
        ActivityController<MaterialFileActivity> c = Robolectric.buildActivity(MaterialFileActivity.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private GridView gridView() {
        return ((PullToRefreshGridView) main.findViewById(R.id.material_grid)).getRefreshableView();
    }

    private List<String> gridNames() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = gridView().getAdapter();
        // Only file items are collected; a missing adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            MaterialListItem item = (MaterialListItem) adapter.getItem(i);
            if (item.isFile()) {
                names.add(item.getFile().getName());
            }
        }
        return names;
    }

    private static PullToRefreshListView ptr(MaterialFileActivity a) {
        return (PullToRefreshListView) a.findViewById(R.id.ptrList);
    }

    private static List<MaterialListItem> items(MaterialFileActivity a) {
        List<MaterialListItem> items = new ArrayList<>();
        ListAdapter adapter = ptr(a).getRefreshableView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Adapter entries that are not MaterialListItem, such as the header and footer, are
            // skipped.
            if (adapter.getItem(i) instanceof MaterialListItem) {
                items.add((MaterialListItem) adapter.getItem(i));
            }
        }
        return items;
    }

    private static String name(MaterialListItem item) {
        return item.isFolder() ? item.getFolder().getName() : item.getFile().getName();
    }

    private static List<String> names(MaterialFileActivity a) {
        List<String> names = new ArrayList<>();
        for (MaterialListItem item : items(a)) {
            names.add(name(item));
        }
        return names;
    }

    private static MaterialListItem item(MaterialFileActivity a, String name) {
        // A missing name gives index -1, and get then throws.
        return items(a).get(names(a).indexOf(name));
    }

    /** The row on screen for name, scrolled into view. */
    private static View row(MaterialFileActivity a, String name) throws Exception {
        ListView list = ptr(a).getRefreshableView();
        MaterialListItem item = item(a, name);
        // Scrolls the row into view, counting the header views that come before the data rows.
        list.setSelection(list.getHeaderViewsCount() + items(a).indexOf(item));
        Host.idleFor(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the row by identity with the item stored in its tag, since rows are
            // recycled.
            if (list.getChildAt(i).getTag(R.string.tag_obj) == item) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row on screen for " + name);
    }

    private static boolean marked(MaterialFileActivity a, String name) throws Exception {
        return row(a, name).findViewById(R.id.tvSelect).isSelected();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitNames(MaterialFileActivity a, List<String> expected) throws Exception {
        // Also waits for the progress dialog to close, so the list has finished loading rather
        // than matching stale rows.
        waitFor(() -> names(a).equals(expected) && !progressShowing());
    }

    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static DownloadMaterialDialog downloadDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DownloadMaterialDialog) {
                return (DownloadMaterialDialog) d;
            }
        }
        return null;
    }

    /** Scrolls to the list's end, then drags a finger upwards from its bottom, released past the footer. */
    private static void pullUp(MaterialFileActivity a) throws Exception {
        PullToRefreshListView p = ptr(a);
        // Five 400 px scrolls take the list to its end, which pull-up needs before it starts.
        for (int i = 0; i < 5; i++) {
            p.getRefreshableView().scrollListBy(400);
            Host.idleFor(20);
        }
        float x = p.getWidth() / 2f;
        float y = p.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve 50 px moves, 10 ms apart, drag the finger 600 px up from 5 px above the bottom;
        // the release at the same height goes past the footer.
        for (int i = 1; i <= 12; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls with a 20-second limit, long enough for server requests and the download chain.
        Host.idleUntil(condition, 20000);
    }
}
