package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.sim.LockBoardSimulator;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

/** J11: cell management in local mode (lock board simulator) and cloud mode (platform stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CellManageTest {
    private final AppTestSupport support = new AppTestSupport();
    private CellManageActivity screen;

    @Before
    public void setUp() throws Exception {
        support.start();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** Initialises the device, opens cell management from the manage menu and waits for the cloud cell list. */
    private GreenDaoHelper open(int saveMode, int... orderCells) {
        // Stored before the manage screen is built, so cell management opens in the intended mode.
        MMKVUtils.getInstance().saveInt("saveMode", saveMode);
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        support.initDevice(manage);
        for (int cellNo : orderCells) {
            // Every listed cell gets the same code and order number, so cells 3 and 4 in open(1,
            // 3, 4) form one order.
            AppTestSupport.store(cellNo, "5678", "O1", "13800000000");
        }
        manage.findViewById(R.id.cell_manage_textview).performClick();
        Intent intent = shadowOf(manage).getNextStartedActivity();
        // Builds the screen from the intent the manage menu started, so it receives whatever
        // extras that intent carries.
        screen = Robolectric.buildActivity(CellManageActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                && BaseActivity.hardwareControlService != null && BaseActivity.hardwareControlService.isStart());
        return GreenDaoHelper.getInstance(manage);
    }

    private void tap(int... cellNos) {
        RecyclerView grid = screen.findViewById(R.id.cell_recylerview);
        for (int cellNo : cellNos) {
            // Idling first lets the grid lay out its rows; positions are zero-based, so cell 3 is
            // adapter position 2.
            shadowOf(Looper.getMainLooper()).idle();
            grid.findViewHolderForAdapterPosition(cellNo - 1).itemView.findViewById(R.id.cell_status_layout).performClick();
        }
    }

    /** A cell field as the platform holds it. */
    private int cloud(int cellNo, String field) throws Exception {
        // Reads the platform's JSON directly over HTTP and takes entry cellNo - 1 of the first
        // device's cellList as an integer.
        String json = new Scanner(new URL(support.platform.url() + "device/cells?deviceId=" + AppTestSupport.DEVICE).openStream(), "UTF-8").useDelimiter("\\A").next();
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("resultData").get(0).getAsJsonObject()
                .getAsJsonArray("cellList").get(cellNo - 1).getAsJsonObject().get(field).getAsInt();
    }

    @Test
    public void localModeSwitchesLightHeatAndDisinfectionOfTheSelectedCell() {
        // Overrides panel 4 set by start, so the light, heat and disinfection buttons can be used
        // on this board.
        MMKVUtils.getInstance().saveInt("controlPanel", 1);
        GreenDaoHelper db = open(1);
        tap(3);
        for (int button : new int[]{R.id.open_light_button, R.id.open_heat_button, R.id.open_dis_button, R.id.close_light_button}) {
            screen.findViewById(button).performClick();
        }
        LockBoardSimulator.Cell cell = support.board.cell(1, 3);
        // After light on, heat on, disinfection on and light off, cell 3 must end with heat and
        // disinfection on and light off, while cell 2 stays untouched.
        AppTestSupport.waitFor(() -> cell.heat && cell.disinfect && !cell.light);
        assertFalse(support.board.cell(1, 2).heat);
        CellStateModel stored = db.getByCellNo(3);
        assertEquals("light heat disinfect", "0 1 1", stored.getLightOpen() + " " + stored.getHeatingOpen() + " " + stored.getDisinfectOpen());
    }

    @Test
    public void localModeCancelsTheOrderOfTheSelectedCell() {
        GreenDaoHelper db = open(1, 3, 4);
        tap(3);
        // Makes the screen the foreground task, as ServiceUtils.isForeground expects on a device.
        AppTestSupport.onTop(screen);
        screen.findViewById(R.id.cancle_order_button).performClick();
        // Set after the button but before confirming, so the cancel is posted to the platform's
        // hook as well as to device/log; the two bodies must match.
        MMKVUtils.getInstance().saveString("callbackAddress", support.platform.url() + "hook/callback");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive_custom_dialog).performClick();
        // Only cell 3 was tapped, yet cell 4 also opens, since both hold order O1.
        AppTestSupport.waitFor(() -> support.board.cell(1, 3).door && support.board.cell(1, 4).door);
        assertTrue(db.getListByCode("5678").isEmpty());
        assertEquals(0, db.getByCellNo(4).getIsUse());
        AppTestSupport.waitFor(() -> support.received(true).size() == 1 && support.received(false).size() == 1);
        String log = support.received(true).get(0);
        assertTrue(log, log.contains("\"action\":\"Cancel\",\"code\":\"5678\",\"order\":\"O1\"") && log.contains("\"cellNo\":\"3,4\""));
        assertEquals(log, support.received(false).get(0));
    }

    /** Two orders cancelled at once without a callback: one report of all their cells; a later plain open is no cancel. */
    @Test
    public void localModeCancelsTwoOrdersInOneReportAndThenOpensADoorPlainly() throws Exception {
        GreenDaoHelper db = open(1, 3, 4);
        // Cell 5 gets a second order after the screen has loaded, so updateData(0) reloads the
        // grid before the taps.
        AppTestSupport.store(5, "1111", "O2", "13900000000");
        screen.updateData(0);
        tap(3, 5);
        AppTestSupport.onTop(screen);
        screen.findViewById(R.id.cancle_order_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive_custom_dialog).performClick();
        AppTestSupport.waitFor(() -> support.received(true).size() == 1);
        String log = support.received(true).get(0);
        // Three cells across two orders give a single device/log body with cellNo 3,4,5 and num 3;
        // no callbackAddress is set here.
        assertTrue(log, log.contains("\"cellNo\":\"3,4,5\"") && log.contains("\"num\":\"3\""));

        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.updateData(0);
        tap(1);
        screen.findViewById(R.id.open_cell_button).performClick();
        AppTestSupport.waitFor(() -> support.board.cell(1, 1).door && !ShadowDialog.getLatestDialog().isShowing());
        // Leaves time for a late report to arrive; the count must still be one, so a plain open
        // after a cancel is not logged as a cancel.
        Thread.sleep(500);
        assertEquals(1, support.received(true).size());
        assertEquals(0, db.getByCellNo(2).getIsUse());
    }

    /** The selected doors open but locked ones (a lock without network stays local); without hardware nothing is sent. */
    @Test
    public void localModeOpensTheSelectedDoorsButNotLockedOnes() throws Exception {
        GreenDaoHelper db = open(1);
        tap(1, 2);
        // With no active network the lock stays local: the database shows cell 2 locked while the
        // platform still has it unlocked.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.lock_button).performClick();
        assertEquals(1, db.getByCellNo(2).getLockOpen());
        assertEquals(0, cloud(2, "lockOpen"));
        screen.findViewById(R.id.sel_checkbox).performClick();
        screen.findViewById(R.id.open_cell_button).performClick();
        // After the checkbox, cell 8 opens while the locked cells 1 and 2 stay shut.
        AppTestSupport.waitFor(() -> support.board.cell(1, 8).door);
        assertFalse(support.board.cell(1, 1).door || support.board.cell(1, 2).door);
        // panel 4 (lock board without light) offers neither light, heat nor disinfection
        assertFalse(screen.findViewById(R.id.open_light_button).isEnabled() || screen.findViewById(R.id.open_heat_button).isEnabled());

        // With the hardware service stopped, opening is refused with a toast instead of reaching
        // the board.
        BaseActivity.hardwareControlService.stop();
        screen.findViewById(R.id.open_cell_button).performClick();
        assertEquals(screen.getString(R.string.no_connect_hardware), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudModeSwitchesLightAndLocksThroughThePlatform() throws Exception {
        GreenDaoHelper db = open(2);
        // In cloud mode, order cancelling is disabled from the start.
        assertFalse(screen.findViewById(R.id.cancle_order_button).isEnabled());
        tap(1, 2);
        screen.findViewById(R.id.open_light_button).performClick();
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, cloud(1, "lightOpen"));
        assertEquals(1, cloud(2, "lightOpen"));
        assertEquals(0, cloud(3, "lightOpen"));

        screen.findViewById(R.id.lock_button).performClick();
        // Locking is asynchronous here, so the database is polled; the platform must then show
        // cell 1 locked as well.
        AppTestSupport.waitFor(() -> db.getByCellNo(2).getLockOpen() == 1);
        assertEquals(1, cloud(1, "lockOpen"));

        tap(2);
        screen.findViewById(R.id.open_lock_button).performClick();
        // Unlocking after tapping cell 2 reaches cell 2 only; cell 1 stays locked locally.
        AppTestSupport.waitFor(() -> db.getByCellNo(2).getLockOpen() == 0);
        assertEquals(0, cloud(2, "lockOpen"));
        assertEquals(1, db.getByCellNo(1).getLockOpen());
    }
}
