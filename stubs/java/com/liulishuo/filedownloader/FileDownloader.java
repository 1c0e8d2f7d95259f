// Stand-in for FileDownloader (com.liulishuo.filedownloader): the real AAR runs its downloads in a
// bound service that Robolectric does not start, so this one downloads over HttpURLConnection on a
// worker thread and calls the listener on the main looper; only the members CloudSettingActivity uses.
package com.liulishuo.filedownloader;

import android.content.Context;

public class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    /** Nothing to set up: no service to bind. */
    public static void setup(Context context) {
    }

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }
}
