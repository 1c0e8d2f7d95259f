/*
 * Exercises GreenDaoHelper's cell and timed-task storage against a real database inside a
 * Robolectric application. Each test seeds rows through the cell helper, which builds a
 * CellStateModel with a null id and inserts it. The test then checks the helper's query, update
 * and reset methods by the cell numbers they return. The helper is a singleton: setUp fetches it
 * for the current application, and tearDown closes it and clears the static field. The two must
 * stay paired, or a later test would get an instance that is already closed.
 */
package com.landeren.auvandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.TimeTaskModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GreenDaoHelperTest {

    private GreenDaoHelper db;

    @Before
    public void setUp() {
        db = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Each test has its own application and files, so the singleton is dropped after it. */
    @After
    public void tearDown() throws Exception {
        db.close();
        Field f = GreenDaoHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds and inserts a cell whose alias is "A" followed by its number, so cell 2 reads back as
     * "A2". The other constructor arguments are fixed zeros and nulls shared by every seeded row,
     * and the returned model is the inserted object, not a fresh read.
     */
    private CellStateModel cell(int cellNo, int board, int big, int warm, int use, int lock,
                                String code, String order, String user) {
        CellStateModel m = new CellStateModel(null, cellNo, board, "A" + cellNo, big, warm, use, code, order, user,
                0, 0, 0, lock, null, null, null);
        db.insertCellState(m);
        return m;
    }

    /**
     * Reduces results to cell numbers, so the assertions check both which cells each query returns
     * and their order.
     */
    private static List<Integer> numbers(List<CellStateModel> cells) {
        List<Integer> list = new ArrayList<>();
        for (CellStateModel c : cells) {
            list.add(c.getCellNo());
        }
        return list;
    }

    @Test
    public void freeCellsAreUnusedUnlockedAndFilteredBySizeAndHeat() {
        // Rows go in from cell 5 down to 1, so the ascending results below show that the queries
        // sort by cell number rather than by insertion order.
        cell(5, 1, 0, 0, 0, 1, null, null, null);         // locked
        cell(4, 1, 0, 0, 1, 0, "1111", "O1", null);       // holds an order
        cell(3, 1, 0, 1, 0, 0, null, null, null);         // heated small
        cell(2, 1, 1, 0, 0, 0, null, null, null);         // normal big
        cell(1, 1, 0, 0, 0, 0, null, null, null);         // normal small

        // Free means unused and unlocked: cells 1, 2 and 3 qualify, while 4 is in use and 5 is
        // locked. The two-argument form filters by the big flag and then the heat flag; for
        // example, (1, 0) keeps only the big cell 2, and no seeded cell is both big and heated.
        assertEquals(Arrays.asList(1, 2, 3), numbers(db.getNoUseCell()));
        assertEquals(Arrays.asList(1), numbers(db.getNoUseCell(0, 0)));
        assertEquals(Arrays.asList(2), numbers(db.getNoUseCell(1, 0)));
        assertEquals(Arrays.asList(3), numbers(db.getNoUseCell(0, 1)));
        assertTrue(db.getNoUseCell(1, 1).isEmpty());
        // The in-use list holds cell 4 only; the locked but unused cell 5 appears in neither list.
        assertEquals(Arrays.asList(4), numbers(db.getUseCell()));
    }

    @Test
    public void findsCellsByCodeOrderAndUser() {
        cell(1, 1, 0, 0, 1, 0, "1111", "O1", "13800001234");
        cell(2, 1, 0, 0, 1, 0, "1111", "O1", null);
        cell(3, 1, 0, 0, 1, 0, "2222", "O2", "13800001234");

        assertEquals(Arrays.asList(1, 2), numbers(db.getListByCode("1111")));
        assertEquals(Arrays.asList(3), numbers(db.getListByOrderNumber("O2")));
        // Cells 1 and 3 share a user while cell 2 has none, so the lookup by user skips null
        // values. An unknown or null code gives an empty list rather than null.
        assertEquals(Arrays.asList(1, 3), numbers(db.getListByUser("13800001234")));
        assertTrue(db.getListByCode("9999").isEmpty());
        assertTrue(db.getListByCode(null).isEmpty());
        assertEquals("A2", db.getByCellNo(2).getCellAlias());
        // A missing cell number returns null, unlike the list queries, which return an empty list.
        assertNull(db.getByCellNo(9));
    }

    @Test
    public void listsBoardsAndTheirCellsInOrder() {
        cell(7, 2, 0, 0, 0, 0, null, null, null);
        cell(3, 1, 0, 0, 0, 0, null, null, null);
        cell(1, 1, 0, 0, 0, 0, null, null, null);

        // Board numbers come back distinct and ascending: boards 2, 1, 1 yield [1, 2].
        assertEquals(Arrays.asList(1, 2), db.getMainBoardCount());
        assertEquals(Arrays.asList(1, 3), numbers(db.getCellStateList(1)));
        assertTrue(db.getCellStateList(5).isEmpty());
        assertEquals(3, db.getAllDeviceList().size());

        // deleteInitData wipes every cell row, which also empties the board list derived from
        // those rows.
        db.deleteInitData();
        assertTrue(db.getAllDeviceList().isEmpty());
        assertTrue(db.getMainBoardCount().isEmpty());
    }

    @Test
    public void updatesAndResetsACell() {
        cell(1, 1, 0, 0, 0, 0, null, null, null);
        cell(2, 1, 0, 0, 0, 0, null, null, null);

        // a store: the row read back is changed and written by id
        CellStateModel stored = db.getByCellNo(1);
        stored.setCode("1111");
        stored.setOrderNumber("O1");
        stored.setUser("13800001234");
        stored.setIsUse(1);
        // updateCellState writes the whole row by id, while the light and heat calls each change
        // one column for cell 1.
        db.updateCellState(stored);
        db.updateCellLightState(1, 1);
        db.updateCellHeatState(1, 1);
        CellStateModel used = db.getByCellNo(1);
        assertEquals(1, used.getIsUse());
        assertEquals("O1", used.getOrderNumber());
        assertEquals(1, used.getLightOpen());
        assertEquals(1, used.getHeatingOpen());
        // Being in use removes cell 1 from the free list, leaving only cell 2.
        assertEquals(Arrays.asList(2), numbers(db.getNoUseCell()));

        // initCellStateModel frees the cell and clears code, order and user, but leaves the light
        // flag as it was.
        db.initCellStateModel(1);
        CellStateModel reset = db.getByCellNo(1);
        assertEquals(0, reset.getIsUse());
        assertNull(reset.getCode());
        assertNull(reset.getOrderNumber());
        assertNull(reset.getUser());
        assertEquals(1, reset.getLightOpen());
        assertEquals(Arrays.asList(1, 2), numbers(db.getNoUseCell()));

        // saveUserInfo takes the cell number, code, card id, user id and name in that order, as
        // the next assertion maps them. clearUserInfo then removes both the code and the name.
        db.saveUserInfo(2, "5678", "ID2", "FACE2", "Li");
        CellStateModel fixed = db.getListByCode("5678").get(0);
        assertEquals(Arrays.asList("ID2", "FACE2", "Li"),
                Arrays.asList(fixed.getUserCardId(), fixed.getUserId(), fixed.getUserName()));
        db.clearUserInfo(2);
        CellStateModel cleared = db.getByCellNo(2);
        assertNull(cleared.getCode());
        assertNull(cleared.getUserName());

        // locking goes through the batch update and takes the cell out of the free list
        List<CellStateModel> board = db.getCellStateList(1);
        // The board list is in cell order, so index 1 is cell 2. Locking it through the batch
        // update leaves cell 1 as the only free cell.
        board.get(1).setLockOpen(1);
        assertTrue(db.updateCellList(board));
        assertEquals(Arrays.asList(1), numbers(db.getNoUseCell()));
    }

    @Test
    public void storesEditsAndDeletesTimedTasks() {
        db.insertTimeTask(new TimeTaskModel(null, "1", "08:00", "09:00", "一,三", null));
        // An explicit id is stored as given and can be looked up by it, while a null id lets the
        // database assign one.
        db.insertTimeTask(new TimeTaskModel(999999999999999999L, "0", "03:00", null, "每天", null));

        List<TimeTaskModel> tasks = db.getTimingList();
        assertEquals(2, tasks.size());
        // The test expects the first inserted task to come first in getTimingList.
        TimeTaskModel heat = tasks.get(0);
        assertEquals("1", heat.getTaskType());
        assertEquals("03:00", db.getTimeTaskById(999999999999999999L).getTaskStartTime());
        assertNull(db.getTimeTaskById(5L));

        heat.setTaskStopTime("10:00");
        // updateTimeTask writes by id, so the new stop time is visible through getTimeTaskById.
        db.updateTimeTask(heat);
        assertEquals("10:00", db.getTimeTaskById(heat.getId()).getTaskStopTime());

        db.delTimeTask(heat);
        tasks = db.getTimingList();
        assertEquals(1, tasks.size());
        // Clearing the returned list changes only that list; the stored task remains.
        tasks.clear();
        assertEquals(1, db.getTimingList().size());
    }
}
