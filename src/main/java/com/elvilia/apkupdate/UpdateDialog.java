/*
 * Title-less yes/no dialog whose buttons dismiss it before calling the callback. The image
 * constructor reuses the plain one, hides the text and shows the image view. It then loads the
 * image on a new background thread and hands the decoded bitmap back to the view's thread with
 * post, because views may only be changed there. A failed load is only logged and leaves the image
 * view visible but empty.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用更新后的提示对话框，带图片地址时显示公告图片
 */
public class UpdateDialog extends Dialog {
    private static String TAG = "UpdateDialog";

    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    public UpdateDialog(Activity activity, final ClickCallback clickCallback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing comes first, so the dialog is already closed when the callback runs;
                // the tests see it closed right after the click.
                dismiss();
                clickCallback.onYes();
            }
        });
        findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                clickCallback.onNo();
            }
        });
    }

    public UpdateDialog(Activity activity, ClickCallback clickCallback, final String imageUrl) {
        this(activity, clickCallback);
        // Text and image are exclusive: the text is hidden and the image view shown before any
        // bytes arrive.
        findViewById(R.id.update_text).setVisibility(View.GONE);
        final ImageView imageView = findViewById(R.id.notice_image);
        imageView.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Done on a separate thread because Android refuses network access on the main
                    // thread.
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    InputStream inputStream = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                    // The bitmap is set through post because only the view's thread may change it.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "notice image: " + e.getMessage());
                }
            }
        }.start();
    }
}
