/*
 * Drives the admin keypad and manage menu of the home screen through Robolectric. Each case builds
 * a fresh screen, presses views by id, then reads the started intent and the latest toast to see
 * what the app did. keypad and startedClass are shared by all four tests; startedClass removes the
 * intent it reports, so each click is checked right after it is made. The password-change case
 * ties the function-settings dialog to the keypad: it checks both stored copies of the new
 * password, then the keypad's verdict on the old and new codes.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.EditText;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.ralnovo.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** J10: the admin password on the home screen, the manage menu, and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Runs before each test, so no screen stops for a permission request and a tap time left over
     * from a previous test cannot swallow the first tap.
     */
    @Before
    public void grantPermissions() {
        AppTestSupport.grantPermissions();
    }

    /** Long-presses manage_view on a new home screen and taps the keypad: digits, '<' delete, '=' confirm. */
    static MainActivity keypad(String keys) {
        // A new home screen per call, so a refused code leaves no typed digits behind for the next
        // attempt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.manage_view).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (char c : keys.toCharArray()) {
            String id = c == '<' ? "key_del" : c == '=' ? "key_confirm" : "key_" + c;
            dialog.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName())).performClick();
        }
        return main;
    }

    static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the component's class name, the action for an implicit intent such as the
        // settings screen, or null when nothing was started; reading the intent removes it from
        // the queue.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void defaultPasswordOpensManageWrongOrEmptyIsRefused() {
        // Typing 6666667 and deleting the last digit leaves 666666, the default password, so the
        // delete key is exercised on the way to ManageActivity; the home screen then finishes.
        MainActivity main = keypad("6666667<=");
        assertEquals(ManageActivity.class.getName(), startedClass(main));
        assertTrue(main.isFinishing());

        // Paired by index: a wrong code gets verify_wrong, and confirming with nothing typed gets
        // please_verify_num; neither starts a screen or finishes home.
        String[] keys = {"123=", "="};
        int[] reasons = {R.string.verify_wrong, R.string.please_verify_num};
        for (int i = 0; i < keys.length; i++) {
            main = keypad(keys[i]);
            assertNull(startedClass(main));
            assertEquals(main.getString(reasons[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
        }
    }

    /** As the default home, the exit code opens the system settings (otherwise it ends the process: not run here). */
    @Test
    public void exitCodeAsDefaultHomeOpensSystemSettings() {
        // Registers MainActivity for MAIN with HOME and DEFAULT, so the package manager reports
        // the app as the default home; only that branch of the exit code can run in a test.
        ComponentName home = new ComponentName("com.landeren.auvandroid", MainActivity.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(home, filter);
        MainActivity main = keypad("999999=");
        assertEquals(Settings.ACTION_SETTINGS, startedClass(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void manageMenuStartsItsScreens() {
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        manage.findViewById(R.id.cell_manage_textview).performClick();
        // No initDevice runs in this test, so cell management is refused with a toast instead of
        // starting.
        assertNull(startedClass(manage));
        assertEquals(manage.getString(R.string.please_init_device), ShadowToast.getTextOfLatestToast());
        int[] items = {R.id.mode_setting_textview, R.id.cloud_setting_textview, R.id.other_setting_textview, R.id.time_task_textview};
        Class<?>[] screens = {ModeSettingActivity.class, CloudSettingActivity.class, OtherSettingActivity.class, TimeTaskActivity.class};
        // Each click is checked at once, because startedClass takes the intent off the queue
        // before the next item is tapped.
        for (int i = 0; i < items.length; i++) {
            manage.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), startedClass(manage));
        }
        manage.findViewById(R.id.image_back_layout).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(manage));
        assertTrue(manage.isFinishing());
    }

    /** J10/J14: the password changed on the function-settings screen is the one the keypad accepts. */
    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        OtherSettingActivity other = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        other.findViewById(R.id.update_password_textview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password_edittext)).setText("666666");
        ((EditText) dialog.findViewById(R.id.new_password_edittext)).setText("135790");
        ((EditText) dialog.findViewById(R.id.again_password_edittext)).setText("135790");
        // The old password 666666 is the default, and the new one is typed twice identically so
        // the dialog accepts it.
        dialog.findViewById(R.id.confirm_textview).performClick();
        assertEquals(other.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        assertEquals("135790", MMKVUtils.getInstance().getString("verifyPassword", ""));
        // The new password is stored both in MMKV under verifyPassword and in the password file on
        // the sdcard path; afterwards the keypad refuses the old code and accepts the new one.
        assertEquals("135790", new String(Files.readAllBytes(Paths.get(SettingConfig.AUV_PASS_PATH_SDCARD_DIR + SettingConfig.AUV_PASS_NAME))));

        assertNull(startedClass(keypad("666666=")));
        assertEquals(ManageActivity.class.getName(), startedClass(keypad("135790=")));
    }
}
