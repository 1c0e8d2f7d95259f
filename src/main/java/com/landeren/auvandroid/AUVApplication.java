/*
 * Sets up process-wide services when the app process starts: MMKV key-value storage with a handler
 * that recovers damaged files and routes its log into LogUtil, the GreenDao database helper, Bugly
 * crash reporting, and the JobService background service. A static instance, set once in onCreate,
 * gives other code the Application and its updateLocale. updateLocale maps a stored integer
 * preference to a Locale and rewrites the resource configuration only when that Locale differs
 * from the current one.
 */
package com.landeren.auvandroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;

import com.landeren.auvandroid.service.JobService;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.ralnovo.utils.MMKVUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKVContentChangeNotification;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AUVApplication extends Application {
    private static final String TAG = AUVApplication.class.getName();
    /**
     * Set on the first onCreate and never cleared, so getInstance returns null only if called
     * before onCreate has run.
     */
    private static AUVApplication mInstance;
    // 创建MMKVHandler，Application onCreate初始化
    private MMKVHandler mmkvHandler = new MMKVHandler() {
        // Both the CRC failure and the file-length failure return OnErrorRecover, asking MMKV to
        // recover the data rather than discard the file.
        @Override
        public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
            return MMKVRecoverStrategic.OnErrorRecover;
        }

        @Override
        public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
            return MMKVRecoverStrategic.OnErrorRecover;
        }

        @Override
        public void mmkvLog(MMKVLogLevel level, String file, int line, String func, String message) {
            String log = "<" + file + ":" + line + "::" + func + "> " + message;
            switch (level) {
                case LevelDebug:
                    LogUtil.d("redirect logging MMKV", log);
                    break;
                case LevelNone:
                case LevelInfo:
                    LogUtil.i("redirect logging MMKV", log);
                    break;
                case LevelWarning:
                    LogUtil.w("redirect logging MMKV", log);
                    break;
                case LevelError:
                    LogUtil.e("redirect logging MMKV", log);
                    break;
            }
        }

        @Override
        public boolean wantLogRedirecting() {
            // Returning true makes MMKV hand its log output to mmkvLog above instead of writing it
            // itself.
            return true;
        }
    };

    private MMKVContentChangeNotification mmkvContentChangeNotification = new MMKVContentChangeNotification() {
        @Override
        public void onContentChangedByOuterProcess(String mmapID) {
            LogUtil.i("MMKV", "other process has changed content of : " + mmapID);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // If the static instance is already set in this process, everything after super.onCreate
        // is skipped, so MMKV, Bugly and the service are set up at most once.
        if (mInstance != null) {
            return;
        }
        mInstance = this;

        // MMKV must come first because initBugly reads deviceName from it. Any exception is logged
        // and skips the remaining steps. For example, if Bugly init throws, JobService is not started
        // and initLog does not run.
        try {
            initMMKV();
            GreenDaoHelper.getInstance(this);
            initBugly();
            // 启动Service
            Intent intent = new Intent(getApplicationContext(), JobService.class);

            // From Android O a background start must use startForegroundService, after which the
            // service has to call startForeground within a short time or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            initLog();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initLog() {
        LogUtil log = new LogUtil();
        log.delFile();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex has to be installed here, before onCreate runs, so classes in secondary dex
        // files can load on platforms without native multidex support.
        super.attachBaseContext(base);
        //分包
        MultiDex.install(this);
    }

    private void initBugly() {
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppVersion(ServiceUtils.getAppVersionName());
        strategy.setAppPackageName(getPackageName());
        // Only the process whose name equals the package name uploads crash reports; a null name,
        // when reading cmdline failed, also counts as the upload process.
        strategy.setUploadProcess(processName == null || processName.equals(getPackageName()));
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), strategy);
        String deviceName = MMKVUtils.getInstance().getString("deviceName", "");
        if (StringUtils.isNotEmpty(deviceName)) {
            CrashReport.setUserId(deviceName);
        }
    }

    public static AUVApplication getInstance() {
        return mInstance;
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline is NUL-separated with a trailing NUL, and has no newline. trim() strips the
            // trailing NUL because NUL is below ' '. For example, "com.landeren.auvandroid\0"
            // becomes the package name.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Returned when the cmdline file cannot be opened or read, which initBugly then treats as
        // the main process.
        return null;
    }

    public boolean updateLocale() {
        // 获取当前语言，并更新语言
        int language = MMKVUtils.getInstance().getInt("language", 0);
        LogUtil.d(TAG, "updateLocale::language:" + language);
        Locale locale;

        if (language == 1) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (language == 2) {
            locale = Locale.ENGLISH;
        } else if (language == 3) {
            locale = Locale.JAPANESE;
        } else {
            locale = Locale.CHINESE;
        }

        // When the mapped locale already equals the current one, resources are left untouched and
        // false tells the caller nothing changed.
        if (needUpdateLocale(locale)) {
            LogUtil.d(TAG, "updateLocale::locale:" + locale.getLanguage());
            Resources resources = getInstance().getResources();
            Configuration configuration = resources.getConfiguration();
            // setLocale exists only from API 17; older versions assign the public locale field
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            getResources().updateConfiguration(configuration, metrics);
            return true;

        } else {
            return false;
        }

    }

    /**
     * 语言是否变化
     */
    public boolean needUpdateLocale(Locale locale) {
        // Locale.equals compares language, country and variant, so a device set to Chinese (China)
        // differs from Locale.CHINESE, which has no country, and this returns true.
        return locale != null && !getCurrentLocale().equals(locale);
    }

    /**
     * 获取系统当前语言
     */
    public Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            return getResources().getConfiguration().locale;
        }
    }

    private void initMMKV() {
        MMKVUtils.initialize(this);

        MMKVUtils.setLogLevel(MMKVLogLevel.LevelNone);
        MMKVUtils.registerHandler(mmkvHandler);
        MMKVUtils.registerContentChangeNotify(mmkvContentChangeNotification);
    }
}
