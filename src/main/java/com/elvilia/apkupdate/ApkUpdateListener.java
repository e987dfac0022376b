/*
 * Single-method callback for the page that follows the update check; the tests collect each
 * indexUrl it receives, such as the local asset page.
 */
package com.elvilia.apkupdate;

/**
 * 检查更新结束后进入下一页
 */
public interface ApkUpdateListener {
    void showNextActivity(String indexUrl);
}
