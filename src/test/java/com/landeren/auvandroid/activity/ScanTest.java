/*
 * Tests how the home screen reacts to codes typed by a barcode scanner and to cloud
 * re-initialisation. Before each test the support servers start, the device name is saved, the
 * home screen opens, the device is initialised against it and the test waits for the hardware
 * control service to run. scan sends text as key events and then Enter. next clears found and
 * waits until started records a newly started screen, so each call returns only a screen started
 * after it. Tests check the next screen's extras, simulated door states, toasts and what the
 * platform server received.
 */
package com.landeren.auvandroid.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.utils.MMKVUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 barcode-scanner flows on the home screen, J21 cloud re-initialisation and door results. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final AppTestSupport support = new AppTestSupport();
    private final MMKVUtils mmkv = MMKVUtils.getInstance();
    private MainActivity main;
    /**
     * Screen recorded by started; null until one is seen.
     */
    private Intent found;

    @Before
    public void setUp() throws Exception {
        support.start();
        mmkv.saveString("deviceName", AppTestSupport.DEVICE);
        main = home();
        support.initDevice(main);
        // Waits until the hardware control service reports it has started before any test scans.
        AppTestSupport.waitFor(() -> BaseActivity.hardwareControlService.isStart());
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.onTop(main);
        return main;
    }

    /** The scanner gun types the text and Enter into the home screen. */
    private void scan(String text) {
        // Clears the quick-repeat guard so a scan right after another is not dropped.
        AppTestSupport.resetFastClick();
        // The virtual keyboard map turns each character into key events, the way the scanner's
        // keystrokes reach the screen.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            main.dispatchKeyEvent(e);
        }
        // Enter ends the code; only its key-down event is sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Whether a screen of the app was started; it is kept in found. */
    private boolean started() {
        // Short-circuits: once found is set it stays set, so repeated polling keeps the first
        // screen seen.
        return found != null || (found = AppTestSupport.nextScreen(main)) != null;
    }

    /** Waits for the next screen of the app. */
    private Intent next() {
        // Resets found so a screen left from an earlier call is not returned again.
        found = null;
        AppTestSupport.waitFor(this::started);
        return found;
    }

    private static void waitForToast(String text) {
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cloudReinitStoresCellsRestartsBoardAndRefreshesPhoneUnlessACellHoldsAnOrder() throws Exception {
        // After init every cell is free, and the cell count, device structure and phone line are
        // stored and shown.
        assertEquals(AppTestSupport.CELLS, GreenDaoHelper.getInstance(main).getNoUseCell().size());
        assertEquals(String.valueOf(AppTestSupport.CELLS), mmkv.getString("cellCount", ""));
        assertEquals(main.getString(R.string.one_device), mmkv.getString("deviceStruct", ""));
        assertEquals(main.getString(R.string.phone_title) + "400-000-0000",
                ((TextView) main.findViewById(R.id.phone_textview)).getText().toString());

        // Cell 3 now holds an order, so the next sync must keep it as used instead of resetting
        // the cells.
        AppTestSupport.store(3, "4321", "o1", null);
        main.syncCellInfoListener();
        // The sleep lets the sync reply arrive, then idling runs its main-thread work before the
        // database is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GreenDaoHelper.getInstance(main).getUseCell().size());

        // Freeing cell 3 again and saving a bad initKey makes the next sync fail with the
        // platform's refusal toast.
        GreenDaoHelper.getInstance(main).initCellStateModel(3);
        mmkv.saveString("initKey", "bad");
        main.syncCellInfoListener();
        waitForToast("设备不存在或密钥错误");
    }

    @Test
    public void standardSaveCodesOpenTheStoreScreenAfterTheVerifyHook() {
        // A JSON Save code carrying code, order and user opens the store screen for a new order,
        // with addCell false.
        scan("{\"action\":\"Save\",\"code\":\"4321\",\"order\":\"o1\",\"user\":\"13800000000\"}");
        Intent meals = next();
        assertEquals(MealsActivity.class.getName(), meals.getComponent().getClassName());
        assertFalse(meals.getBooleanExtra("addCell", true));
        assertEquals("4321", meals.getStringExtra("mealsCode"));
        assertEquals("o1", meals.getStringExtra("orderNumber"));
        assertEquals("13800000000", meals.getStringExtra("mealsMobile"));

        // Cell 3 holds order o1 with code 4321, so SaveAdd for o1 carries that stored code onto
        // the add-cell screen.
        AppTestSupport.store(3, "4321", "o1", null);
        scan("{\"action\":\"SaveAdd\",\"order\":\"o1\"}");
        meals = next();
        assertTrue(meals.getBooleanExtra("addCell", false));
        assertEquals("4321", meals.getStringExtra("mealsCode"));

        // With a verify hook set, each Save is first checked by the platform: o2 passes, while o3
        // is refused with the hook's message.
        mmkv.saveString("frontVerifyAddress", support.platform.url() + "hook/verify");
        scan("{\"action\":\"Save\",\"code\":\"5555\",\"order\":\"o2\"}");
        assertEquals("5555", next().getStringExtra("mealsCode"));
        scan("{\"action\":\"Save\",\"order\":\"o3\"}");
        waitForToast("验证未通过");
    }

    @Test
    public void takeCodesOpenTheDoorsAndTheHomeScreenShowsSuccess() {
        // Two cells hold code 4321 for the same user, so one take code opens both doors and the
        // success screen lists 3,5.
        AppTestSupport.store(3, "4321", "o1", "13800000000");
        AppTestSupport.store(5, "4321", "o1", "13800000000");
        scan("{\"action\":\"TakeByCode\",\"code\":\"4321\"}");
        Intent success = next();
        assertEquals(CellMealsSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("3,5", success.getStringExtra("openCellTips"));
        assertEquals("4321", success.getStringExtra("mealsCode"));
        assertTrue(support.board.cell(1, 3).door && support.board.cell(1, 5).door);
        // The home screen finishes on success, so a new one is opened before each later scan.
        assertTrue(main.isFinishing());

        // Both doors are shut again so the take by user starts from closed cells.
        support.board.closeDoor(3);
        support.board.closeDoor(5);
        main = home();
        scan("{\"action\":\"TakeByUser\",\"user\":\"13800000000\"}");
        success = next();
        assertEquals("3,5", success.getStringExtra("openCellTips"));
        assertEquals("13800000000", success.getStringExtra("mealsMobile"));

        main = home();
        // A door-failure event posted on the bus is shown as a toast naming the cell.
        EventBus.getDefault().post(new MessageEvent("openCellFail", "5"));
        assertEquals(String.format(main.getString(R.string.open_cell_fail), "5"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rawCodesStoreOrTakeWhenAllowedWrongCodesAreRefusedAndTestModeIgnoresScans() {
        // Without custom scanning a raw non-JSON code is refused, and so is a JSON code with an
        // unknown action.
        scan("ABC123");
        waitForToast(main.getString(R.string.qr_code_wrong));
        // Cleared so the next wait cannot be met by the earlier toast with the same text.
        ShadowToast.reset();
        scan("{\"action\":\"Open\"}");
        waitForToast(main.getString(R.string.qr_code_wrong));
        // A take code that matches no stored cell gives the not-found toast.
        scan("{\"action\":\"TakeByCode\",\"code\":\"9999\"}");
        waitForToast(main.getString(R.string.no_found_order));

        // With custom scanning on, a raw code serves as both order number and code for storing;
        // once cell 2 holds it, the same scan takes it out instead.
        mmkv.saveBoolean("mealsScanCustom", true);
        scan("ABC123");
        Intent meals = next();
        assertEquals("ABC123", meals.getStringExtra("orderNumber"));
        assertEquals("ABC123", meals.getStringExtra("mealsCode"));
        AppTestSupport.store(2, "ABC123", "ABC123", null);
        scan("ABC123");
        assertEquals("2", next().getStringExtra("openCellTips"));

        main = home();
        // Fills every cell so the next Save finds none free.
        for (int cell = 1; cell <= AppTestSupport.CELLS; cell++) {
            AppTestSupport.store(cell, "c" + cell, "o" + cell, null);
        }
        scan("{\"action\":\"Save\",\"code\":\"7777\"}");
        waitForToast(main.getString(R.string.no_use_cell));

        // In save mode 2 scans are ignored: after idling no toast has been shown.
        mmkv.saveInt("saveMode", 2);
        ShadowToast.reset();
        scan("ABC123");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scansAreOnlyForwardedWhenAScanHookIsSet() {
        // With a scan hook set, the scan is posted to the platform with the device id and shown in
        // a dialog numbered from the first scan.
        mmkv.saveString("scanCodeCallbackAddress", support.platform.url() + "hook/scan");
        scan("ABC123");
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("第1条：ABC123", ((TextView) dialog.findViewById(R.id.tv_content_custom_dialog)).getText().toString());
        assertTrue(support.received(false).get(0).contains("\"deviceId\":\"AUV001\""));
        // No screen is started for a forwarded scan.
        assertFalse(started());
    }
}
