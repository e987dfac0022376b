/*
 * Background task that downloads the new installer into the app's external files folder using the
 * static download helper, then asks the system to install it. The game-archive task shares
 * download. It streams an HTTP 200 body to a file and posts whole-percent progress messages to the
 * handler. On success, the handler gets message 8 before the install intent starts. Any exception,
 * including a non-200 status turned into one, ends in message 4 instead.
 */
package com.elvilia.apkupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本 apk 并调起系统安装
 */
public class DownLoadRunnable implements Runnable {
    private static String TAG = "DownLoadRunnable";
    private Context context;
    private String apkUrl;
    private Handler handler;

    public DownLoadRunnable(Context context, String apkUrl, Handler handler) {
        this.context = context;
        this.apkUrl = apkUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // The fixed name means each run overwrites the previous update.apk.
            File apkFile = new File(context.getExternalFilesDir(null), "update.apk");
            int code = download(apkUrl, apkFile, handler);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(apkUrl + " 返回 " + code);
            }
            handler.sendEmptyMessage(8);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // Required because the context given here need not be an Activity, and starting an
            // activity from a non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "下载失败 " + e.getMessage());
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * 下载到文件，进度以 what = 2、obj 为百分比发给 handler
     *
     * @return 服务器的响应码，仅 200 时写入文件
     */
    static int download(String url, File file, Handler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        try {
            // The status is read before any body. On a non-200 code nothing is written and the
            // code is returned, so each caller decides how to treat 404 and other codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            // This is -1 when the server sends no length, and then every progress value below is
            // 0.
            long length = connection.getContentLengthLong();
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                done += read;
                // Example: a 20000-byte body read in full 8192-byte chunks gives 40, 81 and then
                // 100 percent.
                int progress = length > 0 ? (int) (done * 100 / length) : 0;
                // A message goes out only when the whole percent changes, and progress only rises
                // from -1, so at most 101 progress messages are sent whatever the file size.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    // Progress is sent as message 2, with the percent boxed as the message object.
                    handler.obtainMessage(2, progress).sendToTarget();
                }
            }
            outputStream.close();
            inputStream.close();
            return code;
        } finally {
            // Disconnects on the early non-200 return and on exceptions as well.
            connection.disconnect();
        }
    }
}
