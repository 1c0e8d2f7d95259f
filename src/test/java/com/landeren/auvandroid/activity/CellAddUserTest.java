/*
 * Checks the user form of one cell against a seeded database. A code already used by another cell,
 * whether held by an order or by a user, is refused. A valid save keeps the cell's other user
 * fields, and clearing removes the name and the code after a confirm dialog.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J23: setting and clearing the user of the cell named by the "cellNo" extra. */
@RunWith(RobolectricTestRunner.class)
public class CellAddUserTest {

    /**
     * The screen reads its cell from the cellNo extra; its title names the cell, and the form
     * starts with the stored values, such as ID5 for cell 5.
     */
    private static CellAddUserActivity open(int cellNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CellAddUserActivity.class).putExtra("cellNo", cellNo);
        return Robolectric.buildActivity(CellAddUserActivity.class, intent).setup().get();
    }

    /**
     * Fills in the name and the code, saves, and checks the newest toast, so each call verifies
     * one outcome in turn on the same screen.
     */
    private static void save(CellAddUserActivity screen, String name, String code, String toast) {
        ((EditText) screen.findViewById(R.id.user_name_edit)).setText(name);
        ((EditText) screen.findViewById(R.id.code_edit)).setText(code);
        screen.findViewById(R.id.save_user_info_button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesAUserWithAFreeCodeAndClearsIt() {
        GreenDaoHelper db = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());
        // cell 3 holds an order with code 1234; cell 5 has a user
        db.insertCellState(new CellStateModel(null, 3, 1, "A3", 0, 0, 1, "1234", "O1", null, 0, 0, 0, 0, null, null, null));
        db.insertCellState(new CellStateModel(null, 5, 1, "A5", 0, 0, 0, "8888", null, null, 0, 0, 0, 0, "Li", "ID5", "F5"));
        // Cell 7 is a second user whose code 7777 must also count as taken.
        db.insertCellState(new CellStateModel(null, 7, 1, "A7", 0, 0, 0, "7777", null, null, 0, 0, 0, 0, "Zhao", "ID7", "F7"));

        CellAddUserActivity screen = open(5);
        assertEquals("为5号格子设置使用者", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("ID5", ((EditText) screen.findViewById(R.id.id_card_edit)).getText().toString());
        // A missing name is reported even with the cell's own code 8888, and a missing code next;
        // the screen stays open through every refusal.
        save(screen, "", "8888", "请填写使用者姓名");
        save(screen, "Wang", "", "请填写取餐码");
        save(screen, "Wang", "1234", "取餐码已存在，请更换取餐码");
        save(screen, "Wang", "7777", "取餐码已存在，请更换取餐码"); // another cell's user holds it
        assertFalse(screen.isFinishing());
        save(screen, "Wang", "5678", "保存成功");
        assertTrue(screen.isFinishing());
        // Only the name and the code changed: the card id and the user id from the seed survive.
        CellStateModel cell = db.getByCellNo(5);
        assertEquals("Wang 5678 ID5 F5", cell.getUserName() + " " + cell.getCode() + " " + cell.getUserCardId() + " " + cell.getUserId());

        screen = open(5);
        screen.findViewById(R.id.clear_user_info_button).performClick();
        // Clearing asks first; the positive button of the custom dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive_custom_dialog).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertNull(db.getByCellNo(5).getUserName());
        assertNull(db.getByCellNo(5).getCode());
    }
}
