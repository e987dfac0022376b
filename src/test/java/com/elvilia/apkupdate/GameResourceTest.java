/*
 * Tests for updating one game's resources after startup. The config's resList names a game with
 * version 4 and an archive url, checkUpdate runs until the next page is reported, then updateGame
 * is called and the test waits for its end callback. Progress and results go into copy-on-write
 * lists that are filled by the callbacks and read by the polling test. The cases cover a normal
 * unpack, a missing archive, a body that is not a zip, games with no usable entry, and the game0
 * archive handled during the check itself.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GameResourceTest extends UpdateServerTestBase {
    final List<Integer> progress = new CopyOnWriteArrayList<>();
    final List<Integer> results = new CopyOnWriteArrayList<>();

    void update(String game, String zipPath) throws Exception {
        serveConfig("{\"resList\":[{\"name\":\"" + game + "\",\"version\":4,\"url\":\"" + url(zipPath) + "\"}]}");
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        updateGame(game);
    }

    void updateGame(String game) throws Exception {
        // The count is taken before the call so the wait ends on this call's result, not on an
        // earlier one.
        int before = results.size();
        manager.updateGame(activity, game, new UpdateResListener() {
            @Override
            public void updateProgress(int pb) {
                progress.add(pb);
            }

            @Override
            public void updateEnd(int result) {
                results.add(result);
            }
        });
        waitFor(() -> results.size() > before);
    }

    String unpacked(String game, String file) throws Exception {
        return new String(Files.readAllBytes(new File(ApkUpdateManager.BASE_PATH, "assets/" + game + "src/" + file).toPath()));
    }

    @Test
    public void servedZipIsUnpackedAndRecorded() throws Exception {
        serve("/game5.zip", 200, zip("js/main.js", "game five"));
        update("game5", "/game5.zip");
        assertEquals(List.of(1), results);
        assertEquals("game five", unpacked("game5", "js/main.js"));
        // The last progress reaches 100 because the test server sends the body length.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(4, manager.getGameVersion(activity, "game5"));
        // Version 4 is recorded and the folder exists, so no further update is needed.
        assertFalse(manager.needUpdateGame("game5"));
    }

    @Test
    public void missingZipEndsWithZeroAndRecordsNothing() throws Exception {
        update("game5", "/game5.zip");
        assertEquals(List.of(0), results);
        // -1 is what getGameVersion gives for a game with no recorded version.
        assertEquals(-1, manager.getGameVersion(activity, "game5"));
    }

    @Test
    public void brokenZipToastsAndEndsWithZero() throws Exception {
        serve("/game5.zip", 200, "not a zip".getBytes());
        update("game5", "/game5.zip");
        assertEquals(List.of(0), results);
        // Same toast text as a failed installer download.
        assertEquals("请在连接网络下更新游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, manager.getGameVersion(activity, "game5"));
    }

    @Test
    public void noUsableEntryEndsByWhatIsThere() throws Exception {
        // /game2.txt is never served and game6 has no resList entry. game2 still ends with 1 and
        // game6 with 0, so the result follows whether resources are already present, as
        // versionBookKeeping shows for the packaged game2.
        update("game2", "/game2.txt");
        updateGame("game6");
        assertEquals(List.of(1, 0), results);
    }

    @Test
    public void newerHallIsUnpackedBeforeTheNextPage() throws Exception {
        // game0 is unpacked and version 2 recorded during checkUpdate, before the next page is
        // reported, without any updateGame call.
        serve("/game0.zip", 200, zip("index.html", "hall"));
        serveConfig("{\"resList\":[{\"name\":\"game0\",\"version\":2,\"url\":\"" + url("/game0.zip") + "\"}]}");
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        assertEquals("hall", unpacked("game0", "index.html"));
        assertEquals(2, manager.getGameVersion(activity, "game0"));
    }
}
