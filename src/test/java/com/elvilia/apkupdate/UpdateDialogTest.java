/*
 * Tests of UpdateDialog. After an app upgrade, the dialog appears and the config is not fetched
 * until the dialog is answered. A notice url in the config produces a dialog showing the served
 * image.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateDialogTest extends UpdateServerTestBase {
    @Test
    public void upgradedAppShowsTheDialogBeforeChecking() throws Exception {
        // The config path carries the version code, so raising it to 2 moves the request from /1/
        // to /2/.
        String config = "/apk/com_elvilia_apkupdate/2/release_config.json";
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionCode = 2;
        // A last seen version of 1 against an installed 2 makes checkUpdate show the dialog before
        // anything else.
        application.getSharedPreferences("zipAssets", 0).edit().putInt("lastVersion", 1).commit();
        serve(config, 200, "{}".getBytes());
        checkUpdate();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Gives any early fetch time to arrive, so zero hits prove the check waits for the dialog.
        Thread.sleep(300);
        assertEquals(0, hits(config));
        // game1 already reports version 1 while the dialog is up and before any download.
        assertEquals(1, manager.getGameVersion(application, "game1"));
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> !nextPages.isEmpty());
        assertTrue(hits(config) > 0);
    }

    @Test
    public void noticeShowsTheServedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 PNG, so the decoded bitmap's size identifies it.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/notice.png", 200, png.toByteArray());
        serveConfig("{\"notice\":\"" + url("/notice.png") + "\"}");
        checkUpdate();
        waitFor(() -> !nextPages.isEmpty());
        // Called after the check, once the config with the notice url has been loaded.
        manager.showNotice(activity);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.notice_image)).getDrawable() instanceof BitmapDrawable);
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.notice_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }
}
