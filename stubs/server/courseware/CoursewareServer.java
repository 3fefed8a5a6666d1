// Stand-in for the courseware server, written for this project's tests and tries (see the class comment).
package courseware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the courseware server (http://www.courseware.example), written for this
 * project's tests and tries; it is not the real server. JDK only (com.sun.net.httpserver),
 * listens on the loopback address only.
 *
 * Run:   java stubs/server/courseware/CoursewareServer.java <port> <data folder>
 * Tests: CoursewareServer s = CoursewareServer.start(0, dataDir); ... s.getPort(); s.stop();
 * The app is pointed at it with -Diemaker.server.url=http://127.0.0.1:<port>.
 *
 * API: POST /api/v2/app (form-urlencoded or multipart/form-data), field "method" picks the action:
 * pad.register, pad.login, pad.logOut, pad.getMaterialList, pad.getMaterialFileIndex,
 * pad.uploadCourseware, pad.deletePadMaterial, pad.upgrade. Success: 200 with a JSON object.
 * Failure: 400 / 401 / 403 / 404 / 409 with {"msg":"..."}.
 * GET: /avatar.png, /material/<id>/ (an HTML page of the material), /material/<id>/<page file>,
 * /courses/<stored zip>, /apk/<apk file>. Absolute URLs are built from the request's Host header.
 *
 * Data folder:
 *   materials/            the material tree: a folder holding page images is one material
 *                         (pages in natural numeric order, cover = first page), any other folder
 *                         is a material folder
 *   avatar.png            the avatar every user gets
 *   release.properties    version, note, apk (a file name in the data folder); UTF-8
 *   state/                everything the server writes: users.properties (SHA-256 salted
 *                         password hashes), tokens.properties, ids.properties (material path ->
 *                         id, assigned in sorted path order on first sight, never reused),
 *                         courses/ (uploaded zips) and courses.properties (who uploaded what)
 */
public class CoursewareServer {
    private static final String API = "/api/v2/app";
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    private final File materialsDir;
    private final File stateDir;
    private final File coursesDir;
    private final Properties users;
    private final Properties tokens;
    private final Properties ids;
    private final Properties courses;
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/courseware/CoursewareServer.java <port> <data folder>");
            System.exit(2);
        }
        CoursewareServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Courseware stand-in on http://127.0.0.1:" + s.getPort() + "/ (data " + s.dataDir.getAbsolutePath() + ")");
    }

    public static CoursewareServer start(int port, File dataDir) throws IOException {
        return new CoursewareServer(port, dataDir);
    }

    /** Starts serving at once; port 0 picks a free port (see getPort()). */
    public CoursewareServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        materialsDir = new File(dataDir, "materials");
        stateDir = new File(dataDir, "state");
        coursesDir = new File(stateDir, "courses");
        if (!dataDir.isDirectory()) {
            throw new IOException("no data folder: " + dataDir);
        }
        users = load("users.properties");
        tokens = load("tokens.properties");
        ids = load("ids.properties");
        courses = load("courses.properties");
        synchronized (this) {
            scan(); // assigns the ids of the tree as it is at start
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    /** A failure answered as non-2xx {"msg":...}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + getPort());
            String path = ex.getRequestURI().getPath();
            if (path.equals(API)) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new Fail(405, "POST only");
                }
                Map<String, String> fields = new HashMap<>();
                Map<String, Upload> files = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), fields);
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    parseMultipart(body, type, fields, files);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), fields);
                }
                Map<String, Object> answer;
                synchronized (this) {
                    answer = api(fields, files, base);
                }
                send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path, base);
            } else {
                throw new Fail(405, "GET only");
            }
        } catch (Fail f) {
            send(ex, f.code, "application/json; charset=utf-8", json(obj("msg", f.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", json(obj("msg", "server error: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("gif") ? "image/gif" : ext.equals("bmp") ? "image/bmp" : ext.equals("webp") ? "image/webp"
                : ext.equals("zip") ? "application/zip" : ext.equals("apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Serves only files the server itself handed out; names are looked up, never joined blindly. */
    private void get(HttpExchange ex, String path, String base) throws IOException {
        String[] seg = path.split("/");
        File file = null;
        if (path.equals("/avatar.png")) {
            file = new File(dataDir, "avatar.png");
        } else if (seg.length == 3 && seg[1].equals("courses") && safeName(seg[2])) {
            file = new File(coursesDir, seg[2]);
        } else if (seg.length == 3 && seg[1].equals("apk")) {
            Properties release = release();
            if (release != null && seg[2].equals(release.getProperty("apk"))) {
                file = new File(dataDir, seg[2]);
            }
        } else if ((seg.length == 3 || seg.length == 4) && seg[1].equals("material")) {
            Node n;
            synchronized (this) {
                n = scan().get(parseLong(seg[2], "id"));
            }
            if (n != null && n.material && seg.length == 4) {
                for (File page : n.pages) {
                    if (page.getName().equals(seg[3])) {
                        file = page;
                    }
                }
            } else if (n != null && n.material) {
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                        .append(html(n.dir.getName())).append("</title></head><body><h1>").append(html(n.dir.getName())).append("</h1>\n");
                for (File page : n.pages) {
                    html.append("<p><img src=\"").append(url(page.getName())).append("\" alt=\"").append(html(page.getName())).append("\"></p>\n");
                }
                send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (file == null || !file.isFile()) {
            throw new Fail(404, "not found: " + path);
        }
        sendFile(ex, file);
    }

    // ---------------------------------------------------------------- API

    private Map<String, Object> api(Map<String, String> f, Map<String, Upload> files, String base) throws IOException {
        String method = need(f, "method");
        switch (method) {
            case "pad.register": {
                String username = need(f, "username").trim();
                String password = need(f, "password");
                if (username.isEmpty()) {
                    throw new Fail(400, "用户名不能为空");
                }
                if (users.getProperty(username) != null) {
                    throw new Fail(409, "用户已存在");
                }
                String salt = hex(bytes(16));
                users.setProperty(username, salt + ":" + sha256(salt + password));
                save(users, "users.properties");
                return obj("msg", "注册成功");
            }
            case "pad.login": {
                String username = need(f, "username").trim();
                String stored = users.getProperty(username);
                if (stored == null) {
                    throw new Fail(403, "用户名或密码错误");
                }
                String salt = stored.substring(0, stored.indexOf(':'));
                if (!MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                        (salt + ":" + sha256(salt + need(f, "password"))).getBytes(StandardCharsets.UTF_8))) {
                    throw new Fail(403, "用户名或密码错误");
                }
                String token = hex(bytes(24));
                tokens.setProperty(token, username);
                save(tokens, "tokens.properties");
                int at = username.indexOf('@');
                return obj("token", token, "email", username, "name", at > 0 ? username.substring(0, at) : username,
                        "img", base + "/avatar.png");
            }
            case "pad.logOut": {
                tokens.remove(user(f));
                save(tokens, "tokens.properties");
                return obj("msg", "已退出");
            }
            case "pad.getMaterialList": {
                user(f);
                long folderId = parseLong(f.get("f_id") != null ? f.get("f_id") : "0", "f_id");
                long page = parseLong(f.get("page") != null ? f.get("page") : "1", "page");
                long pageSize = parseLong(f.get("pageSize") != null ? f.get("pageSize") : "10", "pageSize");
                if (page < 1 || pageSize < 1) {
                    throw new Fail(400, "page and pageSize must be at least 1");
                }
                Map<Long, Node> nodes = scan();
                Node folder = nodes.get(folderId);
                if (folderId != 0 && (folder == null || folder.material)) {
                    throw new Fail(404, "没有这个文件夹: " + folderId);
                }
                List<Node> children = new ArrayList<>();
                for (Node n : nodes.values()) {
                    if (n.parent == folderId) {
                        children.add(n);
                    }
                }
                Collections.sort(children, new Comparator<Node>() {
                    public int compare(Node a, Node b) {
                        return a.material != b.material ? (a.material ? 1 : -1) : natural(a.dir.getName(), b.dir.getName());
                    }
                });
                List<Object> folderRows = new ArrayList<>();
                List<Object> fileRows = new ArrayList<>();
                long from = (page - 1) * pageSize;
                long to = Math.min(from + pageSize, children.size());
                for (long i = from; i < to; i++) {
                    Node n = children.get((int) i);
                    String time = time(n.dir);
                    if (!n.material) {
                        folderRows.add(obj("id", n.id, "name", n.dir.getName(), "create_time", time));
                    } else {
                        long size = 0;
                        for (File p : n.pages) {
                            size += p.length();
                        }
                        String url = base + "/material/" + n.id + "/";
                        fileRows.add(obj("id", n.id, "name", n.dir.getName(), "fileURL", url,
                                "frontCoverUrl", url + url(n.pages.get(0).getName()),
                                "fileSize", size, "fileCount", n.pages.size(), "createdAt", time));
                    }
                }
                return obj("folder_rows", folderRows, "file_rows", fileRows, "page", page, "lastPage", to >= children.size());
            }
            case "pad.getMaterialFileIndex": {
                user(f);
                Node n = material(parseLong(need(f, "id"), "id"));
                List<Object> list = new ArrayList<>();
                for (File p : n.pages) {
                    list.add(base + "/material/" + n.id + "/" + url(p.getName()));
                }
                return obj("list", list);
            }
            case "pad.deletePadMaterial": {
                user(f);
                long id = parseLong(need(f, "id"), "id");
                Node n = scan().get(id);
                if (n == null) {
                    throw new Fail(404, "没有这个资料: " + id);
                }
                delete(n.dir);
                return obj("msg", "删除成功");
            }
            case "pad.uploadCourseware": {
                String username = tokens.getProperty(user(f));
                long timeLong = parseLong(need(f, "time_long"), "time_long");
                Upload file = files.get("file");
                if (file == null) {
                    throw new Fail(400, "missing field: file");
                }
                if (file.data.length < 4 || file.data[0] != 'P' || file.data[1] != 'K') {
                    throw new Fail(400, "file is not a zip");
                }
                String clean = file.name.substring(Math.max(file.name.lastIndexOf('/'), file.name.lastIndexOf('\\')) + 1)
                        .replaceAll("[^A-Za-z0-9._-]", "");
                String stored = hex(bytes(6)) + "-" + (clean.isEmpty() || clean.startsWith(".") ? "course.zip" : clean);
                coursesDir.mkdirs();
                Files.write(new File(coursesDir, stored).toPath(), file.data);
                courses.setProperty(stored, username + "\t" + timeLong + "\t" + file.name + "\t" + System.currentTimeMillis());
                save(courses, "courses.properties");
                return obj("courseUrl", base + "/courses/" + stored);
            }
            case "pad.upgrade": {
                Properties release = release();
                if (release == null || release.getProperty("version") == null || release.getProperty("apk") == null) {
                    throw new Fail(404, "没有可用的版本");
                }
                return obj("android", release.getProperty("version"), "android_note", release.getProperty("note", ""),
                        "android_apk", base + "/apk/" + url(release.getProperty("apk")));
            }
            default:
                throw new Fail(400, "unknown method: " + method);
        }
    }

    private static String need(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null) {
            throw new Fail(400, "missing field: " + name);
        }
        return v;
    }

    /** Checks the token field and returns it. */
    private String user(Map<String, String> f) {
        String token = f.get("token");
        if (token == null || token.isEmpty()) {
            throw new Fail(401, "请先登录");
        }
        if (tokens.getProperty(token) == null) {
            throw new Fail(401, "登录已失效, 请重新登录");
        }
        return token;
    }

    private static long parseLong(String s, String name) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + name);
        }
    }

    private Properties release() throws IOException {
        File file = new File(dataDir, "release.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    // ---------------------------------------------------------------- material tree

    private static class Node {
        long id;
        long parent;
        File dir;
        List<File> pages;
        boolean material;
    }

    private Node material(long id) throws IOException {
        Node n = scan().get(id);
        if (n == null || !n.material) {
            throw new Fail(404, "没有这个资料: " + id);
        }
        return n;
    }

    /** Reads the tree; new paths get the next ids in sorted path order, and the map is saved. */
    private Map<Long, Node> scan() throws IOException {
        List<String> paths = new ArrayList<>();
        collect(materialsDir, "", paths);
        Collections.sort(paths);
        long next = 1;
        for (Object v : ids.values()) {
            next = Math.max(next, Long.parseLong((String) v) + 1);
        }
        boolean changed = false;
        Map<String, Node> byPath = new HashMap<>();
        Map<Long, Node> nodes = new LinkedHashMap<>();
        for (String p : paths) {
            if (ids.getProperty(p) == null) {
                ids.setProperty(p, String.valueOf(next++));
                changed = true;
            }
            Node n = new Node();
            n.id = Long.parseLong(ids.getProperty(p));
            n.dir = new File(materialsDir, p);
            int slash = p.lastIndexOf('/');
            n.parent = slash < 0 ? 0 : byPath.get(p.substring(0, slash)).id;
            n.pages = pages(n.dir);
            n.material = !n.pages.isEmpty();
            byPath.put(p, n);
            nodes.put(n.id, n);
        }
        if (changed) {
            save(ids, "ids.properties");
        }
        return nodes;
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory() && !c.getName().startsWith(".")) {
                paths.add(prefix + c.getName());
                if (pages(c).isEmpty()) {
                    collect(c, prefix + c.getName() + "/", paths);
                }
            }
        }
    }

    private static List<File> pages(File dir) {
        List<File> pages = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File c : children != null ? children : new File[0]) {
            String name = c.getName().toLowerCase(Locale.ROOT);
            if (c.isFile() && !name.startsWith(".") && IMAGE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1))) {
                pages.add(c);
            }
        }
        Collections.sort(pages, new Comparator<File>() {
            public int compare(File a, File b) {
                return natural(a.getName(), b.getName());
            }
        });
        return pages;
    }

    /** Natural order: digit runs compare as numbers, so 2.png comes before 10.png. */
    static int natural(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i);
            char y = b.charAt(j);
            if (x >= '0' && x <= '9' && y >= '0' && y <= '9') {
                int si = i;
                int sj = j;
                while (i < a.length() && a.charAt(i) >= '0' && a.charAt(i) <= '9') {
                    i++;
                }
                while (j < b.length() && b.charAt(j) >= '0' && b.charAt(j) <= '9') {
                    j++;
                }
                String m = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String n = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                int c = m.length() != n.length() ? m.length() - n.length() : m.compareTo(n);
                if (c != 0) {
                    return c;
                }
            } else {
                if (x != y) {
                    return x - y;
                }
                i++;
                j++;
            }
        }
        return a.length() - i != b.length() - j ? (a.length() - i) - (b.length() - j) : a.compareTo(b);
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        for (File c : children != null ? children : new File[0]) {
            delete(c);
        }
        Files.delete(f.toPath());
    }

    private static String time(File f) throws IOException {
        BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(a.creationTime().toMillis()));
    }

    // ---------------------------------------------------------------- state files

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File file = new File(stateDir, name);
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private void save(Properties p, String name) throws IOException {
        stateDir.mkdirs();
        File tmp = new File(stateDir, name + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            p.store(w, "written by CoursewareServer");
        }
        Files.move(tmp.toPath(), new File(stateDir, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- request parsing

    private static class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static void parseForm(String s, Map<String, String> fields) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data; parts with a filename go to files, others to fields (JSON strings unquoted). */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, Upload> files) {
        String boundary = param(type, "boundary");
        if (boundary == null) {
            throw new Fail(400, "multipart without boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) {
                throw new Fail(400, "unterminated multipart body");
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                throw new Fail(400, "bad multipart part");
            }
            String name = null;
            String filename = null;
            String partType = "";
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = lower.substring(13).trim();
                }
            }
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name != null && filename != null) {
                files.put(name, new Upload(filename, data));
            } else if (name != null) {
                String v = new String(data, StandardCharsets.UTF_8);
                if (partType.startsWith("application/json") && v.trim().startsWith("\"") && v.trim().endsWith("\"")) {
                    v = v.trim().substring(1, v.trim().length() - 1);
                }
                fields.put(name, v);
            }
            pos = next + 2;
        }
    }

    /** A parameter of a header value such as boundary=xyz or name="file"; the bare "name" never matches "filename". */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (hay[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON, HTML, URLs

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                quote(sb, e.getKey().toString());
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One URL path segment, percent-encoded. */
    private static String url(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static boolean safeName(String name) {
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
    }
}
