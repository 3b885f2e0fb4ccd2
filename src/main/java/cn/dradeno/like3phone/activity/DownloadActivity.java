/*
 * Downloads an upgrade package described by the "upgradeinfo" extra, checks its SHA-1 and passes
 * it to ApkInstaller. onCreate prepares the storage folder and starts one worker on the cached
 * pool. The worker tries each URL prefix, sends byte counts to progressHandler and the final
 * verdict to resultHandler; both handlers run on the main thread, where the views are touched. The
 * file lives at <files>/like3phone/<version>/<sha1>. The worker and resultHandler each build that
 * path separately, so the two must stay in step. Back presses are ignored, so the screen cannot be
 * left during the download.
 */
package cn.dradeno.like3phone.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.ProgressListener;
import cn.dradeno.request.DownloadRequest;
import cn.dradeno.request.DownloadResult;
import cn.dradeno.request.RequestExecutor;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.helper.ApkInstaller;
import cn.dradeno.like3phone.helper.FileUtil;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {
    private TextView updateText;
    private ProgressBar progressBar;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private UpgradeInfo upgradeInfo;
    private File saveDir;

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the Boolean verdict set by the worker. The path rebuilt here must
            // name the same file the worker wrote and hashed.
            boolean success = (boolean) msg.obj;
            if (success) {
                ApkInstaller.setApkPath(saveDir + "/" + upgradeInfo.getVersion() + "/" + upgradeInfo.getSha1());
                // If the installer cannot start, a toast is shown and the whole app exits about
                // two seconds later. The wait happens on a separate thread so the main thread
                // stays free while the toast is visible.
                if (!ApkInstaller.installApk(DownloadActivity.this)) {
                    ToastHelper.showToast(getResources().getString(R.string.version_code_err), DownloadActivity.this,
                            DownloadActivity.this.getClass().getCanonicalName());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                ActivityStack.getInstance().exitApp(getApplicationContext());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                ToastHelper.showToast(getResources().getString(R.string.down_fail), DownloadActivity.this,
                        DownloadActivity.this.getClass().getCanonicalName());
            }
        }
    };

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int bytesTotal = msg.arg1;
            int bytesWritten = msg.arg2;
            // The percentage is computed in double, so bytesWritten*100 cannot overflow an int.
            // For example, 512 of 2048 bytes gives 25. A total of 0 gives 0 instead of dividing by
            // zero.
            int progress = bytesTotal != 0 ? (int) (bytesWritten * 100.0 / bytesTotal) : 0;
            String progress_text = getResources().getString(R.string.downloading, String.valueOf(progress), "%");
            updateText.setText(progress_text);
            // The bar uses raw byte counts as its max and progress, so it matches the percentage
            // text without any scaling.
            progressBar.setMax(bytesTotal);
            progressBar.setProgress(bytesWritten);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        setFinishOnTouchOutside(false);

        // Without the permission no folder is prepared and no download starts; the user is sent to
        // this app's settings screen instead.
        if (hasStoragePermission()) {
            // The package is kept in the app's own storage, where no other app can rewrite it
            // between the checksum and the install. The folders stay open to pass through (the
            // installer before Android 7 reads the file by its path).
            saveDir = new File(getFilesDir(), "like3phone");
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            saveDir.setExecutable(true, false);
            updateText = (TextView) findViewById(R.id.update_text);
            progressBar = (ProgressBar) findViewById(R.id.pb_update_progress);
            findViewById(R.id.linear_progress).setVisibility(View.VISIBLE);

            // This must be read before startDownload, because the worker dereferences upgradeInfo
            // for the version, the hash and the URL prefixes.
            upgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra("upgradeinfo");

            startDownload();
        } else {
            openAppSettings();
        }
        PackageUtil.runInBackground(executor, "LikePhone.DownloadActivity.ActionListener - show");
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API 9 the app-details screen is opened through the standard settings action with a
        // package URI; the older branch names the settings component directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(intent);
    }

    private void startDownload() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestExecutor requestExecutor = new RequestExecutor();
                // This is the per-version subfolder. mkdir creates only this last level, so it
                // relies on onCreate having already created saveDir.
                File dir = new File(saveDir, upgradeInfo.getVersion());
                if (!dir.exists()) {
                    dir.mkdir();
                }
                dir.setExecutable(true, false);
                boolean success = false;
                File file = new File(dir, upgradeInfo.getSha1());
                // Each url_prefix is tried in turn until one answers the file.
                DownloadResult result = null;
                for (String host : upgradeInfo.getUrlPrefix()) {
                    // The URL is the prefix followed directly by the hash, with no separator
                    // added, so every prefix must already end where the hash can follow.
                    String url = String.format("%s%s", host, upgradeInfo.getSha1());
                    DownloadRequest request = new DownloadRequest.DownloadBuilder()
                            .put(url)
                            .setFile(file)
                            .put(new ProgressListener() {
                                @Override
                                public void onProgress(long written_size, long total_size, boolean finish) {
                                    Message message = new Message();
                                    message.arg1 = (int) total_size;
                                    message.arg2 = (int) written_size;
                                    // Updates with a non-positive total are dropped, so the bar
                                    // only moves once the size is known.
                                    if (total_size > 0) {
                                        progressHandler.sendMessage(message);
                                    }
                                }

                            })
                            .build();
                    // result keeps the last attempt. After the loop it holds either the first
                    // success or the final failure; with no prefixes it stays null.
                    result = requestExecutor.execute2(request);
                    if (BaseResponse.isSuccessful(result)) {
                        break;
                    }
                }
                if (BaseResponse.isSuccessful(result)) {
                    String digest = sha1Hex(file);
                    // The comparison ignores case because sha1Hex yields lowercase hex. A null
                    // digest, from a read error, counts as a mismatch, so the file is wiped.
                    success = digest != null && digest.equalsIgnoreCase(upgradeInfo.getSha1());
                    if (!success) {
                        FileUtil.deleteContents(file);
                    }
                } else {
                    FileUtil.deleteContents(file);
                }

                Message message = resultHandler.obtainMessage();
                message.obj = success;
                message.sendToTarget();
            }
        });
    }

    /**
     * Streams the file through SHA-1 in 8 KB chunks and returns 40 lowercase hex characters. It
     * returns null if the file cannot be opened, read or hashed, and the stream is closed in
     * finally either way.
     */
    private static String sha1Hex(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff",
                // rather than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean hasStoragePermission() {
        PackageManager pkgManager = getPackageManager();
        boolean has_write_external_storage =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) ==
                        PackageManager.PERMISSION_GRANTED;

        return has_write_external_storage;
    }

    @Override
    public void onClick(View v) {
    }
    /**
     * Left empty, so the back key does nothing while this screen is up.
     */
    @Override
    public void onBackPressed() {
    }
}
