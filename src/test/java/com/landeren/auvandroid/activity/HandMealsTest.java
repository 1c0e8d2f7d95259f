/*
 * Robolectric tests for the keypad screen in local mode, where the lock board is a simulator
 * driven by AppTestSupport. The intent's handMeals picks the mode: 1 stores, where a code or phone
 * number leads to the cell choice, and 2 takes, where a code opens its cells and leads to the
 * result screen. MMKV keys set before the screen opens change its behaviour: frontVerifyAddress,
 * saveMeals, takeMealsCodeType and autoLight. confirm returns the next started intent, or null
 * when the screen refuses the input or is still waiting.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J5: the keypad screen stores and takes in local mode (saveMode 1) on the lock-board simulator. */
@RunWith(RobolectricTestRunner.class)
public class HandMealsTest {
    private final AppTestSupport support = new AppTestSupport();
    /**
     * Kept so that a test can switch the open screen between take and store with newIntent.
     */
    private ActivityController<HandMealsActivity> controller;

    @Before
    public void setUp() throws Exception {
        support.start().initDevice();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The keypad screen (1 store, 2 take), in the foreground. */
    private HandMealsActivity open(int handMeals) {
        controller = Robolectric.buildActivity(HandMealsActivity.class, new Intent().putExtra("handMeals", handMeals));
        HandMealsActivity activity = controller.setup().get();
        AppTestSupport.onTop(activity);
        return activity;
    }

    /** Types on the keypad, confirms and returns the screen started next. */
    private static Intent confirm(HandMealsActivity activity, String digits) {
        AppTestSupport.type(activity, digits);
        activity.findViewById(R.id.key_confirm).performClick();
        // Null means nothing has been started yet, either because the input was refused or because
        // an answer is still pending.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storeByCodeGoesToTheCellChoiceWithTheCode() {
        Intent next = confirm(open(1), "1234");
        assertEquals(MealsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1234", next.getStringExtra("mealsCode"));
        assertNull(next.getStringExtra("mealsMobile"));
        // A store by code with no order given gets a generated order number of 21 characters.
        assertEquals(21, next.getStringExtra("orderNumber").length());
    }

    @Test
    public void storeByCodeIsVerifiedByTheHookFirstWhenOneIsSet() {
        MMKVUtils.getInstance().saveString("frontVerifyAddress", support.platform.url() + "hook/verify");
        HandMealsActivity activity = open(1);
        // With a verify hook set, confirm starts nothing at once; the cell choice follows only
        // after the hook answers and the screen finishes.
        assertNull(confirm(activity, "1234")); // not before the hook has answered
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals("1234", shadowOf(activity).getNextStartedActivity().getStringExtra("mealsCode"));
    }

    @Test
    public void storeByPhoneGetsAGeneratedCodeOrTheLastDigitsWhenFree() {
        // saveMeals 2 turns the input into a phone number; the code is then generated as four
        // digits.
        MMKVUtils.getInstance().saveInt("saveMeals", 2);
        Intent next = confirm(open(1), "13800001234");
        assertEquals("13800001234", next.getStringExtra("mealsMobile"));
        assertTrue(next.getStringExtra("mealsCode").matches("\\d{4}"));

        // takeMealsCodeType 2 uses the phone's last four digits, 1234, while no cell holds that
        // code; once cell 1 stores 1234, another four-digit code is generated.
        MMKVUtils.getInstance().saveInt("takeMealsCodeType", 2);
        assertEquals("1234", confirm(open(1), "13800001234").getStringExtra("mealsCode"));
        AppTestSupport.store(1, "1234", "O1", null);
        String code = confirm(open(1), "13800001234").getStringExtra("mealsCode");
        assertTrue(code.matches("\\d{4}") && !code.equals("1234"));
    }

    @Test
    public void takeByCodeOpensEveryCellOfTheCodeAndEndsOnSuccess() {
        AppTestSupport.store(3, "5678", "O1", "13800001234");
        AppTestSupport.store(5, "5678", "O2", "13800001234");
        GreenDaoHelper dao = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());
        // Cell 3's light is on and autoLight is set, so the take must also switch it off, as
        // checked at the end.
        dao.updateCellLightState(3, 1);
        MMKVUtils.getInstance().saveBoolean("autoLight", true);
        HandMealsActivity activity = open(2);
        AppTestSupport.type(activity, "5678");
        activity.findViewById(R.id.key_confirm).performClick();
        AppTestSupport.waitFor(activity::isFinishing);
        // Both doors of code 5678, on cells 3 and 5 of board 1, are opened on the simulator.
        assertTrue(support.board.cell(1, 3).door && support.board.cell(1, 5).door);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CellMealsSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("handMeals", 0));
        assertEquals("3,5", next.getStringExtra("openCellTips"));
        assertEquals("5678", next.getStringExtra("mealsCode"));
        // The order passed on is O2, the one stored last for the code.
        assertEquals("O2", next.getStringExtra("orderNumber"));
        assertEquals(0, dao.getByCellNo(3).getLightOpen());
    }

    @Test
    public void emptyShortWrongUnknownAndTakenInputIsToldAndNothingOpens() {
        HandMealsActivity activity = open(2);
        assertNull(confirm(activity, ""));
        assertEquals(activity.getString(R.string.please_input_take_meals_code), ShadowToast.getTextOfLatestToast());
        AppTestSupport.type(activity, "1239");
        // The delete key leaves nothing to confirm here, so the same empty-input toast follows.
        activity.findViewById(R.id.key_del).performClick();
        assertNull(confirm(activity, ""));
        assertEquals(activity.getString(R.string.please_input_take_meals_code), ShadowToast.getTextOfLatestToast());
        // A single digit is not refused as short; it is looked up and no order is found.
        assertNull(confirm(activity, "4"));
        assertEquals(activity.getString(R.string.no_found_order), ShadowToast.getTextOfLatestToast());

        AppTestSupport.store(1, "1234", "O1", null);
        // The same activity is switched to store mode by a new intent, now with code 1234 already
        // stored in cell 1.
        controller.newIntent(new Intent().putExtra("handMeals", 1));
        assertNull(confirm(activity, ""));
        assertEquals(activity.getString(R.string.code_is_already_exist), ShadowToast.getTextOfLatestToast());
        // After the hardware is uninitialised, confirming reports that no hardware is connected.
        activity.unInitHardWare();
        assertNull(confirm(activity, ""));
        assertEquals(activity.getString(R.string.no_connect_hardware), ShadowToast.getTextOfLatestToast());

        MMKVUtils.getInstance().saveInt("saveMeals", 2);
        controller.newIntent(new Intent().putExtra("handMeals", 1));
        // In phone mode the input hint asks for a mobile number, and an empty entry is refused as
        // a wrong number.
        assertEquals(activity.getString(R.string.please_input_meals_mobile), ((EditText) activity.findViewById(R.id.code_num_edit)).getHint().toString());
        assertNull(confirm(activity, ""));
        assertEquals(activity.getString(R.string.mobile_wrong), ShadowToast.getTextOfLatestToast());
        // None of the refused inputs opened cell 1's door.
        assertTrue(!support.board.cell(1, 1).door);
        // After 21 s with no input, the screen closes by itself.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
