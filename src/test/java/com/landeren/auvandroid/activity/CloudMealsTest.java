/*
 * Robolectric tests for storing and taking in cloud mode, where the stub platform keeps the orders
 * and the free cell counts. setUp sets saveMode 2 before the device is initialised through a
 * keypad screen. The helpers chain into each other: keypad types a code on HandMealsActivity and
 * confirms, next waits for that screen to finish and returns the intent it started, meals builds
 * the cell-type screen from it and waits for the platform's free count, and store clicks a cell
 * type and returns the success intent. Toast texts are checked exactly, including the platform's
 * own messages.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J5/J6/J8 in cloud mode (saveMode 2): store through a platform order, take by code, 30007 to pay-by-scan. */
@RunWith(RobolectricTestRunner.class)
public class CloudMealsTest {
    private final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        // saveMode must be set before initDevice, so the device is set up for cloud mode.
        support.start();
        MMKVUtils.getInstance().saveInt("saveMode", 2);
        support.initDevice(Robolectric.buildActivity(HandMealsActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** Types the code on the keypad screen (1 store, 2 take) and confirms. */
    private static HandMealsActivity keypad(int handMeals, String code) {
        HandMealsActivity activity = Robolectric.buildActivity(HandMealsActivity.class,
                new Intent().putExtra("handMeals", handMeals)).setup().get();
        AppTestSupport.type(activity, code);
        activity.findViewById(R.id.key_confirm).performClick();
        return activity;
    }

    /** The screen the activity goes to when it finishes. */
    private static Intent next(Activity activity) {
        // Waits for the screen to finish because the platform answers asynchronously; only then
        // has the next activity been started.
        AppTestSupport.waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The cell-type screen for a code to store, once the platform's free count of the type shows. */
    private static MealsActivity meals(String code, int count, String free) {
        MealsActivity meals = Robolectric.buildActivity(MealsActivity.class, next(keypad(1, code))).setup().get();
        TextView counts = meals.findViewById(count);
        // Waits until the count label shows the expected free number, which means the platform's
        // answer has reached the screen.
        AppTestSupport.waitFor(() -> counts.getText().toString().equals(meals.getString(R.string.surplus_cell_count, free)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the fast-click guard
        return meals;
    }

    /** Stores the code in a cell of the type; returns the success screen's intent. */
    private static Intent store(String code, int layout, int count, String free) {
        MealsActivity meals = meals(code, count, free);
        meals.findViewById(layout).performClick();
        return next(meals);
    }

    @Test
    public void storeCreatesAPlatformOrderAndTakeByCodeOpensItsCell() {
        // The platform reports 2 free big normal cells, and cell "2" is the one opened for code
        // 4321.
        Intent stored = store("4321", R.id.normal_big_layout, R.id.normal_big_cell_num_textview, "2");
        assertEquals(CellMealsSuccessActivity.class.getName(), stored.getComponent().getClassName());
        assertEquals(1, stored.getIntExtra("handMeals", 0));
        assertEquals("2", stored.getStringExtra("openCellTips"));
        assertEquals("4321", stored.getStringExtra("mealsCode"));

        // Taking by the same code opens the cell that the store used.
        Intent taken = next(keypad(2, "4321"));
        assertEquals(CellMealsSuccessActivity.class.getName(), taken.getComponent().getClassName());
        assertEquals("2", taken.getStringExtra("openCellTips"));

        // third-party take (takeMealsMode ≠ 1) goes through apiTakeByCode
        store("8765", R.id.heat_small_layout, R.id.heat_small_cell_num_textview, "2");
        // takeMealsMode 2 sends the take through the third-party path; the heat small cell stored
        // just before is cell "3".
        MMKVUtils.getInstance().saveInt("takeMealsMode", 2);
        assertEquals("3", next(keypad(2, "8765")).getStringExtra("openCellTips"));
    }

    @Test
    public void unpaidOrderLeadsToThePayByScanScreen() {
        store("5555", R.id.normal_small_layout, R.id.normal_small_cell_num_textview, "2");
        // Marks the stored order as unpaid with an amount of 3.50, so the take is refused and the
        // pay-by-scan screen opens with that amount.
        support.platform.setUnpaid(AppTestSupport.DEVICE, "5555", "3.50");
        Intent pay = next(keypad(2, "5555"));
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals(CloudMealsActivity.class.getName(), pay.getComponent().getClassName());

        ActivityController<CloudMealsActivity> controller = Robolectric.buildActivity(CloudMealsActivity.class, pay).setup();
        CloudMealsActivity scan = controller.get();
        assertEquals(scan.getString(R.string.scan_take_meals), ((TextView) scan.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(scan.getString(R.string.scan_cloud_take_meals, "3.50"),
                ((TextView) scan.findViewById(R.id.meals_type_textview)).getText().toString());
        // the open screen shows the amount of a new intent
        controller.newIntent(new Intent(pay).putExtra("money", "4.20"));
        assertEquals(scan.getString(R.string.scan_cloud_take_meals, "4.20"),
                ((TextView) scan.findViewById(R.id.meals_type_textview)).getText().toString());
        for (int s = 0; s < 20; s++) { // the countdown closes the screen after 20 s
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(true, scan.isFinishing());
    }

    @Test
    public void codeInUseIsReplacedFullTypeAndUnknownCodeAreRefused() {
        store("4321", R.id.normal_big_layout, R.id.normal_big_cell_num_textview, "2");
        // The second store of 4321 (one big cell left free) is answered with a new code, which the
        // toast names.
        String code = store("4321", R.id.normal_big_layout, R.id.normal_big_cell_num_textview, "1").getStringExtra("mealsCode");
        assertNotEquals("4321", code);
        assertEquals("输入的存餐码已存在，已生成新的存餐码：" + code, ShadowToast.getTextOfLatestToast());

        // With a free count of 0, clicking the type only shows the no_cell toast and starts
        // nothing.
        MealsActivity full = meals("1111", R.id.normal_big_cell_num_textview, "0");
        full.findViewById(R.id.normal_big_layout).performClick();
        assertEquals(full.getString(R.string.no_cell), ShadowToast.getTextOfLatestToast());

        keypad(2, "9999");
        // The refusal of an unknown take code arrives asynchronously, so the test waits for the
        // toast.
        AppTestSupport.waitFor(() -> "取餐码不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
