// Stand-in for FileDownloader (com.liulishuo.filedownloader): the real AAR runs its downloads in a
// bound service that Robolectric does not start, so this one downloads over HttpURLConnection on a
// worker thread and calls the listener on the main looper; only the members CloudSettingActivity uses.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseDownloadTask {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final int id = NEXT_ID.getAndIncrement();
    private final String url;
    private String path;
    private FileDownloadListener listener;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public int getId() {
        return id;
    }

    /**
     * Downloads to path + ".temp" and renames it to path when complete (a failed download leaves no
     * file at path): pending, progress, then completed or error.
     */
    public int start() {
        MAIN.post(() -> listener.pending(this, 0, 0));
        new Thread(() -> {
            File temp = new File(path + ".temp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    connection.disconnect();
                }
                int size = (int) temp.length();
                Files.move(temp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                MAIN.post(() -> {
                    listener.progress(this, size, size);
                    listener.completed(this);
                });
            } catch (Exception e) {
                temp.delete();
                MAIN.post(() -> listener.error(this, e));
            }
        }, "file-download-" + id).start();
        return id;
    }
}
