package com.jallato.iemaker2.activity;

import static com.jallato.iemaker2.activity.MainActivity222Test.clip;
import static com.jallato.iemaker2.activity.MainActivity222Test.items;
import static com.jallato.iemaker2.activity.MainActivity222Test.next;
import static com.jallato.iemaker2.activity.MainActivity222Test.popup;
import static com.jallato.iemaker2.activity.MainActivity222Test.row;
import static com.jallato.iemaker2.activity.MainActivity222Test.rows;
import static com.jallato.iemaker2.activity.MainActivity222Test.start;
import static com.jallato.iemaker2.activity.MainActivity222Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.TestServer;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaterialFileActivity222Test.LegacyRequest.class)
public class MaterialFileActivity222Test {
    MainActivity222Test main = new MainActivity222Test();
    MainActivity222 m;

    @Before
    public void setUp() throws Exception {
        main.setUp();
        MainActivity222Test.login();
        m = MainActivity222Test.startMain();
    }

    @After
    public void tearDown() throws Exception {
        MainActivity222Test.closeAll();
        TestServer.restoreMaterials();
    }

    /** MaterialFileActivity222 as the main screen's add menu opens it, showing the server's root. */
    MaterialFileActivity222 open() throws Exception {
        text(m.findViewById(R.id.drawerlayout), R.string.add).performClick();
        popup().getContentView().findViewById(R.id.main_file_pop_create).performClick();
        MaterialFileActivity222 a = start(MaterialFileActivity222.class, next(m, MaterialFileActivity222.class));
        shows(a, "Maths", "Reading");
        return a;
    }

    static String name(AdapterView<?> list, int position) {
        MaterialListItem item = (MaterialListItem) items(list).getItem(position);
        return item.isFolder() ? item.getFolder().getName() : item.getFile().getName();
    }

    /** The list once it shows these rows. */
    static AdapterView<?> shows(final Activity a, final String... names) throws Exception {
        Host.idleUntil(() -> {
            AdapterView<?> v = MainActivity222Test.view(a, R.id.main_file_list);
            boolean same = v != null && items(v) != null && items(v).getCount() == names.length;
            for (int i = 0; same && i < names.length; i++) {
                same = names[i].equals(name(v, i));
            }
            return same;
        }, 5000);
        return MainActivity222Test.view(a, R.id.main_file_list);
    }

    /**
     * The device's part: this app targets SDK 22, so it keeps legacy storage, where a public folder of any name is
     * made under the external storage root (Robolectric would refuse the name and put public folders elsewhere).
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(manager());
    }

    static DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void browsesFoldersPagesAndGoesBack() throws Exception {
        MaterialFileActivity222 a = open();
        row(shows(a, "Maths", "Reading"), 0).performClick();
        shows(a, "Fractions", "Shapes");
        a.onBackPressed();
        AdapterView<?> list = shows(a, "Maths", "Reading");
        assertFalse(a.isFinishing());

        File reading = new File(TestServer.dataDir(), "materials/Reading");
        for (int i = 1; i <= 10; i++) {   // 11 handouts: two pages of 10
            new File(reading, "P" + i).mkdirs();
            Files.copy(new File(MainActivity222Test.SEED, "1.png").toPath(), new File(reading, "P" + i + "/1.png").toPath());
        }
        try {
            row(list, 1).performClick();
            rows(a, R.id.main_file_list, 10);
            PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) a.findViewById(R.id.main_file_list);
            assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
            Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");   // the user's pull up
            f.setAccessible(true);
            ((PullToRefreshBase.OnRefreshListener2) f.get(ptr)).onPullUpToRefresh(ptr);
            rows(a, R.id.main_file_list, 11);
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
        } finally {
            for (int i = 1; i <= 10; i++) {
                Utils.deleteDirectory(new File(reading, "P" + i).getPath());
            }
        }
        a.onBackPressed();
        shows(a, "Maths", "Reading");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cachesAHandoutThroughTheDownloadManagerIntoTheMaterialList() throws Exception {
        MaterialFileActivity222 a = open();
        row(shows(a, "Maths", "Reading"), 0).performClick();
        row(shows(a, "Fractions", "Shapes"), 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> downloads().getRequestCount() == 2, 5000);
        Cursor c = manager().query(new DownloadManager.Query());
        while (c.moveToNext()) {   // the system's part: the file arrives, then the broadcast
            File to = new File(Uri.parse(column(c, DownloadManager.COLUMN_LOCAL_URI)).getPath());
            to.getParentFile().mkdirs();
            try (InputStream in = new URL(column(c, DownloadManager.COLUMN_URI)).openStream()) {
                Files.copy(in, to.toPath());
            }
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        AdapterView<?> list = rows(m, R.id.main_file_list, 1);
        MaterialListItem item = (MaterialListItem) items(list).getItem(0);
        assertEquals("Fractions", item.getFile().getName());
        assertEquals(2, item.getFile().getLocalFileList().size());
    }

    @Test
    public void detailDrawerSharesCachesAndDeletesOnTheServer() throws Exception {
        MaterialFileActivity222 a = open();
        row(shows(a, "Maths", "Reading"), 0).performClick();
        final AdapterView<?> list = shows(a, "Fractions", "Shapes");
        row(list, 1).findViewById(R.id.main_file_item_detail).performClick();
        assertEquals("Shapes", ((TextView) a.findViewById(R.id.main_tv_file_name)).getText().toString());
        long size = 0;
        for (File p : new File(TestServer.dataDir(), "materials/Maths/Shapes").listFiles()) {
            size += p.length();
        }
        assertEquals("大小：" + StorageUtil.formatFileSize(size), ((TextView) a.findViewById(R.id.main_right_tv_file_size)).getText().toString());

        View drawer = (View) a.findViewById(R.id.main_right_tv_save).getParent();
        text(drawer, R.string.share).performClick();
        popup().getContentView().findViewById(R.id.main_file_share_pop_copy).performClick();
        assertEquals(((MaterialListItem) items(list).getItem(1)).getFile().getFileURL(), clip());
        assertTrue(clip().startsWith(TestServer.url() + "/material/"));

        new File(main.materials, "Shapes").mkdirs();   // a local material of that name is kept
        a.findViewById(R.id.main_right_tv_save).performClick();
        Host.idleUntil(() -> downloads().getRequestCount() == 3, 5000);
        Cursor c = manager().query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertTrue(Uri.parse(column(c, DownloadManager.COLUMN_LOCAL_URI)).getPath().endsWith("/MaterialFile/Shapes(2)/1.png"));

        text(drawer, R.string.delete).performClick();
        shows(a, "Fractions");
        assertFalse(new File(TestServer.dataDir(), "materials/Maths/Shapes").exists());
    }
}
