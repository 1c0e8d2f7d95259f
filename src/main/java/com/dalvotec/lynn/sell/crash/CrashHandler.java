/*
 * Replaces the process-wide handler for uncaught exceptions. init stores the context and the
 * previous default handler, and must run before any crash. On a crash the handler may close the
 * serial waveform output, then gathers the app version and Build fields into a shared map. It
 * writes that map and the cause chain to a timestamped log file, then waits three seconds, passes
 * the crash on and kills the process.
 */
package com.dalvotec.lynn.sell.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.dalvotec.lynn.sell.serial.SerialOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * Created eagerly at class load; getInstance returns this one object, so the device map and flag
   * are shared by all callers.
   */
  private static CrashHandler INSTANCE = new CrashHandler();
  private static String TAG = "CrashHandler";
  private Thread.UncaughtExceptionHandler defaultHandler;
  private long mBuildSectionID;
  private Context mContext;
  /**
   * Filled by collectDeviceInfo and read by saveCrashInfoToFile; entries are overwritten by key
   * and never cleared.
   */
  private Map<String, String> mDeviceInfo = new HashMap();
  /**
   * Produces fourteen digits, year through second, used in the log file name.
   */
  private DateFormat mDf = new SimpleDateFormat("yyyyMMddHHmmss");
  // When set, a crash leaves the serial waveform output open
  private boolean mKeepWaveformOutput = false;

  private CrashHandler()
  {
  }

  public static CrashHandler getInstance()
  {
    return INSTANCE;
  }

  private boolean handleException(Throwable throwable)
  {
    if (throwable == null)
      return false;
    if (!this.mKeepWaveformOutput)
    {
      SerialOperation operation = SerialOperation.getInstanceof();
      if (operation != null)
        operation.closeWaveformOutput();
    }
    collectDeviceInfo(this.mContext);
    saveCrashInfoToFile(throwable);
    return true;
  }

  /**
   * Writes one key=value line per collected entry, then the stack traces. It returns the file name
   * even when storage is not mounted or the write fails.
   */
  private String saveCrashInfoToFile(Throwable throwable)
  {
    StringBuffer buffer = new StringBuffer();
    Iterator iterator = this.mDeviceInfo.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();
      buffer.append(key + "=" + value + "\n");
    }
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    // Walks the cause chain, printing each throwable's trace into the same writer.
    Throwable cause = throwable;
    do
    {
      cause.printStackTrace(printWriter);
      cause = cause.getCause();
    }
    while (cause != null);
    printWriter.close();
    buffer.append(stringWriter.toString());
    String fileName = null;
    try
    {
      long millis = System.currentTimeMillis();
      // Appending the epoch millis keeps names distinct for two crashes within the same second.
      fileName = "crash-" + this.mDf.format(new Date()) + "-" + millis + ".log";
      // Nothing is saved unless external storage reports the mounted state.
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        // Delete the log folder once its reported length passes 10 MB
        File logFolder = new File("/sdcard/LPG/log/");
        if ((logFolder.exists()) && (10485760L < logFolder.length()))
          logFolder.delete();
        File targetFolder = new File("/sdcard/LPG/log/");
        if (!targetFolder.exists())
          targetFolder.mkdirs();
        String filePath = "/sdcard/LPG/log/" + fileName;
        // Try-with-resources closes the stream even if write throws; getBytes uses the platform
        // default charset.
        try (FileOutputStream outputStream = new FileOutputStream(filePath))
        {
          outputStream.write(buffer.toString().getBytes());
        }
      }
    }
    catch (Exception exception)
    {
      // Failures in naming, deleting or writing are logged, not rethrown, so shutdown still
      // proceeds.
      Log.e(TAG, "an error occured while writing file...", exception);
    }
    return fileName;
  }

  /**
   * Stores this app's version name and code, then the string form of each declared Build field
   * read by reflection. A field whose read or toString fails is logged and skipped without
   * stopping the rest.
   */
  private void collectDeviceInfo(Context context)
  {
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 1);
      if (packageInfo != null)
      {
        // A missing version name is stored as the text "null", so these two keys never map to a
        // null value.
        String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
        String versionCode = "" + packageInfo.versionCode;
        this.mDeviceInfo.put("versionName", versionName);
        this.mDeviceInfo.put("versionCode", versionCode);
      }
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      Log.e(TAG, "an error occured when collect package info", exception);
    }
    Field[] fields = Build.class.getDeclaredFields();
    for (Field field : fields)
    {
      try
      {
        // setAccessible allows non-public fields to be read; get(null) only succeeds on static
        // fields, and others throw into the catch below.
        field.setAccessible(true);
        this.mDeviceInfo.put(field.getName(), field.get(null).toString());
        Log.d(TAG, field.getName() + " : " + field.get(null));
      }
      catch (Exception exception)
      {
        Log.e(TAG, "an error occured when collect crash info", exception);
      }
    }
  }

  /**
   * Must run once with a non-null context before any crash, because collectDeviceInfo calls
   * methods on mContext.
   */
  public final void init(Context context)
  {
    this.mContext = context;
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * When set to true, the waveform output is left open when a crash is handled; the flag is read
   * only at crash time.
   */
  public final void setKeepWaveformOutput(boolean keep)
  {
    this.mKeepWaveformOutput = keep;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    boolean handled;
    if (throwable == null)
    {
      handled = false;
    }
    else
    {
      if (!this.mKeepWaveformOutput)
      {
        // A missing SerialOperation instance is skipped, so logging still happens.
        SerialOperation operation = SerialOperation.getInstanceof();
        if (operation != null)
          operation.closeWaveformOutput();
      }
      collectDeviceInfo(this.mContext);
      saveCrashInfoToFile(throwable);
      handled = true;
    }
    if ((!handled) && (this.defaultHandler != null))
    {
      this.defaultHandler.uncaughtException(thread, throwable);
      return;
    }
    try
    {
      // Three-second pause before handing off; an interruption is only logged and does not cut the
      // shutdown short.
      Thread.sleep(3000L);
    }
    catch (InterruptedException exception)
    {
      Log.e(TAG, "error : ", exception);
    }
    if (this.defaultHandler != null)
      this.defaultHandler.uncaughtException(thread, throwable);
    // Killing the process after the previous handler returns ends the app even if that handler did
    // not stop it.
    Process.killProcess(Process.myPid());
    System.exit(1);
  }
}
