// Stand-in for FileDownloader (com.liulishuo.filedownloader): the real AAR runs its downloads in a
// bound service that Robolectric does not start, so this one downloads over HttpURLConnection on a
// worker thread and calls the listener on the main looper; only the members CloudSettingActivity uses.
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener {
    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    protected abstract void warn(BaseDownloadTask task);
}
