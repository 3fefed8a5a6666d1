/*
 * Drives the shared WebServiceClient against TestServer and checks both what reaches the callbacks
 * and what is posted on the default EventBus. Each call gets a Reply that records its answer, and
 * the test then runs Host.idleUntil until an answer has arrived. Events is registered on the bus
 * in setUp and unregistered in tearDown, so it collects only events posted during one test.
 * newUser registers a fresh account for each test, and login stores the token in the client and in
 * FastData, where later calls in the same test pick it up.
 */
package com.jallato.iemaker2.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jallato.iemaker2.Host;
import com.jallato.iemaker2.TestServer;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.webservice.data.MaterialFile;
import com.jallato.iemaker2.webservice.data.MaterialFolder;
import com.jallato.iemaker2.webservice.response.BaseResponse;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.MaterialFileListResponse;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;
import com.jallato.iemaker2.webservice.response.RegisterResponse;
import com.jallato.iemaker2.webservice.response.UpgradeResponse;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account, material, upload and upgrade calls through WebServiceClient against the server
 * stand-in, and the failures a user meets.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    /**
     * Shared by every account made here; the wrong-password test appends "x" to it.
     */
    private static final String PASSWORD = "secret-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private final Events events = new Events();
    private WebServiceClient client;

    /** Receives the events WebServiceClient posts. */
    public static class Events {
        public final List<Object> posted = new ArrayList<Object>();

        /**
         * greenrobot EventBus finds handlers by the method name onEvent and the parameter type, so
         * each event type needs its own overload.
         */
        public void onEvent(EventLoginInfo e) {
            posted.add(e);
        }

        public void onEvent(EventTokenError e) {
            posted.add(e);
        }
    }

    /** Records what a call hands back. */
    static class Reply<T> implements WebServiceClient.WebServiceCallback<T> {
        T obj;
        String msg;
        /**
         * Counts answers of either kind; the missing-token test checks that it stays at 0.
         */
        int calls;

        @Override
        public void success(T obj) {
            this.obj = obj;
            calls++;
        }

        @Override
        public void failure(retrofit.RetrofitError err, String msg) {
            this.msg = msg;
            calls++;
        }

        /** Waits for the answer; fails unless it is a success. */
        T ok() throws Exception {
            done();
            // A success leaves msg null, and on failure the server's message appears in the
            // assertion text.
            assertNull("failure: " + msg, msg);
            return obj;
        }

        /** Waits for the answer; fails unless it is a failure, and returns its message. */
        String failed() throws Exception {
            done();
            assertNotNull("expected a failure", msg);
            return msg;
        }

        private void done() throws Exception {
            // Idles the test host until a callback has run, with a limit of 10000.
            Host.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return calls > 0;
                }
            }, 10000);
        }
    }

    @Before
    public void setUp() {
        // The client is shared, so the token set by login is used by later calls in the same test.
        client = WebServiceClient.getSharedClient();
        // Registration comes before any call, so no posted event is missed.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private String newUser() throws Exception {
        // nanoTime makes each name unique, so registration does not fail with an existing user
        // across tests or runs.
        String name = "srv" + System.nanoTime() + "@school.example";
        Reply<RegisterResponse> r = new Reply<RegisterResponse>();
        client.register(name, PASSWORD, r);
        r.ok();
        return name;
    }

    private LoginResponse login(String name, String password) throws Exception {
        Reply<LoginResponse> r = new Reply<LoginResponse>();
        client.login(name, password, r);
        return r.ok();
    }

    /**
     * Reads a whole response body from a URL the server handed back, so served bytes can be
     * compared with files.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    public void registerLogInAndLogOut() throws Exception {
        String name = newUser();
        LoginResponse res = login(name, PASSWORD);

        assertFalse(res.getToken().isEmpty());
        assertEquals(name, res.getEmail());
        // Login stores the token in FastData and in the client, and the saved user info contains
        // it as well.
        assertEquals(res.getToken(), FastData.getUserToken());
        assertEquals(res.getToken(), client.getToken());
        assertTrue(FastData.getUserInfo().contains(res.getToken()));
        // Exactly one EventLoginInfo is posted, and it carries the same response object the
        // callback received.
        assertEquals(1, events.posted.size());
        assertSame(res, ((EventLoginInfo) events.posted.get(0)).loginResponse);
        assertTrue(fetch(res.getImg()).length > 0);

        Reply<BaseResponse> out = new Reply<BaseResponse>();
        client.logout(out);
        out.ok();
        // The client keeps the revoked token; the server refuses it.
        Reply<MaterialListResponse> later = new Reply<MaterialListResponse>();
        // The arguments are folder id, page and page size, and 0 is the root folder, as the
        // material test shows.
        client.getMaterialList(0, 1, 10, later);
        // The revoked token comes back as this failure message, not as a token-error event.
        assertEquals("登录已失效, 请重新登录", later.failed());
    }

    @Test
    public void wrongPasswordAndExistingUserFail() throws Exception {
        String name = newUser();

        Reply<LoginResponse> wrong = new Reply<LoginResponse>();
        client.login(name, PASSWORD + "x", wrong);
        assertEquals("用户名或密码错误", wrong.failed());
        // A failed login leaves the token empty and posts no event.
        assertEquals("", client.getToken());
        assertTrue(events.posted.isEmpty());

        Reply<RegisterResponse> again = new Reply<RegisterResponse>();
        client.register(name, "other", again);
        // Registering a taken name fails, and the stored password is left unchanged.
        assertEquals("用户已存在", again.failed());
        // The first password still holds.
        login(name, PASSWORD);
    }

    @Test
    public void callWithoutTokenPostsTokenErrorOnly() throws Exception {
        assertEquals("", client.getToken());
        Reply<MaterialListResponse> r = new Reply<MaterialListResponse>();
        client.getMaterialList(0, 1, 10, r);

        // This is checked before any idling, so the token error is posted during the call itself.
        assertEquals(1, events.posted.size());
        assertTrue(events.posted.get(0) instanceof EventTokenError);
        Host.idleFor(200);
        // After idling, the callback still has not run; a call without a token ends with the event
        // alone.
        assertEquals(0, r.calls);
    }

    @Test
    public void materialListPagesSubFolderAndPageUrls() throws Exception {
        // Restores the server's material tree, so the folder and file counts below are known.
        TestServer.restoreMaterials();
        login(newUser(), PASSWORD);

        Reply<MaterialListResponse> root = new Reply<MaterialListResponse>();
        client.getMaterialList(0, 1, 10, root);
        MaterialListResponse top = root.ok();
        // The root holds two folders, Maths before Reading, no files, and fits on one page.
        assertEquals(2, top.getFolder_rows().size());
        MaterialFolder maths = top.getFolder_rows().get(0);
        assertEquals("Maths", maths.getName());
        assertEquals("Reading", top.getFolder_rows().get(1).getName());
        assertTrue(top.getFile_rows().isEmpty());
        assertTrue(top.isLastPage());

        Reply<MaterialListResponse> p1 = new Reply<MaterialListResponse>();
        // With a page size of 1, the two files in Maths take two pages: Fractions on page 1, and
        // Shapes on page 2, which is the last.
        client.getMaterialList((int) maths.getId(), 1, 1, p1);
        MaterialListResponse first = p1.ok();
        assertEquals(1, first.getPage());
        assertFalse(first.isLastPage());
        assertTrue(first.getFolder_rows().isEmpty());
        MaterialFile fractions = first.getFile_rows().get(0);
        assertEquals("Fractions", fractions.getName());
        // The file count matches the two page URLs fetched below.
        assertEquals(2, fractions.getFileCount());

        Reply<MaterialListResponse> p2 = new Reply<MaterialListResponse>();
        client.getMaterialList((int) maths.getId(), 2, 1, p2);
        MaterialListResponse second = p2.ok();
        assertEquals(2, second.getPage());
        assertTrue(second.isLastPage());
        assertEquals(1, second.getFile_rows().size());
        assertEquals("Shapes", second.getFile_rows().get(0).getName());

        Reply<MaterialFileListResponse> pages = new Reply<MaterialFileListResponse>();
        client.getMaterialFileList(fractions.getId(), pages);
        List<String> urls = pages.ok().getList();
        assertEquals(2, urls.size());
        assertTrue(urls.get(0).endsWith("/1.png"));
        assertTrue(urls.get(1).endsWith("/2.png"));
        File page = new File(TestServer.dataDir(), "materials/Maths/Fractions/2.png");
        // The served page 2 must equal the file in the server's data folder byte for byte.
        assertArrayEquals(Files.readAllBytes(page.toPath()), fetch(urls.get(1)));
    }

    @Test
    public void uploadedCourseIsServedAtCourseUrl() throws Exception {
        login(newUser(), PASSWORD);
        // A one-entry archive is enough for the server to accept and serve the upload.
        File zip = tmp.newFile("course.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("course/video.ini"));
        out.write("duration=5000".getBytes("UTF-8"));
        out.close();

        Reply<UploadCourseResponse> r = new Reply<UploadCourseResponse>();
        // 5000 is the same value as the duration written into video.ini.
        client.uploadCourse(5000, zip, r);
        String url = r.ok().getCourseUrl();

        // The course URL lies under the server's base URL and serves exactly the uploaded bytes.
        assertTrue(url, url.startsWith(TestServer.url() + "/"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), fetch(url));
    }

    @Test
    public void upgradeAnswersTheReleaseAndItsApk() throws Exception {
        // No login happens first, so the upgrade call works without a token.
        Reply<UpgradeResponse> r = new Reply<UpgradeResponse>();
        client.upgrade(r);
        UpgradeResponse res = r.ok();

        assertEquals("2.1", res.getAndroid());
        assertFalse(res.getAndroid_note().isEmpty());
        File apk = new File(TestServer.dataDir(), "iemaker-2.1.apk");
        // The APK link serves the same bytes as the release file in the server's data folder.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), fetch(res.getAndroid_apk()));
    }
}
