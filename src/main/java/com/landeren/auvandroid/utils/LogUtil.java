/*
 * Every message goes to Logcat, and a timestamped line with its level letter is appended to a
 * per-day file. All file access locks on the class. write() calls the constructor to re-point the
 * shared file whenever the date or stored device name changes, so logging needs no explicit setup.
 * Read and write failures are reported to Logcat only and are never thrown. delFile() prunes old
 * files from the same directory.
 */
package com.landeren.auvandroid.utils;

import android.util.Log;

import com.landeren.auvandroid.config.SettingConfig;
import com.ralnovo.utils.MMKVUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：输出到 Logcat，同时追加到每天一个的日志文件
 * SettingConfig.AUV_LOG_PATH_SDCARD_DIR + 日期 + "_" + deviceName + SettingConfig.AUV_LOG_NAME（LogActivity 按同样规则拼出当前文件）
 */
public class LogUtil {
    // 日志文件保留天数
    private static final long KEEP_DAYS = 7;
    /**
     * SimpleDateFormat keeps mutable state; it is used only inside the synchronized write(), so
     * calls never overlap on it.
     */
    private static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Shared by all callers. It is null until the first write or constructor call, and is replaced
     * whenever currentFile() names a different file.
     */
    private static File logFile;

    /**
     * (重新)初始化日志文件：按当前日期和 deviceName 生成文件名，创建日志目录
     */
    public LogUtil() {
        // Takes the same monitor as the static synchronized methods, so another thread can't swap
        // the file mid-write; write() already holds it when it re-enters here.
        synchronized (LogUtil.class) {
            logFile = currentFile();
            logFile.getParentFile().mkdirs();
        }
    }

    /**
     * Builds the path fresh on every call from today's date and the stored deviceName (empty when
     * unset), so calls on either side of midnight give different files.
     */
    private static File currentFile() {
        String deviceName = MMKVUtils.getInstance().getString("deviceName", "");
        return new File(SettingConfig.AUV_LOG_PATH_SDCARD_DIR + SettingConfig.AUV_LOG_FILE_SDF.format(new Date()) + "_" + deviceName + SettingConfig.AUV_LOG_NAME);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    public static void e(String tag, Throwable t) {
        // Logcat gets the throwable itself, while the file gets its stack trace as text.
        Log.e(tag, "", t);
        write("E", tag, Log.getStackTraceString(t));
    }

    private static synchronized void write(String level, String tag, String msg) {
        try {
            // 日期或 deviceName 变了就换文件，保证和 LogActivity 拼出的文件名一致
            if (logFile == null || !logFile.equals(currentFile())) {
                new LogUtil();
            }
            // Opens the file in append mode and closes it after every line, so earlier entries are
            // kept and each message is written out before returning.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                writer.write(TIME_SDF.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            }
        } catch (Exception e) {
            Log.e("LogUtil", "write log file fail: " + e);
        }
    }

    /**
     * 删除日志目录中超过 KEEP_DAYS 天未修改的文件
     */
    public void delFile() {
        File[] files = new File(SettingConfig.AUV_LOG_PATH_SDCARD_DIR).listFiles();
        if (files == null) {
            return;
        }
        // Cutoff in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, so a file last changed
        // more than seven days ago is removed.
        long limit = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60 * 1000L;
        for (File file : files) {
            // Every plain file in the directory is a candidate, not only log files, and
            // directories are skipped. Successful deletions are logged through d(), which also
            // appends to today's file.
            if (file.isFile() && file.lastModified() < limit && file.delete()) {
                d("LogUtil", "delFile::" + file.getName());
            }
        }
    }

    /**
     * 读取当前日志文件，没有时返回 ""
     */
    public static synchronized String readLogFile() {
        try {
            // Uses currentFile() instead of logFile, so it returns today's file even before
            // anything was logged today. The class lock keeps it from reading a half-written line.
            File file = currentFile();
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // Bytes are collected first and decoded once as UTF-8, the writer's charset,
                    // so multi-byte characters split across 8192-byte reads stay whole.
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            Log.e("LogUtil", "readLogFile fail: " + e);
        }
        return "";
    }
}
