/*
 * Robolectric tests that drive MaterialFileActivity222, opened from MainActivity222's add popup,
 * over the materials under TestServer.dataDir(): they browse and page folders, cache a handout
 * through DownloadManager, and use the detail drawer to share, save and delete. The activity
 * launch and the row, popup and list helpers come from MainActivity222Test through its static
 * import. The LegacyRequest shadow sends queued downloads to a folder under the storage root. The
 * tests then act as the system: they copy each queued URI to its local path and broadcast
 * completion. tearDown restores the materials, so a delete in one test does not reach the next.
 */
package com.jallato.iemaker2.activity;

import static com.jallato.iemaker2.activity.MainActivity222Test.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jallato.iemaker2.*;
import com.jallato.iemaker2.beans.*;
import com.jallato.iemaker2.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaterialFileActivity222Test.LegacyRequest.class)
public class MaterialFileActivity222Test {
    /**
     * Gives the tests its setUp and its materials folder, the local material directory used when
     * the save must pick a new name.
     */
    final MainActivity222Test main = new MainActivity222Test();
    /**
     * The Maths folder as served; its parent is the materials root, where the Reading handouts are
     * added in the paging test.
     */
    final File maths = new File(TestServer.dataDir(), "materials/Maths");
    MainActivity222 m;
    MaterialFileActivity222 a;

    /** MaterialFileActivity222 as the main screen's add menu opens it, on the server's root. */
    @Before
    public void setUp() throws Exception {
        main.setUp();
        MainActivityTest.login();
        m = startMain();
        // Opens the add popup from the drawer layout; the create item then starts
        // MaterialFileActivity222, whose intent next() collects for start().
        text(m.findViewById(R.id.drawerlayout), R.string.add).performClick();
        popup().getContentView().findViewById(R.id.main_file_pop_create).performClick();
        a = start(MaterialFileActivity222.class, next(m, MaterialFileActivity222.class));
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        TestServer.restoreMaterials();
    }

    /** The list once it shows these rows. */
    static AdapterView<?> shows(Activity a, String... names) throws Exception {
        // Polls for up to 5000 ms until the adapter holds exactly these names in this order,
        // matching folder rows by folder name and handout rows by file name.
        Host.idleUntil(() -> {
            AdapterView<?> v = view(a, R.id.main_file_list);
            boolean same = v != null && items(v) != null && items(v).getCount() == names.length;
            for (int i = 0; same && i < names.length; i++) {
                MaterialListItem item = (MaterialListItem) items(v).getItem(i);
                same = names[i].equals(item.isFolder() ? item.getFolder().getName() : item.getFile().getName());
            }
            return same;
        }, 5000);
        return view(a, R.id.main_file_list);
    }

    /** The device's part: at targetSdk 22 (legacy storage) a public folder of any name is made under the storage root. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The folder is storage root / dirType, created first so the destination exists
            // whatever dirType the app passes.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            // Returns the real request so the app's builder-style calls keep chaining.
            return request;
        }
    }

    static Cursor downloads() {
        // An empty Query matches every request queued so far, so the count tracks how many pages
        // were enqueued.
        return ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
    }

    static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void browsesFoldersPagesAndGoesBack() throws Exception {
        AdapterView<?> root = shows(a, "Maths", "Reading");
        stacked(root);   // a short list: header and footer both on screen
        row(root, 0).performClick();
        shows(a, "Fractions", "Shapes");
        // Lets the recycled rows lay out before their time text is checked.
        Host.idleFor(100);
        for (int i = 0; i < root.getChildCount(); i++) {   // handout rows, reused from folder rows, show no folder time
            View v = root.getChildAt(i);
            // Header and footer rows carry no tag_obj and are skipped; every handout row must show
            // an empty time.
            assertTrue(v.getTag(R.string.tag_obj) == null || ((TextView) v.findViewById(R.id.main_file_tv_time)).length() == 0);
        }
        a.onBackPressed();
        AdapterView<?> list = shows(a, "Maths", "Reading");
        assertFalse(a.isFinishing());

        File reading = new File(maths.getParentFile(), "Reading");
        // Reading already holds one handout, so ten more make eleven: a full page of 10 and a
        // second page of 1.
        for (int i = 1; i <= 10; i++) {   // 11 handouts: two pages of 10
            new File(reading, "P" + i).mkdirs();
            Files.copy(new File(SEED, "1.png").toPath(), new File(reading, "P" + i + "/1.png").toPath());
        }
        try {
            row(list, 1).performClick();
            rows(a, R.id.main_file_list, 10);
            PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) a.findViewById(R.id.main_file_list);
            assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
            // The private listener field is read by reflection so the pull-up callback fires
            // directly, with no touch gesture needed.
            Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");   // the user pulls up
            f.setAccessible(true);
            ((PullToRefreshBase.OnRefreshListener2) f.get(ptr)).onPullUpToRefresh(ptr);
            rows(a, R.id.main_file_list, 11);
            // Once the last page has loaded, pull-up is switched off and only pull-from-start
            // stays.
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
        } finally {
            // Removes the added handouts even if an assertion fails, so the Reading folder keeps
            // its seeded single handout.
            for (int i = 1; i <= 10; i++) {
                Utils.deleteDirectory(new File(reading, "P" + i).getPath());
            }
        }
        a.onBackPressed();
        shows(a, "Maths", "Reading");
        a.onBackPressed();
        // The second back at the root finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void cachesAHandoutThroughTheDownloadManagerIntoTheMaterialList() throws Exception {
        row(shows(a, "Maths", "Reading"), 0).performClick();
        row(shows(a, "Fractions", "Shapes"), 0).performClick();
        // Confirms the cache prompt; Fractions then queues one request per page, two in all.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> downloads().getCount() == 2, 5000);
        Cursor c = downloads();
        while (c.moveToNext()) {   // the system's part: the file arrives, then the broadcast
            // Each local URI's path is where the app expects the page, and each source URI is
            // fetched from the server.
            File to = new File(Uri.parse(column(c, DownloadManager.COLUMN_LOCAL_URI)).getPath());
            try (InputStream in = new URL(column(c, DownloadManager.COLUMN_URI)).openStream()) {
                Files.copy(in, to.toPath());
            }
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            // Sends the broadcast only after the file is in place, the order the app's completion
            // handling expects.
            a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        MaterialListItem item = (MaterialListItem) items(rows(m, R.id.main_file_list, 1)).getItem(0);
        assertEquals("Fractions", item.getFile().getName());
        // Both pages are now local, and the check that follows proves the receiver was
        // unregistered once every download had finished.
        assertEquals(2, item.getFile().getLocalFileList().size());
        assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void detailDrawerSharesCachesAndDeletesOnTheServer() throws Exception {
        row(shows(a, "Maths", "Reading"), 0).performClick();
        AdapterView<?> list = shows(a, "Fractions", "Shapes");
        row(list, 1).findViewById(R.id.main_file_item_detail).performClick();
        assertEquals("Shapes", ((TextView) a.findViewById(R.id.main_tv_file_name)).getText().toString());
        // The size line is the label prefix plus the formatted size of the whole served Shapes
        // folder.
        assertEquals("大小：" + StorageUtil.formatFileSize(StorageUtil.getFolderSize(new File(maths, "Shapes"))),
                ((TextView) a.findViewById(R.id.main_right_tv_file_size)).getText().toString());

        View drawer = (View) a.findViewById(R.id.main_right_tv_save).getParent();
        text(drawer, R.string.share).performClick();
        popup().getContentView().findViewById(R.id.main_file_share_pop_copy).performClick();
        // Copy-share puts the handout's file URL on the clipboard.
        assertEquals(((MaterialListItem) items(list).getItem(1)).getFile().getFileURL(), clip());
        assertTrue(clip().startsWith(TestServer.url() + "/material/"));

        // A local Shapes folder already exists, so the save has to choose the suffixed name
        // Shapes(2).
        new File(main.materials, "Shapes").mkdirs();   // a local material of that name is kept
        a.findViewById(R.id.main_right_tv_save).performClick();
        Host.idleUntil(() -> downloads().getCount() == 3, 5000);
        Cursor c = downloads();
        // The first queued page lands under MaterialFile/Shapes(2), confirming the name clash was
        // resolved.
        assertTrue(c.moveToFirst() && Uri.parse(column(c, DownloadManager.COLUMN_LOCAL_URI)).getPath().endsWith("/MaterialFile/Shapes(2)/1.png"));

        text(drawer, R.string.delete).performClick();
        // Deleting from the drawer removes the row and the folder on the server.
        shows(a, "Fractions");
        assertFalse(new File(maths, "Shapes").exists());
    }
}
