package com.jallato.iemaker2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import courseware.CoursewareServer;

/**
 * Runs the courseware server stand-in for the tests: one server for the whole JVM, on a free port, over
 * a copy of the seed data, with the app's setting (iemaker.server.url) pointed at it before
 * WebServiceClient is first loaded.
 */
public final class TestServer {
    private static final String URL_PROPERTY = "iemaker.server.url";
    private static final String DATA_PROPERTY = "iemaker.test.server.data";

    private TestServer() {
    }

    /** Starts the server once per JVM and returns its base URL. Call it before WebServiceClient loads. */
    public static synchronized String url() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            try {
                File data = Files.createTempDirectory("courseware").toFile();
                copy(new File("stubs/server/data").toPath(), data.toPath());
                CoursewareServer server = CoursewareServer.start(0, data);
                url = "http://127.0.0.1:" + server.getPort();
                System.setProperty(DATA_PROPERTY, data.getPath());
                System.setProperty(URL_PROPERTY, url);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    /** The server's data folder. */
    public static File dataDir() {
        url();
        return new File(System.getProperty(DATA_PROPERTY));
    }

    /** Puts the seed's material tree back, for tests that delete materials on the server. */
    public static void restoreMaterials() throws IOException {
        copy(new File("stubs/server/data/materials").toPath(), new File(dataDir(), "materials").toPath());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
