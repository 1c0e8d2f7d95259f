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

/**
 * Process-wide crash handler. Call init first; until then mContext is null and no previous handler
 * is saved for chaining.
 */
public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  private static CrashHandler INSTANCE = new CrashHandler();
  private static String TAG = "CrashHandler";
  private Thread.UncaughtExceptionHandler defaultHandler;
  private long mBuildSectionID;
  private Context mContext;
  private Map<String, String> mDeviceInfo = new HashMap();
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

  private boolean handleException(Throwable paramThrowable)
  {
    if (paramThrowable == null)
      return false;
    if (!this.mKeepWaveformOutput)
    {
      SerialOperation localSerialOperation = SerialOperation.getInstanceof();
      if (localSerialOperation != null)
        localSerialOperation.closeWaveformOutput();
    }
    collectDeviceInfo(this.mContext);
    saveCrashInfoToFile(paramThrowable);
    return true;
  }

  private String saveCrashInfoToFile(Throwable paramThrowable)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    Iterator localIterator = this.mDeviceInfo.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str3 = (String)localEntry.getKey();
      String str4 = (String)localEntry.getValue();
      localStringBuffer.append(str3 + "=" + str4 + "\n");
    }
    StringWriter localStringWriter = new StringWriter();
    PrintWriter localPrintWriter = new PrintWriter(localStringWriter);
    Throwable localThrowable = paramThrowable;
    // Walks the cause chain from the outermost throwable; the caller never passes null.
    do
    {
      localThrowable.printStackTrace(localPrintWriter);
      localThrowable = localThrowable.getCause();
    }
    while (localThrowable != null);
    localPrintWriter.close();
    localStringBuffer.append(localStringWriter.toString());
    String str5 = null;
    try
    {
      long l = System.currentTimeMillis();
      // Name is "crash-", 14 timestamp digits, "-", epoch millis and ".log", so two crashes in the
      // same second still differ.
      str5 = "crash-" + this.mDf.format(new Date()) + "-" + l + ".log";
      // When storage is not mounted, nothing is written but the name is still returned.
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        // Delete the log folder once its reported length passes 10 MB
        File localFile1 = new File("/sdcard/LPG/log/");
        if ((localFile1.exists()) && (10485760L < localFile1.length()))
          localFile1.delete();
        File localFile2 = new File("/sdcard/LPG/log/");
        // Recreates the folder if it was absent or just deleted, so the write below has a target.
        if (!localFile2.exists())
          localFile2.mkdirs();
        String str6 = "/sdcard/LPG/log/" + str5;
        try (FileOutputStream localFileOutputStream = new FileOutputStream(str6))
        {
          localFileOutputStream.write(localStringBuffer.toString().getBytes());
        }
      }
    }
    catch (Exception localException)
    {
      Log.e(TAG, "an error occured while writing file...", localException);
    }
    // Null only if an exception came before the name was built; a non-null name does not mean the
    // file exists.
    return str5;
  }

  private void collectDeviceInfo(Context paramContext)
  {
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 1);
      if (localPackageInfo != null)
      {
        // A missing versionName is logged as the text "null".
        String str1 = localPackageInfo.versionName == null ? "null" : localPackageInfo.versionName;
        String str2 = "" + localPackageInfo.versionCode;
        this.mDeviceInfo.put("versionName", str1);
        this.mDeviceInfo.put("versionCode", str2);
      }
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      Log.e(TAG, "an error occured when collect package info", localNameNotFoundException);
    }
    // Each static Build field has its own try, so one that fails (for example a null value) is
    // skipped without losing the rest. Keys persist across calls and are overwritten.
    Field[] arrayOfField = Build.class.getDeclaredFields();
    for (Field localField : arrayOfField)
    {
      try
      {
        localField.setAccessible(true);
        this.mDeviceInfo.put(localField.getName(), localField.get(null).toString());
        Log.d(TAG, localField.getName() + " : " + localField.get(null));
      }
      catch (Exception localException)
      {
        Log.e(TAG, "an error occured when collect crash info", localException);
      }
    }
  }

  /**
   * Saves the previous default handler before replacing it, so crashes can still be passed on.
   */
  public final void init(Context paramContext)
  {
    this.mContext = paramContext;
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public final void setKeepWaveformOutput(boolean paramBoolean)
  {
    this.mKeepWaveformOutput = paramBoolean;
  }

  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    boolean handled;
    if (paramThrowable == null)
    {
      handled = false;
    }
    else
    {
      // Closes the waveform output before the log is written, unless the keep flag is set.
      if (!this.mKeepWaveformOutput)
      {
        SerialOperation localSerialOperation = SerialOperation.getInstanceof();
        if (localSerialOperation != null)
          localSerialOperation.closeWaveformOutput();
      }
      collectDeviceInfo(this.mContext);
      saveCrashInfoToFile(paramThrowable);
      handled = true;
    }
    // A null throwable skips logging and goes straight to the previous handler when there is one.
    if ((!handled) && (this.defaultHandler != null))
    {
      this.defaultHandler.uncaughtException(paramThread, paramThrowable);
      return;
    }
    try
    {
      Thread.sleep(3000L);
    }
    catch (InterruptedException localInterruptedException)
    {
      Log.e(TAG, "error : ", localInterruptedException);
    }
    // If the previous handler ends the process, the kill below is never reached.
    if (this.defaultHandler != null)
      this.defaultHandler.uncaughtException(paramThread, paramThrowable);
    Process.killProcess(Process.myPid());
    // Backup exit in case killProcess returns.
    System.exit(1);
  }
}
