/*
 * Drives an app start-up update flow: it fetches a JSON version config for the installed APK,
 * offers an APK download when a newer build is listed, then checks and downloads per-game resource
 * zips before handing a start page URL to the caller. checkUpdate sets the activity, context and
 * listener, fixes the per-version storage directory, and then either checks at once or after an
 * upgrade notice. The config fetch runs on worker threads, while dialog and progress work is
 * posted to updateHandler. Shared state is the singleton's fields, the static BASE_PATH and
 * initEnd, and small text files holding integer versions under BASE_PATH.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkUpdateManager {
    /**
     * Root for version files and downloaded game resources; initBasePath points it at
     * filesDir/<versionCode>, and checkGameResExists reads it statically, so it is only meaningful
     * after an instance has been initialised.
     */
    public static String BASE_PATH = "";
    private static ApkUpdateManager manager;
    private static String TAG = "ApkUpdateManager";
    /**
     * A system property can replace the default template; the literal segments packagename,
     * version and buildType are substituted per request, so the template must contain those words
     * where the values belong.
     */
    private final String VERSION_CONFIG_URL = System.getProperty("apkupdate.configUrl", "https://updates.example/apk/packagename/version/buildType_config.json");
    private final String localIndexUrl = "file:///android_asset/web/index.html";
    /**
     * Public message code so other classes can post a toast text in msg.obj to updateHandler.
     */
    public static final int SHOWTOAST = 654132;
    private static final int SHOW_UPDATE_DIALOG = 6845434;
    PackageManager packageManager;
    /**
     * Start page handed to the listener by showNext; every assignment in this class sets it to
     * localIndexUrl.
     */
    private String tmpIndexUrl = localIndexUrl;
    private boolean checkVersionSuccess;
    private DownloadDialog downloadDialog;
    private Activity mActivity;
    private Context mContext;
    private String updateMessage = "";
    private String noticeImg = "";
    private String apkUrl;
    private UpdateDialog updateDialog;
    /**
     * Copied from the config's useLocal flag on each successful fetch, defaulting to true when the
     * key is absent.
     */
    private boolean useLocal = true;
    private Drawable iconDrawable = null;
    /**
     * Remote resource entries keyed by name; each successful fetch overwrites entries with the
     * same name but never clears the map, so entries from an earlier fetch persist.
     */
    public HashMap<String, GameResInfo> gameResInfoMap = new HashMap<>();
    /**
     * Package-visible result codes that updateHandler turns into updateEnd(1) and updateEnd(0) for
     * the pending resource listener.
     */
    static final int UNZIP_SUCCESS = 68434;
    static final int ZIP_NOT_EXISTS = 684234;
    /**
     * Raw resList array from the last successful config; its entries are copied into
     * gameResInfoMap.
     */
    private JSONArray resList;
    /**
     * 重新获取版本配置，失败时延迟重试
     */
    private Handler checkUpDateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message spawns a thread that refetches and reparses the config into the same
            // fields as reallyCheck, but it makes no APK or game decision and never calls
            // showNext; it only refreshes state for later needUpdateGame and updateGame calls.
            new Thread() {
                @Override
                public void run() {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                        iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
                        Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
                        currentVersionCode = packageInfo.versionCode;
                        // Example: package com.a.b at versionCode 12 in a release build turns path
                        // segments packagename/version/buildType_config.json into
                        // com_a_b/12/release_config.json.
                        String url = VERSION_CONFIG_URL.replace("version", packageInfo.versionCode + "").replace("packagename", packageInfo.packageName.replace(".", "_")).replace("buildType", isDebug ? "debug" : "release");
                        if (isDebug) {
                            Log.e("app configurl", url);
                        }
                        // Appending the current time in milliseconds makes every request URL
                        // distinct so caches cannot return an older config.
                        URL version_url = new URL(url + "?t=" + System.currentTimeMillis());
                        HttpURLConnection connection = (HttpURLConnection) version_url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        // A 304 response is treated as success too, and its body is read and
                        // parsed like a 200.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            initEnd = true;
                            checkVersionSuccess = true;
                            InputStream inputStream = connection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuffer sb = new StringBuffer();
                            String line = "";
                            while ((line = bufferedReader.readLine()) != null) {
                                sb.append(line);
                            }
                            inputStream.close();
                            bufferedReader.close();
                            connection.disconnect();
                            Log.e(TAG, sb.toString());
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            // Missing keys fall back to defaults: no APK update, zip version 0,
                            // force off, empty message.
                            useLocal = jsonObject.optBoolean("useLocal", true);
                            remoteVersionCode = jsonObject.optInt("versionCode", 0);
                            remoteApkUrl = jsonObject.optString("apkUrl", "");
                            remoteZipVersion = jsonObject.optInt("zipVersion", 0);
                            remoteZipUrl = jsonObject.optString("zipUrl", "");
                            forceUpdate = jsonObject.optInt("force", 0) == 1;
                            nativeApk = jsonObject.optInt("nativeApk", 0) == 1;
                            updateMessage = jsonObject.optString("updateMessage", "");
                            resList = jsonObject.optJSONArray("resList");
                            noticeImg = jsonObject.optString("notice");
                            if (resList != null) {
                                for (int i = 0; i < resList.length(); i++) {
                                    JSONObject resItem = resList.optJSONObject(i);
                                    if (resItem != null) {
                                        gameResInfoMap.put(resItem.optString("name"), new GameResInfo(resItem.optString("name"), resItem.optInt("version"), resItem.optString("url")));
                                        Log.e(TAG, resItem.optString("name"));
                                    }
                                }
                            }
                            // A successful refresh drops any queued retry messages so no further
                            // refetches fire.
                            checkUpDateHandler.removeCallbacksAndMessages(null);

                        } else {
                            // Any status other than 200, 304 or 404 schedules another attempt in 5
                            // seconds; a 404 or an exception ends the retries.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                                checkUpDateHandler.sendEmptyMessageDelayed(10, 5000);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e.getMessage());
                    }
                }

            }.start();
        }
    };
    /**
     * Receives the start page URL once the update checks have finished or failed.
     */
    private ApkUpdateListener apkUpdateListener;
    private boolean nativeApk = false;
    private String remoteApkUrl;
    private int remoteVersionCode;
    int remoteZipVersion = 0;
    String remoteZipUrl = "";
    private boolean forceUpdate = false;
    private boolean isDebug = false;
    /**
     * Becomes true after any successful config fetch and stays true; updateGame refuses to
     * download a zip until it is set.
     */
    public static boolean initEnd = false;
    /**
     * Handles progress and result messages from the download runnables plus the dialog and toast
     * requests; as a Handler built with no Looper argument it runs on the thread that created the
     * singleton.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Code 2 carries an int progress in obj, forwarded to both the APK download
                    // dialog and any pending resource listener.
                    int progress = (int) msg.obj;
                    if (downloadDialog != null) {
                        downloadDialog.setProgress(progress);
                    }   //apk更新进度回调
                    if (updateResListener != null) {
                        updateResListener.updateProgress(progress);
                    }  //资源更新进度回调
                    break;
                case 4:
                case 16:
                    // Codes 4 and 16 end a download as failed: a pending resource listener gets
                    // updateEnd(0); with none pending the flow continues straight to showNext.
                    Toast.makeText(mContext, "请在连接网络下更新游戏", Toast.LENGTH_LONG).show();
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }   //资源更新失败回调
                    if (updateResListener != null) {
                        updateResListener.updateEnd(0);
                        // The listener is cleared after its result so a later message cannot
                        // report to it twice.
                        updateResListener = null;
                    } else {
                        showNext();
                    }
                    break;
                case 8:
                    if (downloadDialog != null) {
                        downloadDialog.setProgressText("安装中...");
                    }   //apk安装回调
                    break;
                // Success is reported only when a resource listener is pending; the dialog is
                // dismissed only in that case as well.
                case UNZIP_SUCCESS:
                    if (updateResListener != null) {
                        updateResListener.updateEnd(1);
                        updateResListener = null;
                        // Dismissal lives inside the listener check, so a zip result with no
                        // listener leaves any download dialog up.
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                    }   //资源更新成功回调
                    break;
                case ZIP_NOT_EXISTS:
                    if (updateResListener != null) {
                        updateResListener.updateEnd(0);
                        updateResListener = null;
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                    }   //资源更新无资源回调
                    break;
                // Arrives from reallyCheck's worker thread so the dialog is built on this
                // handler's thread; obj holds the APK URL.
                case SHOW_UPDATE_DIALOG:
                    Log.e(TAG, "show update dialog");
                    apkUrl = (String) msg.obj;
                    showUpdateDialog();
                    break;
                // Shown against mActivity, so checkUpdate must have run before this code is
                // posted.
                case SHOWTOAST:
                    String str = (String) msg.obj;
                    Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    public int currentVersionCode = 0;
    private UpdateResListener updateResListener;
    /**
     * Callbacks for the APK download dialog: accepting starts the download with updateHandler as
     * its progress target, declining moves on to the start page.
     */
    DownloadDialog.ClickCallback clickCallback = new DownloadDialog.ClickCallback() {
        @Override
        public void onYes() {
            // Uses the apkUrl saved by the SHOW_UPDATE_DIALOG case; progress then comes back as
            // code 2 messages.
            new Thread(new DownLoadRunnable(mContext, apkUrl, updateHandler)).start();
            Toast.makeText(mActivity, "正在下载...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNo() {
            // When forceUpdate hid the No button this path cannot be reached.
            downloadDialog.dismiss();
            showNext();
        }
    };

    private ApkUpdateManager() {
    }

    /**
     * The first call creates the instance and runs initBasePath with that context; later calls
     * return the same instance and ignore their context.
     */
    public static ApkUpdateManager getInstance(Context context) {
        if (manager == null) {
            manager = new ApkUpdateManager();
            manager.initBasePath(context);
        }

        return manager;
    }

    /**
     * Decides, from the stored lastVersion, whether to reset game versions and whether to show an
     * upgrade dialog before the config check; mContext must already be set by checkUpdate.
     */
    private void showLastUpdateDialog(Activity activity) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("zipAssets", Context.MODE_PRIVATE);
        boolean showUpDate = sharedPreferences.getBoolean("showUpdate", false);
        int lastVersionCode = sharedPreferences.getInt("lastVersion", 0);
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
            Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
            currentVersionCode = packageInfo.versionCode;
            // On a first run (lastVersion 0) or after an upgrade, every root asset whose name
            // starts with game gets version 1, e.g. game0 writes 1 into game0VersionFile.
            if (lastVersionCode == 0 || lastVersionCode < currentVersionCode) {
                try {
                    String[] assetList = mActivity.getAssets().list("");
                    for (String pkgName : assetList) {
                        Log.e("writeVersionFile", pkgName);
                        if (pkgName.startsWith("game")) {
                            ApkUpdateManager.getInstance(mActivity).setGameVersion(pkgName, 1);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Example: lastVersion 6 with installed 6 checks at once; lastVersion 5 with installed
            // 6 shows the dialog first; lastVersion 0 also checks at once after the reset.
            if (lastVersionCode == 0 || lastVersionCode >= currentVersionCode) {
                reallyCheck();
                sharedPreferences.edit().putInt("lastVersion", currentVersionCode).apply();
            } else {
                // Both buttons lead to the same config check, so the dialog only delays it until
                // the user dismisses it.
                updateDialog = new UpdateDialog(activity, new UpdateDialog.ClickCallback() {
                    @Override
                    public void onYes() {
                        reallyCheck();
                    }

                    @Override
                    public void onNo() {
                        reallyCheck();
                    }
                });
                updateDialog.show();
                // Recording the current version here means the dialog appears once per upgrade.
                sharedPreferences.edit().putBoolean("showUpdate", false).putInt("lastVersion", currentVersionCode).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the config on a new thread and chooses the next step: an APK update dialog, the
     * game0 resource check, or the local start page when the fetch fails.
     */
    private void reallyCheck() {
        new Thread() {
            @Override
            public void run() {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                    iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
                    Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
                    currentVersionCode = packageInfo.versionCode;
                    String url = VERSION_CONFIG_URL.replace("version", packageInfo.versionCode + "").replace("packagename", packageInfo.packageName.replace(".", "_")).replace("buildType", isDebug ? "debug" : "release");
                    if (isDebug) {
                        Log.e(TAG, url);
                    }
                    URL version_url = new URL(url + "?t=" + System.currentTimeMillis());
                    HttpURLConnection connection = (HttpURLConnection) version_url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        initEnd = true;
                        checkVersionSuccess = true;
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer sb = new StringBuffer();
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }
                        inputStream.close();
                        bufferedReader.close();
                        connection.disconnect();
                        Log.e(TAG, sb.toString());
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        useLocal = jsonObject.optBoolean("useLocal", true);
                        remoteVersionCode = jsonObject.optInt("versionCode", 0);
                        remoteApkUrl = jsonObject.optString("apkUrl", "");
                        remoteZipVersion = jsonObject.optInt("zipVersion", 0);
                        remoteZipUrl = jsonObject.optString("zipUrl", "");
                        forceUpdate = jsonObject.optInt("force", 0) == 1;
                        nativeApk = jsonObject.optInt("nativeApk", 0) == 1;
                        updateMessage = jsonObject.optString("updateMessage", "");
                        resList = jsonObject.optJSONArray("resList");
                        noticeImg = jsonObject.optString("notice");
                        if (resList != null) {
                            for (int i = 0; i < resList.length(); i++) {
                                JSONObject resItem = resList.optJSONObject(i);
                                if (resItem != null) {
                                    gameResInfoMap.put(resItem.optString("name"), new GameResInfo(resItem.optString("name"), resItem.optInt("version"), resItem.optString("url")));
                                    Log.e(TAG, resItem.optString("name"));
                                }
                            }
                        }
                        // An update is offered only when the remote versionCode is higher and the
                        // URL starts with http and ends with apk; e.g. installed 12, remote 13
                        // with a .zip URL offers nothing.
                        if (remoteVersionCode > packageInfo.versionCode && !TextUtils.isEmpty(remoteApkUrl) && remoteApkUrl.startsWith("http") && remoteApkUrl.endsWith("apk")) {
                            Log.e(TAG, "提示更新apk");
                            Message message = Message.obtain();
                            message.what = SHOW_UPDATE_DIALOG;
                            message.obj = remoteApkUrl;
                            updateHandler.sendMessage(message);
                        } else {
                            Log.e(TAG, "不用更新apk");
                            // This runs on the worker thread, so the listener's showNextActivity
                            // may also be called off the handler's thread.
                            checkGameHallVersion();
                        }

                    } else {
                        // On a bad status the app proceeds with the local page at once, while a
                        // background refetch is queued for 5 seconds later.
                        checkVersionSuccess = false;
                        Log.e(TAG, "使用本地资源2");
                        tmpIndexUrl = localIndexUrl;
                        showNext();
                        // The retry only refreshes config fields through checkUpDateHandler; it
                        // does not reopen the update decision.
                        checkUpDateHandler.sendEmptyMessageDelayed(10, 5000);
                    }
                } catch (Exception e) {
                    checkVersionSuccess = false;
                    e.printStackTrace();
                    Log.e(TAG, "使用本地资源5");
                    Log.e(TAG, "使用本地资源5" + e.getLocalizedMessage());
                    Log.e(TAG, "使用本地资源5" + e.getMessage());
                    Log.e(TAG, "使用本地资源5" + e.getCause());
                    // After an exception the local page is used and no retry is scheduled.
                    tmpIndexUrl = localIndexUrl;
                    showNext();
                }
            }

        }.start();

    }

    /**
     * Ensures game0 resources are current before the start page opens; showNext follows whatever
     * updateEnd reports, success or failure.
     */
    private void checkGameHallVersion() {
        if (needUpdateGame("game0")) {
            updateGame(mActivity, "game0", new UpdateResListener() {
                @Override
                public void updateProgress(int pb) {

                }

                @Override
                public void updateEnd(int result) {
                    showNext();
                }
            });
        } else {
            showNext();
        }
    }

    // 更新游戏资源
    public void updateGame(final Activity activity, final String gameName, UpdateResListener updateResListener) {
        // The listener is stored in a field because download results come back through
        // updateHandler, which reports to it and clears it.
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        this.updateResListener = updateResListener;
        Log.e(TAG, "start udpateGame" + gameName);
        Log.e(TAG, "start udpateGame  initEnd" + initEnd);
        Log.e(TAG, "start udpateGame  gameResInfo != null" + (gameResInfo != null));
        // An empty map asks checkUpDateHandler to refetch the config; that is asynchronous, so
        // this call still sees the empty map.
        if (gameResInfoMap.isEmpty()) {
            checkUpDateHandler.sendEmptyMessage(1);
        }
        if (gameResInfo != null) {
            Log.e(TAG, "start udpateGame !TextUtils.isEmpty(gameResInfo.url)" + !TextUtils.isEmpty(gameResInfo.url));
            Log.e(TAG, "start udpateGame gameResInfo.url.startsWith(\"http\")" + gameResInfo.url.startsWith("http"));
            Log.e(TAG, "start udpateGame  gameResInfo.url.endsWith(\"zip\")" + gameResInfo.url.endsWith("zip"));
        }
        // A download starts whenever a valid http zip URL is known after a successful fetch; this
        // method itself does not compare versions, which needUpdateGame does.
        if (initEnd && gameResInfo != null && !TextUtils.isEmpty(gameResInfo.url) && gameResInfo.url.startsWith("http") && gameResInfo.url.endsWith("zip")) {
            Log.e(TAG, "开始更新");
            new Thread(new DownLoadGameZIPRunnable(mContext, gameResInfo.url, gameName, gameResInfo.version, updateHandler)).start();
        } else {
            Log.e(TAG, "不用更新");
            // Without a download the answer is synchronous: the listener hears 1 if resources
            // exist locally or in the APK, else 0.
            boolean resExists = checkGameResExists(activity, gameName);
            if (updateResListener != null) {
                if (resExists) {
                    Log.e(TAG, "资源存在");
                    updateResListener.updateEnd(1);
                } else {
                    Log.e(TAG, "资源不存在");
                    updateResListener.updateEnd(0);
                }

                // Clears the field so a later updateHandler message does not call this listener.
                this.updateResListener = null;
            }
        }
    }

    /**
     * Resources count as present if BASE_PATH/assets/<gameName>src exists, or, failing that, if
     * the APK's assets folder holds <gameName>internal; e.g. game0 checks game0src and then
     * game0internal.
     */
    public static boolean checkGameResExists(Context context, String gameName) {
        boolean resExists = false;
        try {
            File file = new File(ApkUpdateManager.BASE_PATH + File.separator + "assets" + File.separator + gameName + "src");
            if (!file.exists()) {
                // Only the APK asset folder named assets is listed, so a bundled entry elsewhere
                // is not found.
                String[] assetList = context.getAssets().list("assets");
                if (assetList != null) {
                    for (String pkgName : assetList) {
                        if (pkgName.equals(gameName + "internal")) {
                            resExists = true;
                            Log.e(TAG, pkgName);
                        }
                    }
                }
                if (resExists) {
                    Log.e(TAG, "包里存在");
                }
            } else {
                Log.e(TAG, "本地存在");
                resExists = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, " 异常资源不存在 ");
            resExists = false;
        }
        return resExists;
    }

    /**
     * True when the remote version beats the local version file and has an http URL, or when
     * resources exist nowhere; e.g. local 1 and remote 3 gives true.
     */
    public boolean needUpdateGame(String gameName) {
        boolean needUpdate = false;
        int version = getGameVersion(mContext, gameName);
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        if (gameResInfoMap.isEmpty()) {
            checkUpDateHandler.sendEmptyMessage(1);
        }
        // A missing version file reads as -1, so any remote version of 0 or more with an http URL
        // triggers an update.
        if ((gameResInfo != null && version < gameResInfo.version && !TextUtils.isEmpty(gameResInfo.url) && gameResInfo.url.startsWith("http"))
                || (!checkGameResExists(mContext, gameName))) {
            needUpdate = true;
        }

        return needUpdate;
    }

    /**
     * Reads BASE_PATH/<gameName>VersionFile, e.g. game0VersionFile; the file is created holding -1
     * if it is absent.
     */
    public int getGameVersion(Context context, String gameName) {
        return readVersionFile(gameName + "VersionFile");
    }

    /**
     * Overwrites BASE_PATH/<gameName>VersionFile with the given number.
     */
    public void setGameVersion(String gameName, int version) {
        writeVersionFile(gameName + "VersionFile", version);
    }

    /**
     * init
     *
     * @param context
     */
    private void initBasePath(Context context) {
        // Runs both from getInstance and again from checkUpdate, recomputing BASE_PATH each time.
        packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
            Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
            currentVersionCode = packageInfo.versionCode;
            BASE_PATH = "" + context.getFilesDir().getAbsoluteFile();
            // BASE_PATH briefly points at filesDir so currentApkVersion is written outside any
            // version folder before BASE_PATH moves into filesDir/<versionCode>.
            writeVersionFile("currentApkVersion", currentVersionCode);
            // 按版本号区分的应用私有目录
            BASE_PATH = context.getFilesDir().getAbsoluteFile() + File.separator + currentVersionCode;
            // Example: versionCode 12 gives filesDir/12; after an upgrade, version files and
            // resources in the old folder are no longer read.
            File baseDir = new File(BASE_PATH);

            if (!baseDir.exists() || !baseDir.isDirectory()) {
                Log.e(TAG, BASE_PATH + "不存在");
                // mkdir creates only the final folder, which suffices because filesDir is the
                // parent; failure is only logged.
                if (baseDir.mkdir()) {
                    Log.e(TAG, BASE_PATH + "创建成功");
                } else {
                    Log.e(TAG, BASE_PATH + "创建失败");
                }
            } else {
                Log.e(TAG, BASE_PATH + "存在");
            }

            Log.e(TAG, BASE_PATH);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * check update
     *
     * @param application
     * @param activity
     * @param debug
     * @param apkUpdateListener
     */
    public void checkUpdate(Application application, Activity activity, boolean debug, ApkUpdateListener apkUpdateListener) {
        // Fields are set before initBasePath and the check because the dialog code and the worker
        // thread read mContext, mActivity and isDebug.
        this.isDebug = debug;
        this.mActivity = activity;
        this.mContext = application;
        initBasePath(application);
        this.apkUpdateListener = apkUpdateListener;
        // The application context is stored as mContext, while dialogs and toasts use the
        // activity.
        showLastUpdateDialog(activity);

    }

    /**
     * next
     */
    private void showNext() {
        // Without a listener the flow just stops after logging.
        if (apkUpdateListener != null) {
            Log.e(TAG, "进入游戏：");
            apkUpdateListener.showNextActivity(tmpIndexUrl);
        } else {
            Log.e(TAG, "回调为空");
        }
    }

    /**
     * 返回本地已更新的 index.html 地址，不存在时返回传入的地址
     *
     * @param initIndexpath
     * @return
     */
    private String checkLocalIndex(String initIndexpath) {
        int i = readVersionFile();
        if (i > -1) {
            String upgrade = BASE_PATH + File.separator + i;
            File dirFile = new File(upgrade);
            if (dirFile.exists() && dirFile.isDirectory()) {
                String tmpDir = upgrade + File.separator + "index.html";
                if ((new File(tmpDir)).exists()) {
                    initIndexpath = "file://" + tmpDir;
                }
            }
        }
        return initIndexpath;
    }

    /**
     * 读取版本文件
     *
     * @return
     */
    private int readVersionFile(String path) {
        // Returns -1 when the file is missing or empty; reading a missing file creates it holding
        // -1.
        int ret = -1;
        File file = new File(BASE_PATH + File.separator + path);
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                StringBuilder sb = new StringBuilder();
                inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String str = "";
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                reader.close();
                str = sb.toString();
                // Lines are concatenated without separators, so the whole body must be one decimal
                // integer; a non-numeric body throws NumberFormatException, which is not caught
                // here.
                if (TextUtils.isEmpty(str)) {
                    return ret;
                } else {
                    ret = Integer.parseInt(str);
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Creating the file with -1 lets later reads and writes find it already present.
            try {
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                String versionStr = "-1";
                outputStream.write(versionStr.getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Default version file used by checkLocalIndex.
     */
    private int readVersionFile() {
        return readVersionFile("versionFile");
    }

    /**
     * 写入版本文件
     *
     * @param version
     * @return
     */
    boolean writeVersionFile(int version) {
        // Writes the default version file read by checkLocalIndex.
        return writeVersionFile("versionFile", version);
    }

    /**
     * Replaces the file's content with the decimal text of version, relative to BASE_PATH; returns
     * false if the file cannot be created or written.
     */
    public boolean writeVersionFile(String path, int version) {
        String targetPath = BASE_PATH + File.separator + path;
        Log.e(TAG, "writeVersionFile：" + targetPath + ">>>>内容" + version);

        File file = new File(targetPath);
        if (!file.exists()) {
            try {
                boolean newFile = file.createNewFile();
                Log.e(TAG, "writeVersionFile：" + targetPath + ">>>>内容" + version + "结果：" + newFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileOutputStream outputStream = null;
        try {
            // Opening without append truncates, so an older longer number never leaves trailing
            // digits.
            outputStream = new FileOutputStream(file);
            outputStream.write(("" + version).getBytes());
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Runs on updateHandler's thread; an empty apkUrl skips the dialog and goes to the game0
     * resource check.
     */
    private void showUpdateDialog() {
        if (!TextUtils.isEmpty(apkUrl)) {
            downloadDialog = new DownloadDialog(mActivity, clickCallback);
            downloadDialog.show();
            // With force set the No button is hidden, leaving only the download choice.
            if (forceUpdate) {
                downloadDialog.btnNo.setVisibility(View.GONE);
            }
        } else {
            // This path shows neither dialog; it continues to the game0 check, which ends in
            // showNext.
            checkGameHallVersion();
        }
    }

    /**
     * Shows the notice image from the last config only when it is an http URL; before a successful
     * fetch noticeImg is empty and nothing appears.
     */
    public void showNotice(final Activity activity) {
        Log.e("notice",noticeImg+"");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both dialog callbacks are empty, so either button only closes the notice.
                if (!TextUtils.isEmpty(noticeImg) && noticeImg.startsWith("http")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog = new UpdateDialog(activity, new UpdateDialog.ClickCallback() {
                                @Override
                                public void onYes() {

                                }

                                @Override
                                public void onNo() {

                                }
                            },noticeImg);
                            updateDialog.show();

                        }
                    });

                }
            }
        });
    }

    /**
     * Same overwrite as writeVersionFile, but path is used as given rather than under BASE_PATH.
     */
    public boolean writeVersionFileAndPath(String path, int version) {
        Log.e(TAG, "writeVersionFile：" + path + ">>>>内容" + version);

        File file = new File(path);
        if (!file.exists()) {
            try {
                boolean newFile = file.createNewFile();
                Log.e(TAG, "writeVersionFile：" + path + ">>>>内容" + version + "结果：" + newFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(("" + version).getBytes());
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
