/*
 * Tests of the startup check itself. They cover which page comes next; how resList entries are
 * kept; behaviour when the config is current, fails with 500 or cannot be reached; and the version
 * records behind needUpdateGame.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

public class StartupCheckTest extends UpdateServerTestBase {
    /**
     * Next page reported in every case here.
     */
    static final String LOCAL_PAGE = "file:///android_asset/web/index.html";

    @Test
    public void upToDateHallGoesOnToLocalPageAndKeepsResList() throws Exception {
        // The recorded version equals the served one and the folder exists, so game0 must not be
        // downloaded; zero hits on /game0.zip prove that.
        manager.setGameVersion("game0", 3);
        new File(ApkUpdateManager.BASE_PATH, "assets/game0src").mkdirs();
        // The JSON contains blank lines, which the check must still parse.
        serveConfig("{\"versionCode\":1,\n\n\"resList\":[{\"name\":\"game0\",\"version\":3,\"url\":\"" + url("/game0.zip")
                + "\"},{\"name\":\"game5\",\"version\":2,\"url\":\"" + url("/game5.zip") + "\"}]}");
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        assertEquals(LOCAL_PAGE, nextPages.get(0));
        // resList entries stay in gameResInfoMap keyed by name, including game5, which was not
        // downloaded.
        assertEquals(2, manager.gameResInfoMap.get("game5").version);
        assertEquals(0, hits("/game0.zip"));
    }

    @Test
    public void serverErrorGoesOnAtOnceAndRefetchesEveryFiveSeconds() throws Exception {
        // With a 500 on the config, the next page follows the first failed fetch and the config is
        // fetched again later.
        serve(CONFIG, 500, new byte[0]);
        checkUpdate();
        waitFor(() -> nextPages.size() == 1 && hits(CONFIG) == 1);
        assertEquals(LOCAL_PAGE, nextPages.get(0));
        serveConfig("{\n\n\"resList\":[{\"name\":\"game5\",\"version\":2,\"url\":\"" + url("/game5.zip") + "\"}]}");
        waitFor(() -> {
            // Each round advances the main looper clock by five seconds to trigger the next fetch,
            // until one fetch has stored game5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return manager.gameResInfoMap.containsKey("game5");
        });
        // After the late success initEnd is set, yet the next page is still reported only once.
        assertTrue(ApkUpdateManager.initEnd);
        assertEquals(1, nextPages.size());
    }

    @Test
    public void unreachableServerGoesOnToLocalPage() throws Exception {
        // The stopped server makes the connection itself fail, not just return an error status.
        server.stop(0);
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        assertEquals(LOCAL_PAGE, nextPages.get(0));
    }

    @Test
    public void versionBookKeeping() throws Exception {
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        assertEquals(-1, manager.getGameVersion(application, "game5"));
        manager.setGameVersion("game5", 4);
        assertEquals(4, manager.getGameVersion(application, "game5"));
        // A recorded version alone is not enough; the assets/game5src folder must also exist.
        assertTrue("missing resources need an update", manager.needUpdateGame("game5"));
        new File(ApkUpdateManager.BASE_PATH, "assets/game5src").mkdirs();
        assertFalse(manager.needUpdateGame("game5"));
        // Recorded 4 against served 5, so an update is needed again even with the folder present.
        manager.gameResInfoMap.put("game5", new GameResInfo("game5", 5, "http://x/game5.zip"));
        assertTrue("a newer entry needs an update", manager.needUpdateGame("game5"));
        assertTrue("packaged resources count", ApkUpdateManager.checkGameResExists(activity, "game2"));
        File file = new File(application.getFilesDir(), "any/versionFile");
        file.getParentFile().mkdirs();
        // Writes the number as text, so 7 becomes the file content "7", and returns true.
        assertTrue(manager.writeVersionFileAndPath(file.getPath(), 7));
        assertEquals("7", new String(Files.readAllBytes(file.toPath())));
    }
}
