/*
 * Tests the cell-choice screen against the lock-board simulator held by AppTestSupport, which is
 * started and initialised before each test and stopped after it. Each test marks some cells as
 * used with AppTestSupport.store and opens the screen through open with a fixed code, order and
 * phone. It then taps a cell-type layout and checks the next screen's extras, the simulator's door
 * state and the cell records in the GreenDao database. choose waits until the screen finishes and
 * expects the success screen with handMeals set to 1.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6 (saveMode 1): choosing a cell type opens a free cell of it on the lock-board simulator and
 * stores the order there; adding a cell to an order; cancelling an order. The device's cells: 1, 5
 * small, 2, 6 big, 3, 7 heated small, 4, 8 heated big.
 */
@RunWith(RobolectricTestRunner.class)
public class MealsTest {
    private static final String PHONE = "13800001234";
    /**
     * Owns the servers and the simulated board; start in setUp and stop in tearDown bracket each
     * test.
     */
    private final AppTestSupport support = new AppTestSupport();
    /**
     * Database helper read after each action to see which cells are stored as used and with which
     * code, order and user.
     */
    private final GreenDaoHelper dao = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        support.start().initDevice();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The cell choice for code 1234 / order O1 / PHONE, in the foreground. */
    private MealsActivity open(boolean addCell) {
        // addCell tells the screen whether it adds a cell to an existing order; code, order and
        // phone are carried onto the next screen, as the first test checks.
        MealsActivity activity = Robolectric.buildActivity(MealsActivity.class, new Intent()
                .putExtra("mealsCode", "1234").putExtra("orderNumber", "O1")
                .putExtra("mealsMobile", PHONE).putExtra("addCell", addCell)).setup().get();
        AppTestSupport.onTop(activity);
        return activity;
    }

    /** Taps a cell type and waits for the screen to move on to the result. */
    private static Intent choose(MealsActivity activity, int layout) {
        activity.findViewById(layout).performClick();
        // The screen finishes itself once the cell has been opened, so finishing marks the end of
        // the asynchronous open.
        AppTestSupport.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CellMealsSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("handMeals", 0));
        return next;
    }

    private static String text(MealsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingATypeOpensAFreeCellOfItAndStoresTheOrderThere() {
        // Cell 2 is a big cell now in use, so only big cell 6 stays free: the big count reads 1
        // and cell 6 is the one opened. Heated small cells 3 and 7 are both free, so that count
        // reads 2.
        AppTestSupport.store(2, "9999", "O9", null);
        // With both auto flags on, the opened cell is stored with light and heating on, checked
        // below as 1 and 1.
        MMKVUtils.getInstance().saveBoolean("autoLight", true);
        MMKVUtils.getInstance().saveBoolean("autoHeat", true);
        MealsActivity activity = open(false);
        assertEquals(activity.getString(R.string.surplus_cell_count, "1"), text(activity, R.id.normal_big_cell_num_textview));
        assertEquals(activity.getString(R.string.surplus_cell_count, "2"), text(activity, R.id.heat_small_cell_num_textview));

        Intent next = choose(activity, R.id.normal_big_layout);
        assertEquals("6", next.getStringExtra("openCellTips"));
        assertEquals("1234", next.getStringExtra("mealsCode"));
        assertEquals("O1", next.getStringExtra("orderNumber"));
        assertEquals(PHONE, next.getStringExtra("mealsMobile"));
        // Board 1, cell 6: the chosen cell's door is open on the simulator.
        assertTrue(support.board.cell(1, 6).door);
        // The order's code, number and user are stored on that cell's record, which is marked in
        // use.
        CellStateModel cell = dao.getByCellNo(6);
        assertEquals(1, cell.getIsUse());
        assertEquals("1234", cell.getCode());
        assertEquals("O1", cell.getOrderNumber());
        assertEquals(PHONE, cell.getUser());
        assertEquals(1, cell.getLightOpen());
        assertEquals(1, cell.getHeatingOpen());
    }

    @Test
    public void addingACellOpensAnotherCellForTheSameOrder() {
        // Cell 1 already holds order O1, so the screen counts one cell for the order and offers
        // cancelling it.
        AppTestSupport.store(1, "1234", "O1", PHONE);
        MealsActivity activity = open(true);
        assertEquals(activity.getString(R.string.order_already_cell_count, 1), text(activity, R.id.already_use_cell_textview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancle_order_textview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.right_textview).getVisibility());

        String cell = choose(activity, R.id.heat_big_layout).getStringExtra("openCellTips");
        // Heated big cells 4 and 8 are both free, so either may be opened; the order then spans
        // two cells.
        assertTrue(cell.equals("4") || cell.equals("8"));
        assertEquals(2, dao.getListByOrderNumber("O1").size());
    }

    @Test
    public void cancellingAnOrderOpensItsCellsFreesThemAndReportsIt() {
        // The callback hook points at the platform server so the cancel report can be read back
        // from it.
        MMKVUtils.getInstance().saveString("callbackAddress", support.platform.url() + "hook/callback");
        AppTestSupport.store(1, "1234", "O1", PHONE);
        AppTestSupport.store(2, "1234", "O1", PHONE);
        MealsActivity activity = open(true);
        activity.findViewById(R.id.cancle_order_textview).performClick();
        // Confirms the cancel dialog; the cells are only opened and freed after this tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive_custom_dialog).performClick();

        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Both cells of the order, 1 and 2, are opened on board 1.
        assertTrue(support.board.cell(1, 1).door && support.board.cell(1, 2).door);
        assertTrue(dao.getListByOrderNumber("O1").isEmpty());
        // The report arrives asynchronously, so the test waits until exactly one message has been
        // received.
        AppTestSupport.waitFor(() -> support.received(true).size() == 1);
        JsonObject log = JsonParser.parseString(support.received(true).get(0)).getAsJsonObject();
        assertEquals("Cancel", log.get("action").getAsString());
        // cellNo joins the order's cells with a comma, here 1,2, and num counts them, here 2.
        assertEquals("1,2", log.get("cellNo").getAsString());
        assertEquals("2", log.get("num").getAsString());
        assertEquals("O1", log.get("order").getAsString());
        assertEquals(support.received(true), support.received(false));
    }

    @Test
    public void aTypeWithoutFreeCellsOrWithoutHardwareIsToldAndNothingOpens() {
        // Both heated small cells, 3 and 7, are taken, so that type shows zero free cells and a
        // tap only gives the no-cell toast.
        AppTestSupport.store(3, "1", "A", null);
        AppTestSupport.store(7, "2", "B", null);
        MealsActivity activity = open(false);
        assertEquals(activity.getString(R.string.surplus_cell_count, activity.getString(R.string.zero)), text(activity, R.id.heat_small_cell_num_textview));
        activity.findViewById(R.id.heat_small_layout).performClick();
        assertEquals(activity.getString(R.string.no_cell_meals), ShadowToast.getTextOfLatestToast());

        // Clears the guard against quick repeated taps so the next tap is not dropped as coming
        // too soon.
        AppTestSupport.resetFastClick();
        // With the hardware uninitialised, even a type with free cells is refused before any door
        // opens.
        activity.unInitHardWare();
        activity.findViewById(R.id.normal_small_layout).performClick();
        assertEquals(activity.getString(R.string.no_connect_hardware), ShadowToast.getTextOfLatestToast());
        // Doors 1 and 5 (small) and 3 (heated small) stay closed, so neither refused tap reached
        // the board.
        assertTrue(!support.board.cell(1, 1).door && !support.board.cell(1, 5).door && !support.board.cell(1, 3).door);
    }
}
