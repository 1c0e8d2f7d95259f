/*
 * Drives the app's start-up path under Robolectric: the application itself, then the
 * WelcomeActivity splash screen, then MainActivity as the home screen. Each test checks what that
 * path leaves behind in the MMKV store, the GreenDao database, the intents it started and the
 * dialogs it showed. Tests that need the simulated board create an AppTestSupport and start it,
 * and some also call initDevice, before building MainActivity, so the board is ready when the
 * screen starts the hardware service. tearDown stops that support afterwards. The screens read
 * settings when they are built or clicked, so each test saves the keys it relies on before that
 * point.
 */
package com.landeren.auvandroid.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.landeren.auvandroid.AUVApplication;
import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.service.JobService;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.hardware.SiEnHardwareService;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 application start-up, J2 what every screen does, J3 splash and first-run defaults, J4 home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
    /**
     * This is the singleton store the screens themselves read, so a value saved here is seen by
     * any activity built afterwards.
     */
    private final MMKVUtils mmkv = MMKVUtils.getInstance();
    private AppTestSupport support;

    @After
    public void tearDown() {
        // Only the tests that needed the simulated board created a support, so in the others there
        // is nothing to stop.
        if (support != null) {
            support.stop();
        }
    }

    /** The next screen the app started, as "Class:handMeals". */
    private static String started(android.app.Activity activity) {
        // The result is null when no screen was started. Otherwise it is the class name relative
        // to the package plus the handMeals extra, read as 0 when absent; for example, the store
        // entry gives ".activity.HandMealsActivity:1".
        Intent i = AppTestSupport.nextScreen(activity);
        return i == null ? null : i.getComponent().getShortClassName() + ":" + i.getIntExtra("handMeals", 0);
    }

    @Test
    public void appStartOpensSettingsAndDatabaseAndStartsJobService() {
        // JobService starts only when the settings store, the database and Bugly came up first
        AUVApplication app = AUVApplication.getInstance();
        // In a fresh run the database opened at start-up holds no devices yet.
        assertTrue(GreenDaoHelper.getInstance(app).getAllDeviceList().isEmpty());
        assertEquals(JobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashWritesFirstRunDefaultsOnceAndOpensHomeAfterTwoSeconds() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(101, shadowOf(welcome).getLastRequestedPermission().requestCode); // every screen asks
        // These are the first-run defaults written by the splash screen: both home entries
        // switched on, the serial port, the custom type and the password file.
        assertTrue(mmkv.getBoolean("homeMeals", false) && mmkv.getBoolean("homeTakeMeals", false));
        assertEquals("/dev/ttyS4", mmkv.getString("serialPort", ""));
        assertEquals(100, mmkv.getInt("customType", 0));
        assertEquals("666666", new String(Files.readAllBytes(Paths.get(SettingConfig.AUV_PASS_PATH_SDCARD_DIR + SettingConfig.AUV_PASS_NAME))));
        // After 1800 ms nothing has started, and after 200 ms more (2000 ms in total) MainActivity
        // has started, so the splash delay lies in that last step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(started(welcome));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The splash screen passes no handMeals extra, so it reads as 0.
        assertEquals(".activity.MainActivity:0", started(welcome));
        assertTrue(welcome.isFinishing());

        // On a second launch the changed port survives, which shows the defaults are written only
        // when not already set.
        mmkv.saveString("serialPort", "/dev/ttyS1");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("/dev/ttyS1", mmkv.getString("serialPort", ""));
    }

    @Test
    public void everyScreenSetsOrientationRestoresCellStatesAndStartsTheBoard() throws Exception {
        support = new AppTestSupport().start();
        support.initDevice();
        AUVCabinetCellStatus status = new AUVCabinetCellStatus();
        status.setCellLightOpen(true);
        status.setCellHeatingOpen(true);
        // The status is stored under the cell number as its key. Here cell 3 has light and heating
        // on and disinfection left unset.
        mmkv.putObject("3", status, AUVCabinetCellStatus.class);
        mmkv.saveBoolean("isVertical", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // MainActivity copies the stored status into cell 3's database row, turning each flag into
        // 1 or 0. Disinfection was never set, so it stays 0.
        CellStateModel cell = GreenDaoHelper.getInstance(main).getByCellNo(3);
        assertEquals(1, cell.getLightOpen());
        assertEquals(1, cell.getHeatingOpen());
        assertEquals(0, cell.getDisinfectOpen());
        // The hardware service is held in a static field on BaseActivity, and the home screen has
        // both created and started it.
        assertTrue(BaseActivity.hardwareControlService instanceof SiEnHardwareService);
        assertTrue(BaseActivity.hardwareControlService.isStart());
    }

    @Test
    public void splitScreenBoardsAreNumberedOneAfterAnother() throws Exception {
        support = new AppTestSupport().start();
        // This defines one main board with three boards of 2 cells each. Cells are numbered across
        // the boards in order: 1–2, then 3–4, then 5–6. Door 5 is therefore board 3, cell 1.
        mmkv.saveString("deviceInit", "{\"struct\":[{\"mainBoard\":1,\"boardList\":[{\"cellNum\":2},{\"cellNum\":2},{\"cellNum\":2}]}]}");
        Robolectric.buildActivity(MainActivity.class).setup();
        BaseActivity.hardwareControlService.openDoor(5);
        // The test blocks until the simulated board reports that cell's door open.
        AppTestSupport.waitFor(() -> support.board.cell(3, 1).door);
    }

    @Test
    public void homeFollowsItsSettingsAndOpensStoreTakeScreensAndDeviceId() {
        mmkv.saveString("deviceName", "AUV001");
        mmkv.saveBoolean("homeMeals", true);
        mmkv.saveString("customerPhone", "400-1");
        mmkv.saveInt("homeScan", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.meals_imageview).getVisibility());
        // homeTakeMeals is not saved in this test, so the take-out entry stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.take_out_imageview).getVisibility());
        assertEquals(main.getString(R.string.phone_title) + "400-1", ((TextView) main.findViewById(R.id.phone_textview)).getText().toString());
        // With homeScan set to 1, the bottom text shows the mini-program guide.
        assertEquals(main.getString(R.string.guide_small_program), ((TextView) main.findViewById(R.id.save_mode_textview)).getText().toString());

        main.findViewById(R.id.meals_imageview).performClick();
        assertEquals(".activity.HandMealsActivity:1", started(main));
        // performClick runs the listener even on a GONE view, which is how the hidden take-out
        // path is reached here.
        main.findViewById(R.id.take_out_imageview).performClick();
        assertEquals(".activity.HandMealsActivity:2", started(main));
        // saveMode is read at click time. The already-built screen switches the store entry to
        // CloudMealsActivity without being rebuilt.
        mmkv.saveInt("saveMode", 2);
        main.findViewById(R.id.meals_imageview).performClick();
        assertEquals(".activity.CloudMealsActivity:1", started(main));

        // A long press on the device area shows the saved device name in a dialog.
        main.findViewById(R.id.device_view).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.device_is) + "AUV001", ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString());
    }

    @Test
    public void homeWithoutDeviceIdSaysSoAndLeadsToCloudSettings() {
        mmkv.saveInt("homeScan", 0);
        mmkv.saveBoolean("hidePhone", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // homeScan 0 hides the bottom layout, and hidePhone hides the phone line.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.phone_textview).getVisibility());
        // No deviceName is saved in this test, so the home screen opens the init prompt as soon as
        // it starts.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.please_init_device), ((TextView) prompt.findViewById(R.id.tv_title_custom_dialog)).getText().toString());
        main.findViewById(R.id.device_view).performLongClick();
        // Without a device id, the long press shows a toast instead of the dialog.
        assertEquals(main.getString(R.string.no_set_deviceid), ShadowToast.getTextOfLatestToast());
        // Confirming the prompt opens the cloud settings, finishes the home screen and dismisses
        // the dialog.
        prompt.findViewById(R.id.btn_positive_custom_dialog).performClick();
        assertEquals(".activity.CloudSettingActivity:0", started(main));
        assertTrue(main.isFinishing());
        assertFalse(prompt.isShowing());
    }
}
