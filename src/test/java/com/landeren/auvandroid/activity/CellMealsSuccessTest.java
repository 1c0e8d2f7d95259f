/*
 * Robolectric tests for the result screen, started with an intent that carries handMeals (1 store,
 * 2 take), the comma-separated cells and the code, order and mobile. Each test first seeds cells
 * through AppTestSupport.store, then opens the screen and checks its texts, its navigation and the
 * JSON reports the stub platform received. setUp initialises the device and points callbackAddress
 * at the stub's hook before any screen opens. The report helper waits for exact counts on both the
 * callback and the log side. The shared controller lets a test send a second intent to the same
 * activity.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J7: the result screen reports each store or take to the operation log (device/log, saveMode 1)
 * and to the callback hook (callbackAddress), frees taken cells, counts down home and reopens the
 * cell choice to add a cell.
 */
@RunWith(RobolectricTestRunner.class)
public class CellMealsSuccessTest {
    /**
     * Used both as the intent's mealsMobile and as the report's user field, so the two can be
     * compared.
     */
    private static final String PHONE = "13800001234";
    private final AppTestSupport support = new AppTestSupport();
    /**
     * Read after a take to check that the screen freed the cells in the same database it used.
     */
    private final GreenDaoHelper dao = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Kept so that a later step can call newIntent on the activity that is already open.
     */
    private ActivityController<CellMealsSuccessActivity> controller;

    @Before
    public void setUp() throws Exception {
        support.start().initDevice();
        // Stored in MMKV before the activity is built, so every report the screen sends also goes
        // to the stub's hook/callback endpoint.
        MMKVUtils.getInstance().saveString("callbackAddress", support.platform.url() + "hook/callback");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Builds the screen's intent; cells is the opened-cell text, such as "3,5,7", and code, order
     * or mobile may be null for a take by user.
     */
    private static Intent result(int handMeals, String cells, String code, String order, String mobile) {
        return new Intent().putExtra("handMeals", handMeals).putExtra("openCellTips", cells)
                .putExtra("mealsCode", code).putExtra("orderNumber", order).putExtra("mealsMobile", mobile);
    }

    private CellMealsSuccessActivity open(Intent intent) {
        controller = Robolectric.buildActivity(CellMealsSuccessActivity.class, intent);
        CellMealsSuccessActivity activity = controller.setup().get();
        AppTestSupport.onTop(activity);
        return activity;
    }

    /** Waits for the n-th report on the callback and returns it; logs: how many the log holds then. */
    private JsonObject report(int n, int logs) {
        // Both sizes must match exactly; with n 2 and logs 1 this waits for a second callback
        // while the log still holds only the first report.
        AppTestSupport.waitFor(() -> support.received(false).size() == n && support.received(true).size() == logs);
        String callback = support.received(false).get(n - 1);
        // The bodies are compared only when the log got this report too; in saveMode 2 the log
        // stays behind, so index n - 1 would not exist there.
        if (logs == n) {
            assertEquals(callback, support.received(true).get(n - 1));
        }
        return JsonParser.parseString(callback).getAsJsonObject();
    }

    private static String text(CellMealsSuccessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storeIsReportedAsSaveAndTheScreenCountsDownHome() {
        AppTestSupport.store(2, "1234", "O1", PHONE);
        CellMealsSuccessActivity activity = open(result(1, "2", "1234", "O1", PHONE));
        assertEquals(activity.getString(R.string.meals_already_open_cell), text(activity, R.id.title_textview));
        assertEquals(activity.getString(R.string.tips_mobile_meals_finished, "1234", PHONE), text(activity, R.id.meals_tips_textview));
        assertEquals(activity.getString(R.string.cell_opened, "2"), text(activity, R.id.cell_no_textview));
        // After 18 s nothing has started yet, and after 2 s more (20 s in all) MainActivity has,
        // so the countdown ends between those two points.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A single cell for the code is reported as Save; the next test gives the same order two
        // cells and gets SaveAdd.
        JsonObject report = report(1, 1);
        assertEquals("Save", report.get("action").getAsString());
        assertEquals("2", report.get("cellNo").getAsString());
        // num is the cell count, here 1 for the single cell "2".
        assertEquals("1", report.get("num").getAsString());
        assertEquals("1234", report.get("code").getAsString());
        assertEquals("O1", report.get("order").getAsString());
        assertEquals(PHONE, report.get("user").getAsString());
        assertEquals("200", report.get("resultCode").getAsString());
        assertEquals(AppTestSupport.DEVICE, report.get("device").getAsString());
    }

    @Test
    public void anOrderWithSeveralCellsIsSaveAddAndAddCellReopensTheCellChoice() {
        // Two cells under order O1, so the report lists both, "1,2", although the intent names
        // only cell 2.
        AppTestSupport.store(1, "1234", "O1", null);
        AppTestSupport.store(2, "1234", "O1", null);
        CellMealsSuccessActivity activity = open(result(1, "2", "1234", "O1", null));
        assertEquals(activity.getString(R.string.tips_meals_finished), text(activity, R.id.meals_tips_textview));
        JsonObject report = report(1, 1);
        assertEquals("SaveAdd", report.get("action").getAsString());
        assertEquals("1,2", report.get("cellNo").getAsString());

        activity.findViewById(R.id.add_cell_textview).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MealsActivity.class.getName(), next.getComponent().getClassName());
        // The add-cell button passes the same code and order back to the cell choice, flagged with
        // addCell.
        assertTrue(next.getBooleanExtra("addCell", false));
        assertEquals("1234", next.getStringExtra("mealsCode"));
        assertEquals("O1", next.getStringExtra("orderNumber"));
    }

    @Test
    public void takeFreesTheCellsAndReportsTheirOrdersByUserOrByCode() {
        AppTestSupport.store(3, "5678", "O1", PHONE);
        AppTestSupport.store(5, "5678", "O2", PHONE);
        AppTestSupport.store(7, "5679", "O2", PHONE);
        // Cells 3 and 5 share code 5678, and cell 7 has 5679, but all three belong to PHONE, so a
        // take by user covers them: num is 3, and orders holds O1 and O2 once each.
        CellMealsSuccessActivity activity = open(result(2, "3,5,7", null, null, PHONE));
        assertEquals(activity.getString(R.string.take_meals_already_open_cell), text(activity, R.id.title_textview));
        // The add-cell button is hidden on a take.
        assertEquals(View.GONE, activity.findViewById(R.id.add_cell_textview).getVisibility());
        JsonObject report = report(1, 1);
        assertEquals("TakeByUser", report.get("action").getAsString());
        assertEquals("3", report.get("num").getAsString());
        JsonArray orders = report.getAsJsonArray("orders");
        assertEquals(2, orders.size());
        assertEquals("O1", orders.get(0).getAsJsonObject().get("order").getAsString());
        assertEquals("O2", orders.get(1).getAsJsonObject().get("order").getAsString());
        // After the take no cell is listed for the user any more.
        assertTrue(dao.getListByUser(PHONE).isEmpty());

        // Outside saveMode 1 only the callback hears of it.
        AppTestSupport.store(1, "1111", "O3", null);
        // Switching to saveMode 2 before the new intent means this take reaches the callback only,
        // so the log stays at 1 while the callbacks reach 2.
        MMKVUtils.getInstance().saveInt("saveMode", 2);
        controller.newIntent(result(2, "1", "1111", null, null));
        report = report(2, 1);
        assertEquals("TakeByCode", report.get("action").getAsString());
        assertEquals("1111", report.getAsJsonArray("orders").get(0).getAsJsonObject().get("code").getAsString());
        // A take by code marks cell 1 as no longer in use.
        assertEquals(0, dao.getByCellNo(1).getIsUse());

        // every expected door opened, but no result names a stored cell: the take is still reported
        activity.openDoorCount = 1;
        EventBus.getDefault().post(new MessageEvent("openCellSuccess", ""));
        // This third report still leaves the log at 1, since saveMode 2 is still set.
        assertEquals("0", report(3, 1).get("num").getAsString());
    }
}
