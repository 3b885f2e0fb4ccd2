/*
 * Installs an APK from a path stored beforehand and, separately, starts the launcher activity of a
 * fixed package, passing a stored app id as an extra. Both methods read static state set through
 * the two setters, so setApkPath must be called before installApk and setAppId before launchApp.
 * installApk reads the archive's version code through PackageUtil. Only above a threshold does it
 * make the file readable, send an install view intent and exit the app through ActivityStack.
 */
package cn.dradeno.like3phone.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import cn.dradeno.like3phone.application.ActivityStack;

public class ApkInstaller {

    /**
     * Shared by every caller. installApk builds a File from it, so a null path throws
     * NullPointerException there.
     */
    private static String apkPath;
    private static String appId;

    public static void setApkPath(String apkPath) {
        ApkInstaller.apkPath = apkPath;
    }

    public static void setAppId(String app) {
        ApkInstaller.appId = app;
    }

    public static boolean installApk(Context context) {
        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(apkPath);

        //版本对比
        PackageManager pm = context.getPackageManager();
        // PackageUtil returns 0 when the archive can't be parsed, so a missing or unreadable file
        // fails the check below and the method returns false without starting anything.
        int version = PackageUtil.getVersionCode(pm, file.toString());
        // Example: an archive with version code 841 goes on to install, while 840 or 0 skips
        // everything and returns false.
        if (version > 840) {
            //修改权限
            try {
                // Readable by the installer, writable by this app alone. Any failure to start the
                // process is ignored and installation goes on.
                String command[]={"chmod","644",file.toString()};
                ProcessBuilder builder = new ProcessBuilder(command);
                // The chmod process is started but not waited for.
                builder.start();
            } catch (Exception e) {
            }
            // From API 24 the file is passed as a content URI from the FileProvider authority,
            // with a read grant for the receiving installer. Older versions get a plain file URI.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces all flags, so on this branch only the read grant is set.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, "cn.dradeno.like3phone.fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // The file URI is built by string concatenation from the raw path.
                intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // The app exits right after the hand-off, so true only means the install screen was
            // requested, not that installation succeeded.
            ActivityStack.getInstance().exitApp(context);
            result = true;
        }

        return result;
    }


    /**
     * Resolves the first launcher activity of the fixed package and starts it in a fresh task with
     * the stored app id. It returns quietly when the package isn't installed or has no launcher
     * activity.
     */
    public static void launchApp(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo("com.centerm.lklapplicationshop", 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String inputFormPkgName = null;
        if (packageInfo != null) {
            inputFormPkgName = packageInfo.packageName;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(inputFormPkgName);
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        Iterator iterator = apps.iterator();
        // ri stays null when no launcher activity is found, and the check below skips the launch.
        ResolveInfo ri = iterator.hasNext() ? (ResolveInfo)iterator.next() : null;

        if (ri != null) {
            String className = ri.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // appId is null here if setAppId was never called.
            intent.putExtra("toAppId", appId);
            ComponentName cn = new ComponentName(inputFormPkgName, className);
            // CLEAR_TASK together with NEW_TASK discards any existing task of the target before
            // the activity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setComponent(cn);
            context.startActivity(intent);
        }
    }


}
