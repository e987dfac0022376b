/*
 * Title-less dialog offering the new installer. Its two buttons only forward to the caller's
 * callback and do not dismiss the dialog. The caller drives the bar and label through setProgress
 * and setProgressText while the download runs.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 新版本 apk 下载对话框
 */
public class DownloadDialog extends Dialog {
    /**
     * Package-visible so that others can change or click it; the tests read it as GONE when the
     * config sets force.
     */
    Button btnNo;
    private ProgressBar progressBar;
    private TextView progressText;

    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    public DownloadDialog(Activity activity, final ClickCallback clickCallback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        btnNo = findViewById(R.id.btn_no);
        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onYes();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onNo();
            }
        });
    }

    /**
     * Updates bar and label together, so 40 shows 40%. A later setProgressText call may replace
     * the label.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}
