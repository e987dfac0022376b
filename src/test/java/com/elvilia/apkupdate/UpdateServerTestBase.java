/*
 * Shared fixture. Each test gets an HttpServer on a free loopback port, whose one handler answers
 * every path from the routes map, and a manager rebuilt from scratch. A system property points the
 * config url template at this server. For the test app it resolves to CONFIG, so tests register
 * bodies with serve, call checkUpdate and poll with waitFor.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local update server on 127.0.0.1 and a fresh ApkUpdateManager pointed at it for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateServerTestBase {
    static final String CONFIG = "/apk/com_elvilia_apkupdate/1/release_config.json";
    /**
     * Maps a path to {status, body}; unregistered paths answer 404 with no body.
     */
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * Requests per path, counted before the route lookup, so 404s count too.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Each page passed to the listener, in order.
     */
    final List<String> nextPages = new CopyOnWriteArrayList<>();
    HttpServer server;
    Application application;
    Activity activity;
    ApkUpdateManager manager;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            Object[] route = routes.getOrDefault(path, new Object[] {404, new byte[0]});
            byte[] body = (byte[]) route[1];
            // With HttpServer, -1 means no body while 0 would mean a chunked response, so empty
            // bodies must use -1.
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("apkupdate.configUrl", url("/apk/packagename/version/buildType_config.json"));
        // The static singleton is cleared by reflection so getInstance builds a new manager for
        // each test; the static initEnd is reset for the same reason.
        Field field = ApkUpdateManager.class.getDeclaredField("manager");
        field.setAccessible(true);
        field.set(null, null);
        ApkUpdateManager.initEnd = false;
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ApkUpdateManager.getInstance(activity);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, byte[] body) {
        routes.put(path, new Object[] {status, body});
    }

    void serveConfig(String json) {
        serve(CONFIG, 200, json.getBytes());
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    void checkUpdate() {
        // A non-forced check whose next page is appended to nextPages.
        manager.checkUpdate(application, activity, false, nextPages::add);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep followed by a main looper idle. Background threads
        // get time to run, and whatever they posted is then handled on the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails with a message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Builds a single-entry archive in memory, enough for the unpack tests.
     */
    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes());
        }
        return bytes.toByteArray();
    }
}
