/*
 * Example launcher. onCreate starts the update check. When the next page is reported, it posts the
 * game update to the main looper, where updateGame asks for game1's resources and prints progress
 * and the final result.
 */
package com.elvilia.apkupdate.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elvilia.apkupdate.ApkUpdateListener;
import com.elvilia.apkupdate.ApkUpdateManager;
import com.elvilia.apkupdate.UpdateResListener;

/**
 * Example: plays a game launcher's first Activity. It checks for updates, and its next page then
 * brings game1's resources up to date.
 */
public class LauncherActivity extends Activity {
    static final String GAME = "game1";
    /**
     * Volatile so the polling test thread sees the value the end callback writes.
     */
    volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApkUpdateManager.getInstance(this).checkUpdate(getApplication(), this, false, new ApkUpdateListener() {
            @Override
            public void showNextActivity(String indexUrl) {
                System.out.println("next page: " + indexUrl);
                // the next page asks for its game once it is up
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateGame();
                    }
                });
            }
        });
    }

    private void updateGame() {
        // The same singleton that onCreate used for the check.
        final ApkUpdateManager manager = ApkUpdateManager.getInstance(this);
        manager.updateGame(this, GAME, new UpdateResListener() {
            @Override
            public void updateProgress(int progress) {
                System.out.println(GAME + " progress: " + progress + "%");
            }

            @Override
            public void updateEnd(int result) {
                // Prints the recorded version and whether the resources now exist next to the
                // result code, so the run shows the effect on disk too.
                System.out.println(GAME + " result: " + result + ", version " + manager.getGameVersion(LauncherActivity.this, GAME)
                        + ", in " + ApkUpdateManager.BASE_PATH + "/assets/" + GAME + "src: "
                        + ApkUpdateManager.checkGameResExists(LauncherActivity.this, GAME));
                // Set last, after printing, so the runner stops only once everything is reported.
                done = true;
            }
        });
    }
}
