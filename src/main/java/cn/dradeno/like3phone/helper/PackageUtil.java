/*
 * Reads the version code from an APK file without installing it, and writes a file log named after
 * a tag on a given executor.
 */
package cn.dradeno.like3phone.helper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;

import cn.dradeno.like3phone.log.FileLogger;

public class PackageUtil {

    /**
     * 获取Apk文件的VersionCode。
     *
     * @return 如果无法读取到，返回0
     */
    public static int getVersionCode(PackageManager manager, String apkName) {
        PackageInfo packageInfo = manager.getPackageArchiveInfo(apkName, 0);
        // ApkInstaller relies on this 0 to fail its version check.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public static void runInBackground(ExecutorService service, final String tag) {
        // The logger is created, filled with the tag and written on the executor's thread, so the
        // caller returns before the log is written.
        service.execute(new Runnable() {
            @Override
            public void run() {
                FileLogger log = new FileLogger(tag);
                log.append2(tag);
                log.writeLog();
            }
        });
    }
}
