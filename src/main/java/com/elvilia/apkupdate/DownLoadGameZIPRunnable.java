/*
 * Background task that fetches one game's resource archive through the shared download helper,
 * expands it into a per-game folder under the manager's base path, records the new version with
 * the manager, and reports the outcome to the handler. The helper posts progress messages during
 * the transfer. After that, the task sends one of three empty messages: not-found on a 404,
 * success once everything is written, or 16 on any other failure. Deletion of the temporary
 * archive is attempted in every case.
 */
package com.elvilia.apkupdate;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 下载游戏资源 zip，解压到 BASE_PATH/assets/游戏名src 并记录版本
 */
public class DownLoadGameZIPRunnable implements Runnable {
    private static String TAG = "DownLoadGameZIPRunnable";
    private Context context;
    private String zipUrl;
    private String gameName;
    /**
     * Recorded with the manager only after a complete unzip, so a failed run keeps the previously
     * recorded version.
     */
    private int version;
    private Handler handler;

    public DownLoadGameZIPRunnable(Context context, String zipUrl, String gameName, int version, Handler handler) {
        this.context = context;
        this.zipUrl = zipUrl;
        this.gameName = gameName;
        this.version = version;
        this.handler = handler;
    }

    @Override
    public void run() {
        File zipFile = new File(ApkUpdateManager.BASE_PATH + File.separator + gameName + ".zip");
        try {
            int code = DownLoadRunnable.download(zipUrl, zipFile, handler);
            // A 404 leaves the task before unzipping and is reported with its own message,
            // separate from the generic failure below.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                handler.sendEmptyMessage(ApkUpdateManager.ZIP_NOT_EXISTS);
                return;
            }
            // Any other non-200 status becomes an exception, so it shares the catch path and
            // message 16 with unzip and I/O errors.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(zipUrl + " 返回 " + code);
            }
            // The target is BASE_PATH/assets/<gameName>src; for game5 that is
            // BASE_PATH/assets/game5src, the folder the tests read unpacked files from.
            unzip(zipFile, new File(ApkUpdateManager.BASE_PATH + File.separator + "assets" + File.separator + gameName + "src"));
            // Comes after unzip so the version is written only when every entry has been
            // extracted.
            ApkUpdateManager.getInstance(context).setGameVersion(gameName, version);
            handler.sendEmptyMessage(ApkUpdateManager.UNZIP_SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, "更新失败 " + e.getMessage());
            handler.sendEmptyMessage(16);
        } finally {
            // Runs after success, 404 and failure alike, so the downloaded archive is not kept.
            zipFile.delete();
        }
    }

    /**
     * Writes each entry under targetDir with its relative path. Directory entries are created as
     * folders. For each file entry, the parent folders are created first, because an archive may
     * hold only file entries (the test archives contain just js/main.js).
     */
    private static void unzip(File zipFile, File targetDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // One 8192-byte buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                InputStream inputStream = zip.getInputStream(entry);
                OutputStream outputStream = new FileOutputStream(file);
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
            }
        } finally {
            // Closes the archive even when an entry fails to extract.
            zip.close();
        }
    }
}
