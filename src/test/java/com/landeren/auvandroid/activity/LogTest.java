/*
 * Drives the log screen end to end. It writes a log longer than the screen keeps plus an older
 * dated file, opens the screen and checks that exactly 10,000 characters containing the last line
 * are shown. Both server URLs are saved in MMKV before the screen opens, because the screen reads
 * them from there. It then uploads today's file and then all files to the storage server, whose
 * folder the test reads back. Finally it empties the log folder and expects the no-log toast.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.stub.OssServer;
import com.landeren.auvandroid.stub.PlatformServer;
import com.landeren.auvandroid.utils.LogUtil;
import com.ralnovo.utils.MMKVUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** J15: the log screen shows the tail of today's log and uploads the log files through OSS. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void showsTheLogTailOnceAndUploadsTheCurrentThenAllFiles() throws Exception {
        AppTestSupport.grantPermissions();
        // Folder the storage server writes into; uploaded files appear in its auv-android-log
        // subfolder, read below as oss.
        File folder = Files.createTempDirectory("oss").toFile();
        PlatformServer platform = new PlatformServer(0, 0);
        OssServer server = new OssServer(0, folder);
        MMKVUtils.getInstance().saveString("serverUrl", platform.start());
        MMKVUtils.getInstance().saveString("ossEndpoint", server.start());
        File oss = new File(folder, "auv-android-log");
        // 12,000 filler characters plus the final line exceed the 10,000 characters the screen
        // shows, so the length check below proves the text is cut to its tail.
        char[] filler = new char[12000];
        Arrays.fill(filler, 'x');
        LogUtil.d("LogTest", new String(filler));
        LogUtil.d("LogTest", "last line");
        // A file from an earlier day in the same log folder: upload-all must send it,
        // upload-current must not.
        File old = new File(SettingConfig.AUV_LOG_PATH_SDCARD_DIR, "2000-01-01_.log");
        Files.write(old.toPath(), "old".getBytes());

        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView log = screen.findViewById(R.id.log_textview);
        AppTestSupport.waitFor(() -> log.getText().toString().contains("last line"));
        // Extra idling gives any second load of the text time to run; the exact length then shows
        // the tail was set once, not appended twice.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(10000, log.getText().length());

        // Today's file name is the date in the log date format, an underscore, then the log name;
        // the current upload must send exactly this one file.
        String current = SettingConfig.AUV_LOG_FILE_SDF.format(new java.util.Date()) + "_" + SettingConfig.AUV_LOG_NAME;
        screen.findViewById(R.id.upload_current_textview).performClick();
        AppTestSupport.waitFor(() -> screen.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[]{current}, oss.list());
        assertTrue(new String(Files.readAllBytes(new File(oss, current).toPath())).contains("last line"));

        screen.findViewById(R.id.upload_all_textview).performClick();
        // Upload-all is done when every file in the log folder, the old one included, is also in
        // the storage folder.
        AppTestSupport.waitFor(() -> Arrays.asList(oss.list()).containsAll(Arrays.asList(old.getParentFile().list())));

        // an empty log folder: nothing to upload, so no upload dialog is left open
        Thread.sleep(1000);
        // Waiting and idling let the previous upload finish on the main looper before the folder
        // is emptied under it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (File file : old.getParentFile().listFiles()) {
            file.delete();
        }
        screen.findViewById(R.id.upload_all_textview).performClick();
        // The toast is read at once after the click, with no wait, so the empty case is answered
        // directly on the click.
        assertEquals(screen.getString(R.string.no_log), ShadowToast.getTextOfLatestToast());
        server.stop();
        platform.stop();
    }
}
