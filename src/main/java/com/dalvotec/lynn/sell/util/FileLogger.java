/*
 * Logs messages to Logcat and, while enabled, collects them in an in-memory buffer that is
 * appended to CustomerLog.txt in the external storage root once it grows past 512 characters.
 * logIfEnabled and logInfo both go through appendToBuffer, which stamps each line, buffers it and
 * flushes the buffer through writeToFile. File logging stays off until setEnabled(true).
 */
package com.dalvotec.lynn.sell.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {

        private static boolean enabled = false;
        private static boolean consoleLogging = true;
        private static StringBuffer buffer = new StringBuffer();
        /**
         * The hh pattern gives a 12-hour hour with no AM/PM marker, so 1 pm and 1 am both print as
         * 01.
         */
        private final static SimpleDateFormat SDF = new SimpleDateFormat("[yyyy-MM-dd hh:mm:ss.SSS]");


    private static void writeToFile(String logMsg) {
        File dirFile = null;
        File logFile = null;
        FileOutputStream fos;
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        int max_file_size = 10 * 1024 * 1024;
        try {
            if (enabled) {
                if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                    dirFile = Environment.getExternalStorageDirectory();

                    String fileName = "CustomerLog.txt";

                    if (!new File(dirFile.getCanonicalPath() + "/" + fileName)
                                .exists()) {
                        logFile = new File(dirFile.getCanonicalPath() + "/" + fileName);
                        logFile.createNewFile();
                    } else {
                        logFile = new File(dirFile.getCanonicalPath() + "/" + fileName);
                        // The size is checked before writing, so the file can pass the limit by
                        // one flush before it is deleted and restarted on the next write.
                        if (logFile.length() > max_file_size) {
                            //delete  log file
                            logFile.delete();
                            logFile.createNewFile();
                        }
                    }
                    // Opened in append mode, so each flush adds to the end of the file.
                    fos = new FileOutputStream(dirFile.getCanonicalPath() + "/"
                            + fileName, true);
                    fos.write(logMsg.getBytes());
                    fos.close();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


        /**
         * Acts only while logging is disabled, and removes TBLog.txt, not the CustomerLog.txt that
         * writeToFile fills.
         */
        private static void deleteLogFile(){
            try {
                if(!FileLogger.enabled){
                    File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile() + "/" + "TBLog.txt");
                    if(file.exists()){
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void logIfEnabled(String tag, String message) {
            if (enabled) {
                FileLogger.appendToBuffer(tag, message);
            }
        }

        public static void setEnabled(boolean status){
           enabled = status;
        }

    /**
     * Always writes to Logcat, whatever enabled is, and to the log file while enabled.
     */
    public static void logInfo(String tag, String message) {

        // When logging is enabled, appendToBuffer logs the stamped message to Logcat a second
        // time, so each call then produces two Logcat lines.
        Log.i(tag, SDF.format(new Date()) + " logTBSDK ~ " + message);
        appendToBuffer(tag, message);
    }

        private static void appendToBuffer(String tag, String message) {

            if (enabled) {
                try {
                    message = SDF.format(new Date()) + " ~ " + message;
                    Log.i(tag, message);
                    buffer.append(tag);
                    buffer.append(" --- ");
                    buffer.append(message);
                    buffer.append("\r\n");
                    // 1024 >> 1 is 512: a buffer of 530 characters is flushed and emptied, while
                    // one of 400 waits for more lines.
                    if (buffer != null && buffer.length() > 1024 >> 1) {

                        String logMsg = buffer.toString();
                        writeToFile(logMsg);
                        // Runs even when writeToFile failed, because that method catches its own
                        // errors, so text from a failed write is dropped.
                        buffer.setLength(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
