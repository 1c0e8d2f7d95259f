/*
 * Checks that each control of the mode-settings screen writes its MMKV key and shows or hides its
 * dependent sections. Before each test the welcome screen runs for two seconds of looper time so
 * its first-run defaults exist, its started screens are cleared, and then the settings screen
 * opens. press holds the pressed state around a click, and answer taps confirm or cancel in the
 * latest custom dialog. assertRestartRequested checks that the last started service is
 * killSelfService carrying the package name, then clears the list. The last test also runs that
 * service and expects it to reopen the welcome screen.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.service.killSelfService;
import com.ralnovo.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** J12: every control of the mode settings saves its key; orientation and language restart the app. */
@RunWith(RobolectricTestRunner.class)
public class ModeSettingTest {
    private Application app;
    private MMKVUtils mmkv;
    private ModeSettingActivity screen;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.grantPermissions();
        mmkv = MMKVUtils.getInstance();
        // as a user comes to it: after the splash's first-run defaults (serialPort /dev/ttyS4, maybe not listed here)
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Two seconds of main-looper time let the welcome screen's delayed work run before the
        // settings screen opens.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Drops the screen the welcome screen started, so started-activity checks in the tests see
        // only their own.
        shadowOf(app).clearNextStartedActivities();
        screen = Robolectric.buildActivity(ModeSettingActivity.class).setup().get();
    }

    /** Taps a radio button as a finger does: it is pressed while the click runs. */
    private void press(int id) {
        View button = screen.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    private void answer(boolean confirm) {
        // Only the most recent dialog is answered, so each call must follow the click that raised
        // it.
        ShadowDialog.getLatestDialog().findViewById(confirm ? R.id.btn_positive_custom_dialog : R.id.btn_negative_custom_dialog).performClick();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void radiosSaveTheirKeys() {
        // Cloud mode raises a confirm dialog that is accepted before the key is read; once
        // accepted, saveMode is 2, the local section is hidden and the take-meal section shown.
        press(R.id.cloud_radio);
        answer(true);
        assertEquals(2, mmkv.getInt("saveMode", 0));
        assertEquals(View.GONE, visibility(R.id.local_layout));
        assertEquals(View.VISIBLE, visibility(R.id.take_meal_layout));
        // Going back to local mode, also confirmed, stores 1 and hides the take-meal section
        // again.
        press(R.id.local_radio);
        answer(true);
        assertEquals(1, mmkv.getInt("saveMode", 0));
        assertEquals(View.GONE, visibility(R.id.take_meal_layout));

        // Each row holds a radio id, the key it writes and the expected value; within a key the
        // values change from row to row (homeScan 1, 2, 3), so every press after the first must
        // really write.
        Object[][] radios = {{R.id.st_api_radio, "takeMealsMode", 2}, {R.id.small_code_radio, "takeMealsMode", 1},
                {R.id.small_program_radio, "homeScan", 1}, {R.id.scan_radio, "homeScan", 2}, {R.id.no_guide_radio, "homeScan", 3},
                {R.id.mobile_radio, "saveMeals", 2}, {R.id.code_radio, "saveMeals", 1},
                {R.id.use_suffix_radio, "takeMealsCodeType", 2}, {R.id.random_code_radio, "takeMealsCodeType", 1},
                {R.id.stand_panel_radio, "controlPanel", 1}, {R.id.can_panel_radio, "controlPanel", 2},
                {R.id.lock_haslight_panel_radio, "controlPanel", 3}, {R.id.lock_nolight_panel_radio, "controlPanel", 4}};
        for (Object[] radio : radios) {
            press((int) radio[0]);
            // The default -1 matches no expected value, so a key that was never written fails the
            // check.
            assertEquals((String) radio[1], radio[2], mmkv.getInt((String) radio[1], -1));
        }

        screen.findViewById(R.id.meals_checkbox).performClick();
        // Mini-program mode stores saveMode 3, leaves homeMeals off, forces homeScan to 3 and
        // hides the local-mode section.
        press(R.id.small_program_mode_radio);
        assertEquals(3, mmkv.getInt("saveMode", 0));
        assertFalse(mmkv.getBoolean("homeMeals", true));
        assertEquals(3, mmkv.getInt("homeScan", 0));
        assertEquals(View.GONE, visibility(R.id.local_mode_layout));
    }

    @Test
    public void switchesAndSpinnersSaveTheirKeys() {
        // Starts from the stand panel rather than the no-light lock board, which hides the auto
        // light switch used in the loop.
        press(R.id.stand_panel_radio);
        ((Spinner) screen.findViewById(R.id.restart_times_spinner)).setSelection(4);
        // Spinner selection is delivered through the main looper, so it is idled before the key is
        // read; position 4 stores 5, one more than the index.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, mmkv.getInt("restartTimesValue", 0));
        int[] ids = {R.id.meals_checkbox, R.id.take_meals_checkbox, R.id.meals_auto_light_switch, R.id.meals_auto_heat_switch,
                R.id.lock_have_light_switch, R.id.meals_custom_switch, R.id.take_meals_custom_switch, R.id.phone_switch,
                R.id.net_break_restart_switch};
        String[] keys = {"homeMeals", "homeTakeMeals", "autoLight", "autoHeat", "lockHaveLight", "mealsScanCustom",
                "takeMealsScanCustom", "hidePhone", "netBreakRestart"};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton control = screen.findViewById(ids[i]);
            control.performClick();
            // The default is the opposite of the switch's state, so the check passes only if the
            // key exists and matches the switch.
            assertEquals(keys[i], control.isChecked(), mmkv.getBoolean(keys[i], !control.isChecked()));
        }
        // After its one click in the loop netBreakRestart is off, and the restart-times section is
        // hidden with it.
        assertFalse(mmkv.getBoolean("netBreakRestart", true));
        assertEquals(View.GONE, visibility(R.id.restart_times_layout));
        // a lock board without light offers neither auto light nor auto heat, and turns both off
        press(R.id.lock_nolight_panel_radio);
        assertFalse(mmkv.getBoolean("autoLight", true));
        assertFalse(mmkv.getBoolean("autoHeat", true));
        assertEquals(View.GONE, visibility(R.id.meals_auto_light_switch));
    }

    @Test
    public void orientationAndLanguageChangesRestartTheApp() {
        // The orientation switch asks for confirmation; once accepted it saves isVertical and
        // requests a restart.
        screen.findViewById(R.id.is_vertical_switch).performClick();
        answer(true);
        assertTrue(mmkv.getBoolean("isVertical", false));
        assertRestartRequested();

        Spinner language = screen.findViewById(R.id.language_spinner);
        language.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the language change puts the spinner back at position 0 and leaves language
        // stored as 0.
        answer(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, language.getSelectedItemPosition());
        assertEquals(0, mmkv.getInt("language", -1));
        language.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the same choice stores 2 and requests a restart; the returned intent is run as
        // a service below.
        answer(true);
        assertEquals(2, mmkv.getInt("language", -1));
        Intent restart = assertRestartRequested();

        // killSelfService opens the launcher screen again after its delay
        Robolectric.buildService(killSelfService.class, restart).create().startCommand(0, 1);
        // One second of main-looper time covers the service's delay before it starts the welcome
        // screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Only the last started service is checked; clearing the list afterwards makes a second call
     * fail unless another restart was requested.
     */
    private Intent assertRestartRequested() {
        List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent last = services.get(services.size() - 1);
        assertEquals(killSelfService.class.getName(), last.getComponent().getClassName());
        assertEquals(app.getPackageName(), last.getStringExtra("PackageName"));
        shadowOf(app).clearStartedServices();
        return last;
    }
}
