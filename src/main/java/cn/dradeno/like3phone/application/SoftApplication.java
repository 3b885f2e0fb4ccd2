/*
 * Application subclass that sets up process-wide services at start. In order, it installs the
 * crash handler, stores the static app context, gets the ZMQ holder, configures networking with a
 * TLS factory built from the platform's default trust store, checks the database, initialises the
 * printer store, and sets FileLogger's device info. It also holds the AIDL RF card and printer
 * objects that other code sets. It sends API request logs to FileLogger-backed files.
 */
package cn.dradeno.like3phone.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.helper.PrinterStore;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.ZMQContextHolder;
import cn.dradeno.net.core.BaseRequest;
import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.DnsResolver;
import cn.dradeno.net.core.Logger;
import cn.dradeno.request.ApiConfig;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.rfcard.AidlRFCard;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SoftApplication extends Application {

    private ZMQContextHolder zmqHolder;

    private static Context appContext;

    private AidlRFCard rfCardService = null;

    private AidlPrinter printerService = null;

    private LogWriteHandler logHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        //设置该CrashHandler为程序的默认处理器
        final CrashHandler crashHandler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        //获取Context
        appContext = this;
        zmqHolder = ZMQContextHolder.getInstance();
        // 初始化网络请求库
        initNetwork();
        //检查数据库表是否存在
        DatabaseHelper.ensureCreated(this);
        //库的数据初始化
        PrinterStore.getInstance();
        PrinterStore.init(this);
        //初始化设备信息
        initDeviceInfo();
    }

    private void initDeviceInfo() {
        // The device serial is recorded with a "mob:" prefix as the log source.
        FileLogger.setFrom("mob:" + Build.SERIAL);
        FileLogger.setVersion("1.0.840");
        FileLogger.setAppId("1.0.840");
        FileLogger.setChannel("eb4d0da");
    }

    public org.zeromq.ZMQ.Context getZMQContext() {
        return zmqHolder.getZMQContext();
    }

    private void initNetwork() {
        final ApiConfig config = ApiConfig.getInstance();
        config.setVersion("1.0.840");

        config.setCommitHash("eb4d0da");
        config.setDebug(false);
        final DnsResolver dns = new DnsResolver(null);
        X509TrustManager trustManager = null;
        SSLSocketFactory socketFactory = null;
        try {
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted certificates. The first X509TrustManager it offers backs a TLS context.
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            for (final TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            // If no X509 manager is found, or any step throws, socketFactory stays null. In that
            // case configure is skipped and ApiConfig keeps whatever it had before.
            if (trustManager != null) {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            }
        } catch (final Exception ignored) {
        }
        final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (socketFactory != null) {
            config.configure(socketFactory, trustManager, hostnameVerifier, dns);
        }

        // createLogger runs for each request, onFinish closes its logger, and onLog forwards debug
        // text.
        config.setListener(new ApiConfig.RequestListener() {
            @Override
            public Logger createLogger(final BaseRequest request) {
                // One timestamp serves the sending file, the header and the target, so all three
                // refer to the same moment.
                final long now = System.currentTimeMillis();
                final FileLogger fileLogger = new FileLogger("LikePhone.apiResult");
                final File sendingFile = fileLogger.newSendingFile(now);
                final Logger logger = new Logger(now, sendingFile);
                // The header and target are set only when the logger opened its file. Otherwise
                // the logger is returned unchanged.
                if (logger.isOpen()) {
                    fileLogger.setSubject(request.getPathKey());
                    logger.append(fileLogger.buildHeader(now));
                    logger.setTarget(fileLogger.sendingFileFor(now));
                }
                return logger;
            }

            @Override
            public void onFinish(final BaseRequest request, final BaseResponse response, final Logger logger) {
                // Flush, close and commit run in that order, so commit comes after the file is
                // closed.
                if (logger != null) {
                    logger.flush();
                    logger.close();
                    logger.commit();
                }
            }

            @Override
            public void onLog(final String msg) {
                // Messages are printed and queued only while logHandler is set. Otherwise they are
                // dropped.
                if (logHandler != null) {
                    Log.i("AppDebug", (msg));
                    // The message text travels as obj with what = 0. handleMessage appends it on
                    // the handler's looper thread.
                    logHandler.obtainMessage(0, msg).sendToTarget();
                }
            }
        });
    }

    /**
     * Null until setRfCard is called. The same applies to the printer below.
     */
    public AidlRFCard getRfCard() {
        return rfCardService;
    }

    public void setRfCard(final AidlRFCard rfCard) {
        this.rfCardService = rfCard;
    }

    public AidlPrinter getPrinter() {
        return printerService;
    }

    public void setPrinter(final AidlPrinter printer) {
        this.printerService = printer;
    }

    /**
     * Appends each message's string payload to logFile in UTF-8 on the handler's looper thread.
     * Write failures are ignored.
     */
    private static class LogWriteHandler extends Handler {

        File logFile;

        @Override
        public void handleMessage(final Message msg) {
            try {
                Files.append(((String) msg.obj), logFile, Charsets.UTF_8);
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
