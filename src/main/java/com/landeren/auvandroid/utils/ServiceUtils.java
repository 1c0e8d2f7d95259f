/*
 * Groups stateless helpers used across the app. The only shared state is one cached thread pool
 * and one Random, both used by every caller. Helpers that need no caller context use the
 * application instance. Most failures are logged through LogUtil and turned into an empty string,
 * null or false instead of being thrown.
 */
package com.landeren.auvandroid.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import com.landeren.auvandroid.AUVApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceUtils {
    private static final String TAG = ServiceUtils.class.getSimpleName();
    /**
     * Cached pool: threads are created on demand and reused, so concurrent pings each run without
     * waiting for one another.
     */
    private static final ExecutorService WORKER_THREADS = Executors.newCachedThreadPool();
    private static final Random RANDOM = new Random();

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static ExecutorService getWorkerThreads() {
        return WORKER_THREADS;
    }

    public static String getAppVersionName() {
        Context context = AUVApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 签名：MD5(content + key) 的大写十六进制（与微信支付签名同一写法）
     */
    public static String createSign(String content, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((content + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 16 digest bytes become 32 uppercase hex characters. b & 0xff turns a negative
                // byte into 0..255, so -1 prints as FF.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A failure is logged and gives an empty string instead of an exception.
            LogUtil.e(TAG, e);
            return "";
        }
    }

    /**
     * 四位数取餐码 1000-9999
     */
    public static String getFourCode() {
        // nextInt(9000) gives 0..8999, so the result is 1000..9999, always four digits.
        return String.valueOf(1000 + RANDOM.nextInt(9000));
    }

    /**
     * 订单号：yyyyMMddHHmmss + 7 位随机数
     */
    public static String getOrderNumber() {
        // A formatter is built per call, so no formatter state is shared between threads.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // %07d zero-pads, so 42 becomes 0000042 and the result is always 14 + 7 = 21 digits. Two
        // calls in the same second differ only by the random part.
        return time + String.format(Locale.US, "%07d", RANDOM.nextInt(10000000));
    }

    /**
     * [0, size) 中的随机下标
     */
    public static int getRandomCell(int size) {
        // size must be positive; Random.nextInt throws IllegalArgumentException for zero or less.
        return RANDOM.nextInt(size);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 该 activity 是否是当前最上层（正在显示）的页面
     */
    public static boolean isForeground(Context activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested. Its top activity's class name is compared with the
        // caller's class, so any other class on top gives false.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (isEmpty(tasks)) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null && top.getClassName().equals(activity.getClass().getName());
    }

    /**
     * 11 位手机号
     */
    public static boolean isPhoneNumber(String phone) {
        // matches() covers the whole string: a 1 then exactly ten digits. For example, 10000000000
        // passes, while spaces, a + prefix or 12 digits fail.
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * 把管理密码写到文件（覆盖）
     */
    public static void writePassWord(String filePath, String password) {
        File file = new File(filePath);
        // Creates missing parent folders. The file is truncated and rewritten, and errors are only
        // logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * 在工作线程 ping 一次 host，把结果写日志
     */
    public static void pingServer(String host) {
        WORKER_THREADS.execute(() -> {
            try {
                // -c 1 sends one echo and -w 5 caps the run at five seconds, which bounds how long
                // the worker thread is held.
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "5", host});
                StringBuilder result = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only reply lines carrying a round-trip time are kept; summary lines are
                        // dropped.
                        if (line.contains("time=")) {
                            result.append(line);
                        }
                    }
                }
                // waitFor() is read after the output is drained, giving the exit code, which is 0
                // when a reply came back.
                LogUtil.d(TAG, "pingServer::" + host + " exit:" + process.waitFor() + " " + result);
            } catch (Exception e) {
                LogUtil.e(TAG, "pingServer::" + host + " fail:" + e);
            }
        });
    }

    /**
     * 本应用是否是默认桌面
     */
    public static boolean isDefaultHome() {
        Context context = AUVApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves HOME as the system would launch it; the result is true only
        // when that activity belongs to this package.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * 本机第一个非回环 IPv4 地址，没有时返回 ""
     */
    public static String getIPAddress(Context context) {
        try {
            // Interfaces and addresses are taken in enumeration order, and the first non-loopback
            // IPv4 is returned, so with several networks up the result depends on that order. IPv6
            // addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        return "";
    }

    /**
     * 解析一层的 XML（如微信支付返回）为 Map，失败返回 null
     */
    public static Map<String, String> xmlToMap(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Map<String, String> map = new HashMap<>();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Depth 1 is the root element, so depth 2 picks its direct children. For example,
                // <xml><return_code>SUCCESS</return_code></xml> gives {return_code=SUCCESS}, and a
                // repeated name keeps the last value.
                if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String name = parser.getName();
                    // nextText() fails on a child that contains further tags, which makes the
                    // whole call return null.
                    map.put(name, parser.nextText());
                }
            }
            return map;
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }
}
