/*
 * Decides from a server JSON reply whether a newer version of the running app exists, then
 * downloads its APK on a worker thread into the app files directory under ifap/ifa.apk. The
 * download verifies the file's MD5 and hands it to the system installer. handleServerInfo must
 * succeed before upgradeTread, because it stores the package URL and expected MD5 that the
 * download reads. The worker thread reports each outcome as a message to a Handler created in the
 * constructor. That handler retries network errors, cleans up after failures or interrupts, or
 * launches the install. mIsCheckFinish is set once the check ends by any of these paths.
 */
package tv.newtv.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
    /**
     * UpgradeManager模块handler得到消息的接口
     *
     */
    public interface OnDownloadResultListener {

        void onDownloadResult(Message msg);

    }

    private Context mContext;
    private String mRemVersionCode;
    private String mPackageUrl;
    private String mMD5Code;
    private boolean mIsDownloading;
    private String mPckgAddress;
    private File mDownloadFile;
    private Thread mDownloadThread;
    /**
     * Retries left after network errors; it starts at 10 and doClearWork restores it.
     */
    private int mRetryTime = DEFAULT_DOWNLOAD_RETRY_TIMES;
    private AlertDialog mAlertDialog;
    private boolean mIsCheckFinish;
    private boolean mEnbleUpgrade;

    private Handler mHandler;
    /**
     * Together with mLastProgress, limits progress messages to at most one per second, and only
     * when the whole percent has changed.
     */
    private long mLastSendUpdateProgressTime;
    private int mLastProgress;

    private static final int MSG_GET_INFO_FROM_SERVER_ERROR = -1;
    private static final int MSG_GET_UPGRADE_INFO = 1;
    /**
     * The percent travels in arg1 as an int.
     */
    public static final int MSG_UPDATE_DWNLD_PROGRESS = 2;
    private static final int MSG_NET_WORK_ERROR = 3;
    private static final int MSG_DOWNLOAD_SUCCESS = 4;
    private static final int MSG_DOWNLOAD_FAILED = 5;
    private static final int MSG_INTERRUPT_DOWNLOAD = 6;
    private static final int DEFAULT_DOWNLOAD_RETRY_TIMES = 10;
    private static final int ONE_SECOND = 1000;
    private static final String APK_FOLDER_NAME = "ifap";
    private static final String APK_NAME = "ifa.apk";

    /**
     * Stays -1 when the installed version cannot be read, so any server versionCode of 0 or more
     * counts as newer.
     */
    private int mLocalVersionCode = -1;


    // 服务器约定JSON格式字段名称
    private static final String ATTR_STATUS_CODE = "statusCode";
    private static final String ATTR_STATUS_MSG = "statusMsg";
    private static final String ATTR_VERSION_CODE = "versionCode";
    private static final String ATTR_VERSION_NAME = "versionName";
    private static final String ATTR_VERSION_DESCRIPTION = "versionDescription";
    private static final String ATTR_PACKAGE_SIZE = "packageSize";
    private static final String ATTR_PACKAGE_ADDR = "packageAddr";
    private static final String ATTR_PACKAGE_MD5 = "packageMD5";
    private static final String ATTR_UPGRADE_TYPE = "upgradeType";
    private static final String ATTR_APP_ID = "appId";

    private static final int HTTP_CONNECT_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;

    private static final String LOG_TAG = "upgradeManager";
    private static final int BUFFER_SIZE_256 = 256;
    protected static final int BUFFER_SIZE_1K = 1024;
    private static final int BUFFER_SIZE_2K = 2048;

    public UpgradeManager(Context context) {
        mContext = context;
        mIsCheckFinish = false;
        mEnbleUpgrade = true;

        // 初始化handler对象
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                UpgradeManager.this.handleMessage(msg);
            }
        };

        // 获取当前应用版本号
        try {
            mLocalVersionCode = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
            Log.i(LOG_TAG, "local version code : " + mLocalVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "获取当期应用版本号异常");
            mIsCheckFinish = true;
        }

        // 获取安装包所在路径
        mPckgAddress = getApkFilePath();

    }

    /**
     * Appends a separator and ifap to the canonical files directory, so a files dir of /x/files
     * gives /x/files/ifap. Returns null when there is no context or the canonical path cannot be
     * resolved.
     */
    private String getApkFilePath() {
        String result = null;
        if (mContext != null) {
            try {
                StringBuilder sb = new StringBuilder(BUFFER_SIZE_256);
                sb.append(mContext.getFilesDir().getCanonicalPath());
                sb.append(File.separator);
                sb.append(APK_FOLDER_NAME);
                sb.trimToSize();
                result = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NET_WORK_ERROR:
                // Post-decrement: with the default of 10, the checks see 10 down to 1, so ten
                // retries run. The eleventh error sees 0, drops the count to -1 and falls to
                // doClearWork, which resets it to 10.
                if (mRetryTime-- >= 1) {
                    Log.e(LOG_TAG, "剩余重试次数 : " + mRetryTime);

                    // 重试前删除未下载完的文件
                    if (mDownloadFile != null && mDownloadFile.exists()) {
                        // The next attempt recreates the file from scratch, so the partial file is
                        // removed first.
                        mDownloadFile.delete();
                    }
                    if (mDownloadThread != null) {
                        mDownloadThread = null;
                    }

                    // The thread that posted the error is finishing, so a new thread runs the
                    // retry with the same URL and folder.
                    mDownloadThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            downloadFile(mPackageUrl, mPckgAddress, APK_NAME);
                        }
                    });
                    mDownloadThread.start();
                } else {

                    doClearWork();
                }
                break;
            case MSG_DOWNLOAD_SUCCESS:
                mIsDownloading = false;
                // Hands the verified APK to the system installer.
                procDwnldPckgComplete();
                break;
            case MSG_DOWNLOAD_FAILED:
                doClearWork();
                break;
            case MSG_INTERRUPT_DOWNLOAD:
                doClearWork();
                break;
        }
    }

    public JSONObject getJSON(String data) throws JSONException {
        return new JSONObject(data);
    }

    public boolean isCheckFinish() {
        return mIsCheckFinish;
    }

    /**
     * Only sets the interrupt flag; the download loop notices it after its next read and ends with
     * MSG_INTERRUPT_DOWNLOAD. The partial file is deleted here at once.
     */
    public void stopDownload(){
        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
        }

        if (mDownloadFile != null) {
            mDownloadFile.delete();
            mDownloadFile = null;
        }
    }

    /**
     * Removes every pending message and callback on the handler, so queued retry, success or
     * failure messages are dropped.
     */
    public void unInit(){
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        mIsCheckFinish = true;
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            Log.e(LOG_TAG, "UI插件handler不再处理异步消息");
        }
    }

    /**
     * The thread reads mPackageUrl and mMD5Code, so handleServerInfo must have returned true
     * before this call.
     */
    public void upgradeTread(){
        if(mEnbleUpgrade) {
            mDownloadThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    downloadFile(mPackageUrl, mPckgAddress, APK_NAME);
                }
            });
            mDownloadThread.start();
        }
        else{
            Log.e(LOG_TAG, "没有可用的安装包更新");
        }
    }

    /**
     * Looks only at the active network; returns false when none is active or it is not connected.
     */
    public boolean isConnected(){

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()){
            return true;
        }
        else {
            Log.e(LOG_TAG, "当前设备未接入网络，取消系统更新检测");
            return false;
        }
    }

    /**
     * 处理服务器端返回的升级文件相关信息
     *
     * @param jsonObject
     *            服务器端返回的升级文件相关信息的对象
     * @return true : 处理成功 ； false : 处理失败
     * @throws Exception
     */
    private boolean procUpgradeInfo(JSONObject jsonObject) throws Exception {
        if (jsonObject == null) {
            mIsCheckFinish = true;
            return false;
        }

        // getString throws when a key is missing, and parseInt throws on a non-numeric code;
        // handleServerInfo catches both and reports false. For example, an installed versionCode
        // of 5 with a server value of "7" reads packageAddr and packageMD5 and returns true, while
        // "5" ends the check.
        mRemVersionCode = jsonObject.getString(ATTR_VERSION_CODE);
        int newVersionCode = Integer.parseInt(mRemVersionCode);
        //新版本的版本号大于旧版本的版本号
        if (newVersionCode > mLocalVersionCode) {
            mPackageUrl = jsonObject.getString(ATTR_PACKAGE_ADDR);
            Log.i(LOG_TAG, "packageUrl is " + mPackageUrl);
            if (mPackageUrl != null) {
                mMD5Code = jsonObject.getString(ATTR_PACKAGE_MD5);
                Log.i(LOG_TAG, "MD5Code is " + mMD5Code);
                return true;
            } else {
                mIsCheckFinish = true;
                return false;
            }
        } else {
            mIsCheckFinish = true;
            return false;
        }
    }

    private void procDwnldPckgComplete() {
        mIsDownloading = false;
        // The same path that downloadFile writes: mPckgAddress plus a separator plus ifa.apk.
        String filePath = mPckgAddress + File.separator + APK_NAME;
        File apkFile = new File(filePath);

        if (!apkFile.exists()) {
            Toast.makeText(mContext, "procDwnldPckgComplete---> 安装更新的apk时发现该文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Makes the file readable by other users so the installer process can open it inside
            // the app's private directory. A failure is only logged, and the install is still
            // attempted.
            Runtime.getRuntime().exec("chmod 644 " + filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        // Needed to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        mIsCheckFinish = true;
    }

    /**
     * 通过下载地址下载相应的文件
     *
     * @param filePath
     *            文件路径，网络地址
     * @param fileDir
     *            文件目标文件夹
     * @param fileName
     *            文件名
     */
    private void downloadFile(String filePath, String fileDir, String fileName) {
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection http = null;

        try {

            // 打开下载目的地的文件夹,如果不存在就新建
            File file = new File(fileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Lets any user traverse the folder, while only the owner may write to it, so the APK
            // inside can be reached by the installer.
            file.setExecutable(true, false);
            file.setWritable(true, true);


            // 将下载的内容保存到文件中
            File filePck = new File(file, fileName);
            // Any earlier copy is removed so the new download does not mix with old bytes.
            if (filePck.exists()) {
                filePck.delete();
            }
            fos = new FileOutputStream(filePck);
            // Recorded before connecting, so cleanup and retries can delete a partial file.
            mDownloadFile = filePck;
            is = new URL(filePath).openStream();

            // 获得要下载的文件大小
            http = (HttpURLConnection) new URL(filePath).openConnection();
            // This second request on the same URL supplies the status code and length; the data
            // itself is read from the stream opened above.
            http.setConnectTimeout(5000);
            Log.i(LOG_TAG, "get responseCode:");
            int responseCode = http.getResponseCode();
            Log.e(LOG_TAG, "responseCode = " + responseCode);
            // A non-200 status ends this attempt as a network error, which the handler retries.
            if (responseCode != HTTP_CONNECT_OK) {
                mHandler.sendEmptyMessage(MSG_NET_WORK_ERROR);
                Log.e(LOG_TAG, "状态码 : " + responseCode + " 发送网络异常消息");
                return;
            }
            // -1 when the server sends no length.
            int length = http.getContentLength();
            Log.e(LOG_TAG, "待下载文件大小 : " + length);

            // 读取文件，将文件内容保存到本地
            byte[] bytes = new byte[BUFFER_SIZE_2K];
            int count = 0;
            int sum = 0;
            mIsDownloading = true;
            while ((count = is.read(bytes)) != -1) {
                // Checked between reads, so an interrupt takes effect only after the current read
                // returns.
                if (mDownloadThread != null && mDownloadThread.isInterrupted()) {
                    Log.e(LOG_TAG, "发现线程被中断");
                    throw new InterruptedException();
                }
                try {
                    fos.write(bytes, 0, count);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The folder path is recomputed before the write failure is rethrown as a
                    // network error, so the retry writes to the freshly resolved path.
                    mPckgAddress = getApkFilePath();
                    Log.e(LOG_TAG, "IO异常, 下载app文件至" + mPckgAddress);
                    throw new IOException();
                }

                sum += count;
                // Gives a whole percent: for example, 1024 of 4096 bytes gives 25.0, sent as 25.
                float progress = (float) sum / length * 100;
                int progressTemp = (int) progress;

                long currTime = System.currentTimeMillis();
                if ((currTime - mLastSendUpdateProgressTime >= ONE_SECOND)
                        && (mLastProgress != progressTemp)) {
                    Message.obtain(mHandler, MSG_UPDATE_DWNLD_PROGRESS,
                            progressTemp, 0).sendToTarget();
                    mLastSendUpdateProgressTime = currTime;
                    mLastProgress = progressTemp;
                }
            }
            // With a known length the byte count must match exactly; with no length, reaching the
            // end of the stream counts as complete.
            if (sum == length || length == -1) {// 下载大小已经满足了(或服务器未给出大小)，下面检测md5值
                Log.e(LOG_TAG, "下载大小已经满足了, 下面检测md5值");
                String md5FileCode = FileUtils.getFileMD5String(filePck);
                Log.e(LOG_TAG, "md5 : " + md5FileCode);
                // Compared ignoring case, so letter case in the server value does not matter; a
                // missing expected MD5 counts as failure.
                if ((mMD5Code != null)
                        && (mMD5Code.equalsIgnoreCase(md5FileCode))) {//md5值比较相等
                    Message.obtain(mHandler, MSG_DOWNLOAD_SUCCESS)
                            .sendToTarget();
                } else {
                    Message.obtain(mHandler, MSG_DOWNLOAD_FAILED)
                            .sendToTarget();
                }
            } else {// 数据提前结束，按网络异常重试
                // A stream that ends short of the advertised length is treated like a network
                // error and retried.
                mHandler.sendEmptyMessage(MSG_NET_WORK_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "网络异常");
            mHandler.sendEmptyMessage(MSG_NET_WORK_ERROR);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "捕获线程中断异常");
            mHandler.sendEmptyMessage(MSG_INTERRUPT_DOWNLOAD);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private void doClearWork() {
        // Restores the full retry budget, so a later download again gets ten retries.
        mRetryTime = DEFAULT_DOWNLOAD_RETRY_TIMES;
        mIsDownloading = false;

        if (mDownloadFile != null && mDownloadFile.exists()) {
            mDownloadFile.delete();
            mDownloadFile = null;
        }
        if (mDownloadThread != null) {
            // A thread still in its read loop then ends with MSG_INTERRUPT_DOWNLOAD, which runs
            // this cleanup once more.
            mDownloadThread.interrupt();
        }

        mIsCheckFinish = true;
    }

    /**
     * Returns true only when the reply parses and names a newer version with a package address. A
     * null reply ends the check, and any parse or field error is caught and gives false.
     */
    public boolean handleServerInfo(String downloadInfo) {
        boolean bRet = false;
        if (downloadInfo == null) {
            mIsCheckFinish = true;
            return bRet;
        }

        try {
            bRet = procUpgradeInfo(getJSON(downloadInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }
}
