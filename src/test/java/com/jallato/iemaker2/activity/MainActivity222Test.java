/*
 * Robolectric tests that drive MainActivity222 through its drawer, its file and weike pages and
 * its right-hand panels, using real files in the material download folder and record folder, and
 * TestServer for account and upload calls. setUp resets the shared account flag and empties both
 * folders, so each test seeds only the files it checks. Every activity opened through start or
 * startMain is kept in STARTED until tearDown destroys it. The helpers find views that have no id
 * by their text. They wait with Host.idleUntil until the shown page's list or grid holds a given
 * number of rows, and they build rows straight from the adapter so tests can click them.
 */
package com.jallato.iemaker2.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jallato.iemaker2.*;
import com.jallato.iemaker2.account.AccountManager;
import com.jallato.iemaker2.beans.*;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.fragment.*;
import com.jallato.iemaker2.utils.*;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.RegisterResponse;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MainActivity222Test {
    /**
     * Folder holding the seed page image 1.png, which tests copy into the material and course
     * folders; the path is relative to the working directory.
     */
    static final File SEED = new File("stubs/server/data/materials/Maths/Fractions");
    /**
     * Static so the static helpers can register controllers; closeAll empties it after each test.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();
    /**
     * The material download folder from StorageUtil, set again in each setUp.
     */
    File materials;

    @Before
    public void setUp() throws Exception {
        // The AccountManager singleton outlives a single test, so its loaded flag is reset here.
        AccountManager.getSharedInstance().setLoaded(false);
        materials = new File(StorageUtil.getMaterialFileDownloadPath());
        // Both folders are deleted, but only the material folder is made again; tests that need
        // the record folder create it themselves.
        Utils.deleteDirectory(materials.getPath());
        Utils.deleteDirectory(Utils.RECORD_FOLDER);
        materials.mkdirs();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Destroys what a test started, so no screen stays registered on the event bus. */
    static void closeAll() {
        // The list is copied and cleared before any controller is destroyed, so these controllers
        // are never destroyed a second time by a later test.
        List<ActivityController<?>> all = new ArrayList<>(STARTED);
        STARTED.clear();
        for (ActivityController<?> c : all) {
            c.pause().stop().destroy();
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible before
        // it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(c);
        return c.get();
    }

    static MainActivity222 startMain() {
        // With the first-run flag set, MainActivity222 finishes and opens GuideActivity instead,
        // as the first test shows.
        FastData.setFirstRun(false);
        return start(MainActivity222.class, null);
    }

    static Intent next(Activity a, Class<?> type) {
        // getNextStartedActivity takes the intent off the queue, so consecutive calls check
        // consecutive starts in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The view under root showing the text (the layouts leave these without an id; closed drawers are hidden). */
    static View text(View root, int res) {
        // Compares the text against the resource string and returns the first match in a
        // depth-first, pre-order walk.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(root.getContext().getString(res))) {
            return root;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before any
        // cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = text(((ViewGroup) root).getChildAt(i), res);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static PopupWindow popup() {
        // The most recent popup of the whole application; tests call this right after the click
        // that shows one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so a copy must already have happened.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The list or grid of the page shown, once it holds count items. */
    static AdapterView<?> rows(final Activity a, final int id, final int count) throws Exception {
        // The view is looked up again on each poll because the current page, or its view, can be
        // replaced while waiting; the wait gives up after 5000 ms.
        Host.idleUntil(() -> view(a, id) != null && items(view(a, id)) != null && items(view(a, id)).getCount() == count, 5000);
        return view(a, id);
    }

    /** In MainActivity222 the page shown (hidden pages stay in the manager). */
    static AdapterView<?> view(Activity a, int id) {
        // Only MainActivity222 has pages; any other activity is searched through its whole decor
        // view.
        Fragment f = a instanceof MainActivity222 ? ((MainActivity222) a).getCurrentFragment() : null;
        View v = (f != null ? f.getView() : a.getWindow().getDecorView()).findViewById(id);
        // The id must name a pull-to-refresh wrapper, whose inner list or grid is what gets
        // returned.
        return v == null ? null : (AdapterView<?>) ((PullToRefreshBase<?>) v).getRefreshableView();
    }

    static Adapter items(AdapterView<?> v) {
        Adapter a = v.getAdapter();
        // A ListView with header or footer views wraps its adapter, so it is unwrapped here. A
        // list showing one file plus a header and a footer then counts 1, not 3, and positions
        // start at the first file.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static View row(AdapterView<?> v, int position) {
        // Builds a new row with no convertView instead of using an on-screen child, so the click
        // listeners the adapter binds are present even for rows that are not laid out.
        return items(v).getView(position, null, v);
    }

    /** The rows on screen, header and footer dividers included, each below the one before. */
    static void stacked(AdapterView<?> v) throws Exception {
        // Waits 100 ms so layout has run before child positions are read.
        Host.idleFor(100);
        for (int i = 1; i < v.getChildCount(); i++) {
            // Fails if any child's top lies above the previous child's bottom, that is, if two
            // rows overlap.
            assertTrue(v.getChildAt(i).getTop() >= v.getChildAt(i - 1).getBottom());
        }
    }

    @Test
    public void firstRunShowsTheGuideWhoseButtonOpensTheMainScreen() {
        MainActivity222 first = start(MainActivity222.class, null);
        // On the first run the main screen finishes at once and clears the first-run flag.
        assertTrue(first.isFinishing());
        assertFalse(FastData.isFirstRun());
        GuideActivity guide = start(GuideActivity.class, next(first, GuideActivity.class));
        guide.findViewById(R.id.guide_start).performClick();
        assertTrue(guide.isFinishing());
        MainActivity222 main = start(MainActivity222.class, next(guide, MainActivity222.class));
        assertFalse(main.isFinishing());
        assertTrue(main.getCurrentFragment() instanceof MainFileFragment);
        assertFalse(start(MainActivity222.class, null).isFinishing());   // later starts go straight to it
    }

    @Test
    public void drawerSwitchesPagesRecordsLogsInAndOut() throws Exception {
        MainActivity222 m = startMain();
        TextView title = (TextView) m.findViewById(R.id.main_tv_drawer);
        // A tab click swaps the current fragment and also changes the drawer title text.
        m.findViewById(R.id.main_tv_weike).performClick();
        Host.idleFor(100);
        assertTrue(m.getCurrentFragment() instanceof MainWeikeFragment);
        assertEquals(m.getString(R.string.weike), title.getText().toString());
        m.findViewById(R.id.main_tv_file).performClick();
        Host.idleFor(100);
        assertTrue(m.getCurrentFragment() instanceof MainFileFragment);
        assertTrue(m.findViewById(R.id.main_tv_file).isSelected());

        // The record entry has no id, so it is found by its text; an intent with no extras starts
        // an empty recording.
        text(m.findViewById(R.id.drawerlayout), R.string.record_weike).performClick();
        assertNull(next(m, RecorderActivity222.class).getExtras());

        m.findViewById(R.id.main_tv_user_login).performClick();
        LoginActivity login = start(LoginActivity.class, next(m, LoginActivity.class));
        // The nanoTime suffix makes a new user each run, so registering never hits an account left
        // in the server's data.
        String user = "two" + System.nanoTime() + "@t.example";
        // The account is registered directly through the client, and the login itself then goes
        // through the LoginActivity screen.
        assertNull(MainActivityTest.<RegisterResponse>call((c, cb) -> c.register(user, "pw", cb)));
        ((TextView) login.findViewById(R.id.etUserName)).setText(user);
        ((TextView) login.findViewById(R.id.etPassword)).setText("pw");
        login.findViewById(R.id.tvLogin).performClick();
        final View exit = m.findViewById(R.id.main_ll_exit);
        // The exit row appears once the login result reaches the main screen; it is kept in a
        // final local so the lambda can read it.
        Host.idleUntil(() -> exit.getVisibility() == View.VISIBLE, 5000);
        assertEquals(user, ((TextView) m.findViewById(R.id.main_tv_user_account)).getText().toString());

        // The token is saved before logout so the test can check that the server dropped it.
        String token = WebServiceClient.getSharedClient().getToken();
        exit.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(m::isFinishing, 5000);
        File tokens = new File(TestServer.dataDir(), "state/tokens.properties");
        assertFalse(new String(Files.readAllBytes(tokens.toPath())).contains(token));
        // The concatenation equals "" only when all three values are empty strings.
        assertEquals("", WebServiceClient.getSharedClient().getToken() + FastData.getUserToken() + FastData.getUserInfo());
        MainActivity222 again = startMain();   // a new start offers the login, not the exit
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_tv_user_login).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.main_ll_exit).getVisibility());
    }

    @Test
    public void pagesAreMadeOnceKeptOnRecreationAndRefilledWhenTheirViewIsMadeAgain() throws Exception {
        // A single material file, so the file list shows exactly one row after recreation.
        Files.copy(new File(SEED, "1.png").toPath(), new File(materials, "a.png").toPath());
        FastData.setFirstRun(false);
        ActivityController<MainActivity222> c = Robolectric.buildActivity(MainActivity222.class).setup();
        STARTED.add(c);
        // Switching pages back and forth twice must reuse the two page fragments, so the count
        // below stays 2.
        for (int i = 0; i < 2; i++) {
            c.get().findViewById(R.id.main_tv_weike).performClick();
            Host.idleFor(50);
            c.get().findViewById(R.id.main_tv_file).performClick();
            Host.idleFor(50);
        }
        assertEquals(2, c.get().getSupportFragmentManager().getFragments().size());
        // The weike page is selected before recreation, yet the assertions that follow expect the
        // recreated screen to show the file page, with the second fragment hidden.
        c.get().findViewById(R.id.main_tv_weike).performClick();
        MainActivity222 m = c.recreate().get();
        List<Fragment> pages = m.getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertTrue(pages.get(1).isHidden() && m.getCurrentFragment() instanceof MainFileFragment);
        stacked(rows(m, R.id.main_file_list, 1));   // a short list: header and footer both on screen
        // Detaching and attaching each page destroys its view and builds a new one; rows then
        // checks that the new list was filled again.
        for (Fragment f : pages) {
            m.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            m.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        }
        rows(m, R.id.main_file_list, 1);
        m.findViewById(R.id.main_tv_weike).performClick();
        // The weike grid is empty because setUp deleted the record folder.
        rows(m, R.id.main_weike_grid, 0);
    }

    @Test
    public void refusedLogoutKeepsTheUserAndTokenErrorsAskForLogin() throws Exception {
        MainActivity222 m = startMain();
        // The server does not know this token, so the logout request fails.
        WebServiceClient.getSharedClient().setToken("stale");
        m.findViewById(R.id.main_ll_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the failure toast, and the screen must stay open.
        Host.idleUntil(() -> "登录已失效, 请重新登录".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(m.isFinishing());

        // A token-error event posted on the default bus makes the main screen open LoginActivity.
        EventBus.getDefault().post(new EventTokenError());
        next(m, LoginActivity.class);
    }

    @Test
    public void materialsListDetailShareDeleteAndImport() throws Exception {
        File png = new File(SEED, "1.png");
        // a.png and folder B with two pages give the list two rows.
        new File(materials, "B").mkdirs();
        for (String to : new String[]{"a.png", "B/1.png", "B/2.png"}) {
            Files.copy(png.toPath(), new File(materials, to).toPath());
        }
        MainActivity222 m = startMain();
        AdapterView<?> list = rows(m, R.id.main_file_list, 2);

        // The detail button of row 0 fills the right panel for a.png.
        row(list, 0).findViewById(R.id.main_file_item_detail).performClick();
        assertEquals("a.png", ((TextView) m.findViewById(R.id.main_tv_file_name)).getText().toString());
        // The expected size text ends in 962B, the byte length of the copied seed image.
        assertEquals("大小：962B", ((TextView) m.findViewById(R.id.main_right_tv_file_size)).getText().toString());
        m.findViewById(R.id.main_right_tv_record).performClick();
        Intent rec = next(m, RecorderActivity222.class);
        assertEquals("a.png", ((MaterialListItem) rec.getSerializableExtra("MaterialListItem")).getFile().getName());
        // Clicking the folder row starts the recorder with both of its pages.
        row(list, 1).performClick();
        rec = next(m, RecorderActivity222.class);
        assertEquals(2, ((MaterialListItem) rec.getSerializableExtra("MaterialListItem")).getFile().getLocalFileList().size());

        View panel = m.findViewById(R.id.main_right_file_ll);
        // Share opens a popup holding a QR image; its copy button puts the share link on the
        // clipboard.
        text(panel, R.string.share).performClick();
        View share = popup().getContentView();
        assertTrue(popup().isShowing() && ((ImageView) share.findViewById(R.id.main_file_share_pop_iv_qr_code)).getDrawable() != null);
        share.findViewById(R.id.main_file_share_pop_copy).performClick();
        assertEquals("http://www.weike-share.example", clip());

        // Delete removes the file on disk, and the list drops to one row.
        text(panel, R.string.delete).performClick();
        assertFalse(new File(materials, "a.png").exists());
        rows(m, R.id.main_file_list, 1);

        View add = text(m.findViewById(R.id.drawerlayout), R.string.add);
        add.performClick();
        popup().getContentView().findViewById(R.id.main_file_pop_upload).performClick();
        // The upload entry calls startActivityForResult; receiveResult below hands the chosen file
        // back to onActivityResult.
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(m.getCacheDir(), "c.png");
        Files.copy(png.toPath(), picked.toPath());
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is copied into the material folder under its own name, so the list
        // grows back to two rows.
        assertTrue(new File(materials, "c.png").exists());
        rows(m, R.id.main_file_list, 2);
        File text = new File(m.getCacheDir(), "d.txt");
        Files.write(text.toPath(), "x".getBytes());
        // The same request intent is reused to return a text file.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("文件未找到", ShadowToast.getTextOfLatestToast());   // not an image: not imported

        add.performClick();
        popup().getContentView().findViewById(R.id.main_file_pop_create).performClick();
        // The create entry of the add popup opens MaterialFileActivity222.
        next(m, MaterialFileActivity222.class);
    }

    @Test
    public void coursesDetailUploadShareDeleteAndPlay() throws Exception {
        final File course = new File(Utils.RECORD_FOLDER, "C");
        course.mkdirs();
        // The course folder gets the record file written by hand, with a MircoVideo line holding
        // the title, a record_time of 5000 and the page size, plus a thumbnail.
        Files.write(new File(course, Utils.RECORD_XML_NAME).toPath(),
                "MircoVideo={\"title\":\"C\",\"record_time\":5000,\"width\":1024,\"height\":768}\n".getBytes());
        Files.copy(new File(SEED, "1.png").toPath(), new File(course, "thumbnail.jpg").toPath());
        MainActivity222 m = startMain();
        m.findViewById(R.id.main_tv_weike).performClick();
        AdapterView<?> grid = rows(m, R.id.main_weike_grid, 1);
        View panel = m.findViewById(R.id.main_right_course_ll);
        View upload = m.findViewById(R.id.main_right_tv_course_upload);
        View share = m.findViewById(R.id.main_right_tv_course_share);

        row(grid, 0).findViewById(R.id.main_course_item_detail).performClick();
        // In the expected string, 0 is View.VISIBLE and 8 is View.GONE, so share and the file
        // panel are hidden.
        assertEquals("0 0 8 8", panel.getVisibility() + " " + upload.getVisibility() + " " + share.getVisibility() + " "
                + m.findViewById(R.id.main_right_file_ll).getVisibility());   // shown: course panel and upload
        assertEquals("C", ((TextView) m.findViewById(R.id.main_tv_file_name)).getText().toString());

        // Uploading needs a logged-in client, so the test registers and logs in through the shared
        // client first.
        MainActivityTest.login();
        upload.performClick();
        // The wait ends once the grid's first course reports itself uploaded.
        Host.idleUntil(() -> ((CourseItem) items(grid).getItem(0)).isCourseUploaded(), 5000);
        // The detail is opened again so the panel reflects the new state, with upload now hidden.
        row(grid, 0).findViewById(R.id.main_course_item_detail).performClick();
        assertEquals(View.GONE, upload.getVisibility());
        share.performClick();
        // The chat share starts an intent whose EXTRA_INTENT carries the course URL as EXTRA_TEXT.
        popup().getContentView().findViewById(R.id.main_file_share_pop_wx).performClick();
        Intent sent = shadowOf(m).getNextStartedActivity();
        String url = ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.startsWith(TestServer.url() + "/courses/"));
        // The URL's last path segment names the file the server stored under state/courses.
        assertTrue(new File(TestServer.dataDir(), "state/courses/" + url.substring(url.lastIndexOf('/') + 1)).isFile());

        text(panel, R.string.play).performClick();
        CourseItem played = (CourseItem) next(m, PlayActivity.class).getSerializableExtra(PlayActivity.COURSE_ITEM);
        // The play intent carries a CourseItem that points at the local course folder.
        assertEquals(course, played.getLocalCourseFile());
        // Delete removes the whole course folder, and the grid empties.
        text(panel, R.string.delete).performClick();
        assertFalse(course.exists());
        rows(m, R.id.main_weike_grid, 0);
    }
}
