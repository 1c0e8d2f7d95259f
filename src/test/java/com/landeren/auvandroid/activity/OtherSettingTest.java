/*
 * Tests the function-settings screen: the three hook addresses are saved and shown again on a new
 * screen, the display-settings entry leaves and later returns, and the log entry opens the log
 * screen. The local-only section is hidden in save mode 2, and the password dialog refuses each
 * bad change with its own toast. Permissions are granted before each test and every test opens a
 * new screen through open.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.ralnovo.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J14: the function settings (hook addresses, display settings, log entry, password rules). */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingTest {

    @Before
    public void grantPermissions() {
        AppTestSupport.grantPermissions();
    }

    private static OtherSettingActivity open() {
        return Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
    }

    @Test
    public void hookAddressesAreSavedAndShownAgain() {
        OtherSettingActivity screen = open();
        int[] fields = {R.id.call_back_address_edittext, R.id.scan_code_callback_edittext, R.id.front_verify_edittext};
        String[] keys = {"callbackAddress", "scanCodeCallbackAddress", "frontVerifyAddress"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText("http://127.0.0.1/hook/" + i);
        }
        // One save writes all three fields and confirms with a toast.
        screen.findViewById(R.id.save_textview).performClick();
        assertEquals(screen.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
        // A new screen must load the stored values into its fields, proving they come from MMKV
        // and not from the old screen.
        OtherSettingActivity again = open();
        for (int i = 0; i < fields.length; i++) {
            assertEquals("http://127.0.0.1/hook/" + i, MMKVUtils.getInstance().getString(keys[i], ""));
            assertEquals("http://127.0.0.1/hook/" + i, ((EditText) again.findViewById(fields[i])).getText().toString());
        }
    }

    @Test
    public void displaySettingsOpenThenTheScreenComesBack() {
        OtherSettingActivity screen = open();
        screen.findViewById(R.id.hide_system_bar_text).performClick();
        // The system display settings are started by action, not by class.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Three seconds of idling let the screen's delayed start of itself run, bringing the app
        // back in front.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(OtherSettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.look_log_textview).performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hookSettingsOnlyInLocalMode() {
        // Save mode 2 hides the hook section and its save button.
        MMKVUtils.getInstance().saveInt("saveMode", 2);
        OtherSettingActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.local_setting_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.save_textview).getVisibility());
    }

    /** Each refused change names its reason, keeps the dialog open and the password unchanged. */
    @Test
    public void passwordChangeRules() {
        OtherSettingActivity screen = open();
        screen.findViewById(R.id.update_password_textview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cases are old, new and repeated password, paired in order with the reasons below: a
        // wrong old password, an empty new one, a repeat that differs, a new one equal to the old,
        // and 999999.
        String[][] cases = {{"111111", "222222", "222222"}, {"666666", "", ""}, {"666666", "222222", "333333"},
                {"666666", "666666", "666666"}, {"666666", "999999", "999999"}};
        int[] reasons = {R.string.old_password_wrong, R.string.please_input_new_password, R.string.please_again_input,
                R.string.newpass_wrong, R.string.no_set_exit_password};
        int[] fields = {R.id.old_password_edittext, R.id.new_password_edittext, R.id.again_password_edittext};
        for (int i = 0; i < cases.length; i++) {
            for (int f = 0; f < fields.length; f++) {
                ((EditText) dialog.findViewById(fields[f])).setText(cases[i][f]);
            }
            dialog.findViewById(R.id.confirm_textview).performClick();
            assertEquals(screen.getString(reasons[i]), ShadowToast.getTextOfLatestToast());
            // A refusal leaves the dialog showing, so the next case types into the same fields.
            assertTrue(dialog.isShowing());
        }
        // 666666 is also the default here, so this shows only that no other value was stored.
        assertEquals("666666", MMKVUtils.getInstance().getString("verifyPassword", "666666"));
    }
}
