/*
 * Robolectric tests of the installer offer. A served config with versionCode 2 and an apkUrl makes
 * checkUpdate show a DownloadDialog, and each test then drives its buttons. Accepting must
 * download the exact bytes and start the install intent without reaching the next page. Declining
 * or a failed download must move on to the next page. A force flag must hide the decline button.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ApkUpdateTest extends UpdateServerTestBase {
    /**
     * 20000 bytes from a fixed seed, so the download takes several 8192-byte reads and the byte
     * comparison repeats identically.
     */
    static final byte[] APK = new byte[20000];

    static {
        new Random(1).nextBytes(APK);
    }

    /**
     * force is inserted inside the JSON object, so it must be empty or begin with a comma, as in
     * ,"force":1.
     */
    DownloadDialog offer(String force) throws Exception {
        serveConfig("{\"versionCode\":2,\"apkUrl\":\"" + url("/new.apk") + "\"" + force + "}");
        checkUpdate();
        // The dialog appears only after the config fetch on another thread, so the latest dialog
        // is polled.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        return (DownloadDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesDownloadsTheApkAndStartsTheInstaller() throws Exception {
        serve("/new.apk", 200, APK);
        DownloadDialog dialog = offer("");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.btnNo.getVisibility());
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The path from the intent is read back to prove the saved installer equals the served
        // bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
        // The final label and a full bar show that the handler processed the download's messages
        // to the end.
        waitFor(() -> "安装中...".equals(((TextView) dialog.findViewById(R.id.progress_text)).getText().toString()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(nextPages.isEmpty());
    }

    @Test
    public void noGoesOnToTheNextPage() throws Exception {
        DownloadDialog dialog = offer("");
        dialog.btnNo.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, nextPages.size());
    }

    @Test
    public void forceHidesNo() throws Exception {
        assertEquals(View.GONE, offer(",\"force\":1").btnNo.getVisibility());
    }

    /**
     * /new.apk is not served in this test, so it answers 404 and the download fails.
     */
    @Test
    public void failedDownloadClosesTheDialogAndGoesOn() throws Exception {
        DownloadDialog dialog = offer("");
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !nextPages.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("请在连接网络下更新游戏", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
