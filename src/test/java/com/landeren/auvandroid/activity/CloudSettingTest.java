/*
 * Robolectric tests for the device and cloud settings screen. setUp starts the stub platform and a
 * stub IoT server, stores that server's address as iotHost and only then builds the screen, so
 * every connection goes to the stubs. The tests cover a scanner-gun barcode entered as key events,
 * the init dialog that downloads the device from the platform, input and network checks, and the
 * version check with its download. The state that results is read from MMKV, the screen's labels,
 * the cell database and the files on disk.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.stub.IotPlatform;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J13: device and cloud settings (scan the triple, init the device from the platform, IoT state, version check). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the downloaded code image
public class CloudSettingTest {
    private final AppTestSupport support = new AppTestSupport();
    private IotPlatform iot;
    private CloudSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        support.start();
        // The IoT stub is built with port 0 and its real port is read back with getPort for
        // iotHost.
        iot = new IotPlatform(0);
        // Saved before the activity is built, so the screen connects to the stub and not to a real
        // host.
        MMKVUtils.getInstance().saveString("iotHost", "127.0.0.1:" + iot.getPort());
        activity = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        support.stop();
        iot.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitConnected() {
        // Connected means both the status label and the deviceConnectState flag in MMKV.
        AppTestSupport.waitFor(() -> text(R.id.connect_state_textview).equals(activity.getString(R.string.connect)));
        assertTrue(MMKVUtils.getInstance().getBoolean("deviceConnectState", false));
    }

    /** The scanner gun types the barcode and Enter. */
    private void scan(String barcode) {
        // Turns each character into the key events the virtual keyboard would send, as a scanner
        // gun types them; the Enter after them ends the barcode.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray())) {
            activity.dispatchKeyEvent(e);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the init dialog, types the device id and secret and confirms. */
    private void initDevice(String id, String secret) {
        activity.findViewById(R.id.right_textview).performClick();
        // The init dialog is found as the newest dialog, so each call works on the one it just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.deviceid_edittext)).setText(id);
        ((TextView) dialog.findViewById(R.id.secret_edittext)).setText(secret);
        dialog.findViewById(R.id.confirm_textview).performClick();
    }

    @Test
    public void scannedDeviceTripleIsSavedAndConnectsToIot() {
        scan("{\"productKey\":\"pk1\",\"deviceName\":\"Dev1\",\"deviceSecret\":\"s1\"}");
        assertEquals("Dev1", MMKVUtils.getInstance().getString("deviceName", ""));
        assertEquals("pk1", text(R.id.product_key_textview));
        assertEquals("s1", text(R.id.device_secret_textview));
        waitConnected();
    }

    @Test
    public void initDeviceFromPlatformStoresCellsDownloadsCodesAndConnects() {
        // A correct device id and init key download the device: one board with 8 cells, saved in
        // the cell database and shown on the screen.
        initDevice(AppTestSupport.DEVICE, AppTestSupport.INIT_KEY);
        waitConnected();
        assertEquals(AppTestSupport.INIT_KEY, MMKVUtils.getInstance().getString("initKey", ""));
        assertEquals(AppTestSupport.DEVICE, text(R.id.deviceid_textview));
        assertEquals(activity.getString(R.string.one_device), text(R.id.device_structure_textview));
        assertEquals("8", text(R.id.cell_sum_textview));
        assertEquals(8, GreenDaoHelper.getInstance(activity).getCellStateList(1).size());

        // J8: the scan screens (1 store, 2 take) show the downloaded codes instead of the default image
        AppTestSupport.waitFor(() -> new File(SettingConfig.AUV_PATH_SDCARD_DIR + "small_take_code.png").exists()
                && new File(SettingConfig.AUV_PATH_SDCARD_DIR + "small_code.png").exists());
        for (int handMeals = 1; handMeals <= 2; handMeals++) {
            CloudMealsActivity scan = Robolectric.buildActivity(CloudMealsActivity.class,
                    new Intent().putExtra("handMeals", handMeals)).setup().get();
            ImageView image = scan.findViewById(R.id.small_program_imageview);
            // Each scan screen's image must come from somewhere other than the default mipmap,
            // which means it used the downloaded file.
            assertNotEquals(R.mipmap.icon_small_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        }

        // the same device again is refused
        initDevice(AppTestSupport.DEVICE, AppTestSupport.INIT_KEY);
        assertEquals(activity.getString(R.string.device_id_same), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initNeedsIdSecretRightKeyAndNetworkAndAScanWithoutNameIsLocal() {
        initDevice("", "");
        assertEquals(activity.getString(R.string.please_input_auv_device_id), ShadowToast.getTextOfLatestToast());
        // Closes the dialog the refused input left open before the next attempt opens a new one.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_imageview).performClick();
        initDevice(AppTestSupport.DEVICE, "");
        assertEquals(activity.getString(R.string.please_input_secret), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_imageview).performClick();
        // A wrong init key makes the download fail; deviceInit stays empty in MMKV.
        initDevice(AppTestSupport.DEVICE, "000000");
        AppTestSupport.waitFor(() -> "设备信息下载失败，请确保网络畅通".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MMKVUtils.getInstance().getString("deviceInit", "").isEmpty());

        // A barcode without deviceName is still accepted and saved under the name auv_local.
        scan("{\"productKey\":\"pk1\",\"deviceSecret\":\"s1\"}");
        assertEquals("auv_local", MMKVUtils.getInstance().getString("deviceName", ""));

        // With no active network, the init button only shows a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.right_textview).performClick();
        assertEquals(activity.getString(R.string.please_check_intrnet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckOffersANewerBuildAndRejectsAForeignApk() {
        // The version check needs an initialised device, which the helper sets up on this
        // activity.
        support.initDevice(activity);
        activity.findViewById(R.id.update_textview).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stub offers version 1.0.2, and the dialog title joins it to the found_new_version
        // text.
        assertEquals(activity.getString(R.string.found_new_version) + "1.0.2",
                ((TextView) dialog.findViewById(R.id.tv_title_custom_dialog)).getText().toString());
        dialog.findViewById(R.id.btn_positive_custom_dialog).performClick();
        assertEquals(activity.getString(R.string.start_update_version), ShadowToast.getTextOfLatestToast());
        // downloaded, then deleted: its package is not this app's
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("CloudSettingActivity").stream()
                .anyMatch(l -> l.msg.contains("mismatch")));
        // The downloaded APK is deleted after the package mismatch is logged, and no install
        // screen is started.
        assertFalse(new File(SettingConfig.AUV_UPDATE_PATH_SDCARD_DIR + "update_auv.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the platform's latest version code at 1, the check finds nothing newer and shows
        // no_update.
        support.platform.latestVersionCode = 1;
        activity.findViewById(R.id.update_textview).performClick();
        AppTestSupport.waitFor(() -> activity.getString(R.string.no_update).equals(ShadowToast.getTextOfLatestToast()));
    }
}
