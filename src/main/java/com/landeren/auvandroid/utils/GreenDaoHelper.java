/*
 * Keeps the cell state and timed tasks in one SQLite store, behind a single process-wide
 * SQLiteOpenHelper. Reads go through cells and tasks, which select every column, sort by cellNo or
 * id and map columns by index. Whole-row writes use the two values builders and are keyed by id,
 * so a model needs the id it was read with. Partial cell updates go through updateCell and are
 * keyed by cellNo.
 */
package com.landeren.auvandroid.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.TimeTaskModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：格口状态表和定时任务表
 */
public class GreenDaoHelper extends SQLiteOpenHelper {
    private static final String TAG = "GreenDaoHelper";
    private static final String CELL = "CellStateModel";
    private static final String TASK = "TimeTaskModel";
    // 空闲格口：无订单且未锁定
    private static final String FREE = "isUse = 0 AND lockOpen = 0";
    private static GreenDaoHelper instance;

    /**
     * The file is auv.db at version 1; onCreate runs only when the file does not yet exist.
     */
    private GreenDaoHelper(Context context) {
        super(context, "auv.db", null, 1);
    }

    /**
     * Keeps the application context so the singleton does not hold on to an Activity; the lock
     * prevents two instances on a racing first call.
     */
    public static synchronized GreenDaoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GreenDaoHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes used in cells and tasks, for example
        // cellNo at 1 and userId at 16, so any reordering must be mirrored there. id INTEGER
        // PRIMARY KEY lets an insert with a null id get a new number.
        db.execSQL("CREATE TABLE " + CELL + " (id INTEGER PRIMARY KEY, cellNo INTEGER, boardId INTEGER,"
                + " cellAlias TEXT, isBig INTEGER, isWarm INTEGER, isUse INTEGER, code TEXT, orderNumber TEXT,"
                + " user TEXT, lightOpen INTEGER, heatingOpen INTEGER, disinfectOpen INTEGER, lockOpen INTEGER,"
                + " userName TEXT, userCardId TEXT, userId TEXT)");
        db.execSQL("CREATE TABLE " + TASK + " (id INTEGER PRIMARY KEY, taskType TEXT, taskStartTime TEXT,"
                + " taskStopTime TEXT, taskDate TEXT, taskManage TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 当前设备下所有的主板ID（去重，升序）
     */
    public List<Integer> getMainBoardCount() {
        List<Integer> list = new ArrayList<>();
        // DISTINCT with ORDER BY returns each board once, in ascending order; an empty table gives
        // an empty list.
        Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT boardId FROM " + CELL + " ORDER BY boardId", null);
        try {
            while (c.moveToNext()) {
                list.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<CellStateModel> getCellStateList(int boardId) {
        return cells("boardId = ?", String.valueOf(boardId));
    }

    public CellStateModel getByCellNo(int cellNo) {
        List<CellStateModel> list = cells("cellNo = ?", String.valueOf(cellNo));
        // With no matching row this returns null; with several, only the first row the query
        // returns.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<CellStateModel> getListByCode(String code) {
        // A null code returns an empty list without querying, because cells stops on a null
        // argument; the same holds for orderNumber and user below.
        return cells("code = ?", code);
    }

    public List<CellStateModel> getListByOrderNumber(String orderNumber) {
        return cells("orderNumber = ?", orderNumber);
    }

    public List<CellStateModel> getListByUser(String mobile) {
        return cells("user = ?", mobile);
    }

    public List<CellStateModel> getNoUseCell() {
        return cells(FREE);
    }

    public List<CellStateModel> getNoUseCell(int isBig, int isWarm) {
        // The ints are passed as string arguments; SQLite applies the INTEGER columns' affinity
        // and compares them as numbers.
        return cells(FREE + " AND isBig = ? AND isWarm = ?", String.valueOf(isBig), String.valueOf(isWarm));
    }

    /**
     * 有订单的格口
     */
    public List<CellStateModel> getUseCell() {
        // This query has no lock test, so a locked cell that holds an order appears here and is
        // left out of the free lists.
        return cells("isUse = 1");
    }

    public List<CellStateModel> getAllDeviceList() {
        // A null where clause with no arguments selects every cell row, sorted by cellNo.
        return cells(null);
    }

    public void insertCellState(CellStateModel model) {
        // A null id lets SQLite choose one; an id that already exists conflicts with the primary
        // key, and the row is not added.
        getWritableDatabase().insert(CELL, null, values(model));
    }

    public void updateCellState(CellStateModel model) {
        // Overwrites every column of the row with this id, nulls included, so every field of the
        // model must be current.
        getWritableDatabase().update(CELL, values(model), "id = ?", new String[]{String.valueOf(model.getId())});
    }

    public boolean updateCellList(List<CellStateModel> list) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole list: if an exception occurs, endTransaction runs
        // without setTransactionSuccessful and every update is rolled back.
        db.beginTransaction();
        try {
            for (CellStateModel model : list) {
                // updateCellState reuses the same cached writable database, so it joins this
                // transaction; a model whose id matches no row changes nothing and does not make
                // the result false.
                updateCellState(model);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "updateCellList", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void updateCellLightState(int cellNo, int state) {
        ContentValues v = new ContentValues();
        v.put("lightOpen", state);
        // Only the light column of rows with this cellNo changes; the other columns stay as they
        // are.
        updateCell(cellNo, v);
    }

    public void updateCellHeatState(int cellNo, int state) {
        ContentValues v = new ContentValues();
        v.put("heatingOpen", state);
        updateCell(cellNo, v);
    }

    /**
     * 复位格口状态为空闲
     */
    public void initCellStateModel(int cellNo) {
        // Only the order fields are cleared; the user identity columns and the device flags are
        // left unchanged.
        ContentValues v = new ContentValues();
        v.put("isUse", 0);
        v.putNull("code");
        v.putNull("orderNumber");
        v.putNull("user");
        updateCell(cellNo, v);
    }

    /**
     * userFaceId is stored in the userId column; passing nulls, as clearUserInfo does, clears all
     * four columns including code.
     */
    public void saveUserInfo(int cellNo, String code, String userCardId, String userFaceId, String userName) {
        ContentValues v = new ContentValues();
        v.put("code", code);
        v.put("userCardId", userCardId);
        v.put("userId", userFaceId);
        v.put("userName", userName);
        updateCell(cellNo, v);
    }

    public void clearUserInfo(int cellNo) {
        saveUserInfo(cellNo, null, null, null, null);
    }

    /**
     * 清除存餐和定位信息（全部格口，重新初始化时再插入）
     */
    public void deleteInitData() {
        // Only the cell table is emptied; the timed tasks survive.
        getWritableDatabase().delete(CELL, null, null);
    }

    public List<TimeTaskModel> getTimingList() {
        return tasks(null);
    }

    public TimeTaskModel getTimeTaskById(long id) {
        List<TimeTaskModel> list = tasks("id = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertTimeTask(TimeTaskModel model) {
        getWritableDatabase().insert(TASK, null, values(model));
    }

    public void updateTimeTask(TimeTaskModel model) {
        getWritableDatabase().update(TASK, values(model), "id = ?", new String[]{String.valueOf(model.getId())});
    }

    public void delTimeTask(TimeTaskModel model) {
        getWritableDatabase().delete(TASK, "id = ?", new String[]{String.valueOf(model.getId())});
    }

    private void updateCell(int cellNo, ContentValues v) {
        // Matches every row with this cellNo; when no row matches, nothing changes and nothing is
        // reported.
        getWritableDatabase().update(CELL, v, "cellNo = ?", new String[]{String.valueOf(cellNo)});
    }

    private List<CellStateModel> cells(String where, String... args) {
        List<CellStateModel> list = new ArrayList<>();
        // Android binds query arguments as strings and rejects a null one, so an empty list is
        // returned before querying.
        for (String arg : args) {
            // 与 NULL 比较不会匹配任何行
            if (arg == null) {
                return list;
            }
        }
        // A null column list selects every column in table order, which the index mapping below
        // depends on; the rows come sorted by cellNo.
        Cursor c = getReadableDatabase().query(CELL, null, where, args, null, null, "cellNo");
        try {
            while (c.moveToNext()) {
                // For example, index 6 is isUse and index 13 is lockOpen, matching their positions
                // in the CREATE TABLE statement.
                list.add(new CellStateModel(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4),
                        c.getInt(5), c.getInt(6), c.getString(7), c.getString(8), c.getString(9), c.getInt(10),
                        c.getInt(11), c.getInt(12), c.getInt(13), c.getString(14), c.getString(15), c.getString(16)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private List<TimeTaskModel> tasks(String where, String... args) {
        List<TimeTaskModel> list = new ArrayList<>();
        // Rows come sorted by id, and columns are read by index in CREATE TABLE order, from id at
        // 0 to taskManage at 5.
        Cursor c = getReadableDatabase().query(TASK, null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                list.add(new TimeTaskModel(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues values(CellStateModel m) {
        ContentValues v = new ContentValues();
        v.put("id", m.getId());
        v.put("cellNo", m.getCellNo());
        v.put("boardId", m.getBoardId());
        v.put("cellAlias", m.getCellAlias());
        v.put("isBig", m.getIsBig());
        v.put("isWarm", m.getIsWarm());
        v.put("isUse", m.getIsUse());
        v.put("code", m.getCode());
        v.put("orderNumber", m.getOrderNumber());
        v.put("user", m.getUser());
        v.put("lightOpen", m.getLightOpen());
        v.put("heatingOpen", m.getHeatingOpen());
        v.put("disinfectOpen", m.getDisinfectOpen());
        v.put("lockOpen", m.getLockOpen());
        v.put("userName", m.getUserName());
        v.put("userCardId", m.getUserCardId());
        v.put("userId", m.getUserId());
        return v;
    }

    private static ContentValues values(TimeTaskModel m) {
        ContentValues v = new ContentValues();
        v.put("id", m.getId());
        v.put("taskType", m.getTaskType());
        v.put("taskStartTime", m.getTaskStartTime());
        v.put("taskStopTime", m.getTaskStopTime());
        v.put("taskDate", m.getTaskDate());
        v.put("taskManage", m.getTaskManage());
        return v;
    }
}
