/*
 * Runs FileDownloader against a local HttpServer on a free loopback port. /file answers 200 with
 * BODY and any other path answers 404. The handler never reads request headers, so every request
 * gets the full body. download starts a transfer with BODY.length as the expected size, then
 * blocks until a listener queues an end event, returning its name. One test checks that a file
 * already partly on disk ends up as exactly BODY; the other checks that a 404 ends in onFailure.
 */
package com.company.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Downloads from a server that ignores Range, as many do, and answers 404 for a missing file. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] BODY = "the whole file, sent again from its first byte".getBytes();
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which stop()
     * shuts down.
     */
    private final HttpServer server = start();
    /**
     * Each download reads one end event, and the capacity of 4 leaves spare room. add throws if
     * the queue is full.
     */
    private final BlockingQueue<String> ends = new ArrayBlockingQueue<>(4);

    private static HttpServer start() {
        try {
            // Port 0 lets the system choose a free port, which download reads back through
            // getAddress. A backlog of 0 means the default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                boolean found = exchange.getRequestURI().getPath().equals("/file");
                byte[] body = found ? BODY : "not found".getBytes();
                // The exact body length is passed, so the response carries a Content-Length rather
                // than chunked encoding.
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String download(String path, File file) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        FileDownloader.download("1", url, file, BODY.length, null, new FileDownloader.DownloadListener() {
            public void onSuccess(Object tag) { ends.add("success"); }
            public void onProgress(Object tag, int cur, int max) { }
            public void onFailure(Object tag) { ends.add("failure"); }
            public void onCancel(Object tag) { ends.add("cancel"); }
        });
        // Returns null if no end event arrives within ten seconds, and the caller's assertEquals
        // then fails.
        return ends.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void wholeAnswerToARangeReplacesThePartialFile() throws Exception {
        File file = File.createTempFile("part", ".pdf");
        // Nine bytes of BODY's start are already on disk. After the server sends all 46 bytes, the
        // file must equal BODY, not 9 + 46 = 55 bytes.
        Files.write(file.toPath(), "the whole".getBytes());
        assertEquals("success", download("/file", file));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notFoundEndsAsAFailure() throws Exception {
        assertEquals("failure", download("/gone", File.createTempFile("gone", ".pdf")));
    }
}
