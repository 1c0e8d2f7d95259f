/*
 * Runs the screen that lists the cabinet's boards and their cells and sends per-cell commands:
 * open door, light, heating, disinfection, lock and unlock, and cancelling a pickup order. Cell
 * state is kept in a local GreenDao database. initData rebuilds the board list and fetches the
 * cell list from the server, which is merged into the database before updateData shows one board's
 * cells. In saveMode 1 commands go straight to hardwareControlService, and each door result
 * returns as a MessageEvent counted in openCellResult. In any other mode they are sent over HTTP
 * instead. handCount, openCount, isCancleOrder and cellNoSb are shared between the button handlers
 * and the event callback, and initData resets all of them.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.adapter.BoardInfoAdapter;
import com.landeren.auvandroid.adapter.CellsAdapter;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.event.MessageEvent;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.AuvBoardInfo;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.AlertDialog;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CellManageActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = CellManageActivity.class.getName();

    /**
     * Type codes for updateCellStatus, choosing which switch field is written; any value other
     * than LIGHT or HEAT is handled as DIS.
     */
    private static final int LIGHT = 1;
    private static final int HEAT = 2;
    private static final int DIS = 3;

    private Button openCellButton;
    private Button openLightButton;
    private Button openDisButton;
    private Button openHeatButton;
    private Button closeLightButton;
    private Button closeDisButton;
    private Button cancleOrderButton;
    private Button lockButton;
    private Button closeHeatButton;
    private Button openLockButton;
    private CheckBox selCheckBox;
    private TextView rightTextView;
    private RecyclerView cellRecyclerView;
    private CellsAdapter cellsAdapter;
    private BoardInfoAdapter boardInfoAdapter;
    private RecyclerView boardInfoRecyclerView;
    private RelativeLayout leftBack;
    private TextView titleTextView;

    private TextView noDataTextView;

    public List<AuvBoardInfo> auvBoardInfoList;
    /**
     * Number of door results expected from the current batch; openCellResult and handCancleOrder
     * compare handCount against it to detect the last result.
     */
    private int openCount = 0;
    /**
     * Number of door results received so far in the current batch, reset to 0 whenever a new batch
     * starts or initData runs.
     */
    private int handCount = 0;
    /**
     * 1 means commands go to the local hardware service and local order fields are authoritative;
     * any other value routes commands through the cloud API.
     */
    private int mealseMode = 1;

    /**
     * Collects the cell numbers reported during an order cancel, each followed by a comma, for the
     * cancel log; it is reused and emptied by initData rather than reallocated.
     */
    private StringBuffer cellNoSb;

    /**
     * Routes incoming door results: true sends them to handCancleOrder, false to the plain
     * open-door counter; initData sets it back to false.
     */
    private boolean isCancleOrder = false;

    /**
     * True only during the first load, so the loading dialog in getCloudData appears on creation
     * but not on later reloads.
     */
    private boolean firstInitData = true;
    /**
     * Index into auvBoardInfoList of the board last shown, reused when the server list arrives so
     * a reload stays on the same board.
     */
    private int currSelectedBoardPosition = 0;
    /**
     * Registers with EventBus before the views are found, so any sticky MessageEvent posted
     * earlier is delivered during register; its count is discarded when initData resets the
     * counters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cell_manage);
        EventBus.getDefault().register(this);
        leftBack = findViewById(R.id.image_back_layout);
        leftBack.setVisibility(View.VISIBLE);
        leftBack.setOnClickListener((v) -> {
            finish();
        });
        initView();
        initData();
        // Cleared only after initData has started getCloudData, which reads it to decide on the
        // loading dialog.
        firstInitData = false;
    }

    /**
     * A new intent to the running activity reloads everything; firstInitData is already false, so
     * no loading dialog is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData();
        firstInitData = false;
    }

    /**
     * Receives each door-open result on the main thread. Outside a cancel, when handCount reaches
     * openCount the screen reloads; for example, with three doors opened the third result triggers
     * initData.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void openCellResult(MessageEvent message){
        if(isCancleOrder){
            handCancleOrder(message);
        }else{
            handCount++;
            if(handCount == openCount){
                initData();
            }
            // The dialog is hidden on the first result, not only on the last one of the batch.
            hideDialog();
        }
    }

    /**
     * Binds all views and listeners, then enables or disables buttons from stored settings; it
     * runs once, in onCreate.
     */
    private void initView(){
        cellRecyclerView = findViewById(R.id.cell_recylerview);
        boardInfoRecyclerView = findViewById(R.id.board_info_recylerview);
        openCellButton = findViewById(R.id.open_cell_button);
        openLightButton = findViewById(R.id.open_light_button);
        openDisButton = findViewById(R.id.open_dis_button);
        openHeatButton = findViewById(R.id.open_heat_button);
        closeLightButton = findViewById(R.id.close_light_button);
        closeDisButton = findViewById(R.id.close_dis_button);
        cancleOrderButton = findViewById(R.id.cancle_order_button);
        openLockButton = findViewById(R.id.open_lock_button);
        lockButton = findViewById(R.id.lock_button);
        selCheckBox = findViewById(R.id.sel_checkbox);
        rightTextView = findViewById(R.id.right_textview);
        rightTextView.setVisibility(View.GONE);
        selCheckBox.setVisibility(View.VISIBLE);

        closeHeatButton = findViewById(R.id.close_heat_button);
        titleTextView = findViewById(R.id.title_textview);
        noDataTextView = findViewById(R.id.nodata_textview);
        titleTextView.setText(R.string.manage_cell);

        openCellButton.setOnClickListener(this);
        openLightButton.setOnClickListener(this);
        openDisButton.setOnClickListener(this);
        openHeatButton.setOnClickListener(this);
        closeLightButton.setOnClickListener(this);
        closeDisButton.setOnClickListener(this);
        cancleOrderButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        openLockButton.setOnClickListener(this);
        closeHeatButton.setOnClickListener(this);

        // Order cancelling is offered only in local mode 1, where order data lives in the local
        // database.
        mealseMode = MMKVUtils.getInstance().getInt("saveMode",1);
        if(mealseMode == 1){
            cancleOrderButton.setEnabled(true);
        }else{
            cancleOrderButton.setEnabled(false);
        }

        // controlPanel 3 or 4 disables heating and disinfection, and 4 also disables the light;
        // any other value, including the default -1, leaves the layout's own states.
        int controlPanel = sharedPreferenceHelper.getInt("controlPanel",-1);
        if(controlPanel == 4 || controlPanel == 3){
            setViewEnabled(openHeatButton,false);
            setViewEnabled(closeHeatButton,false);
            setViewEnabled(openDisButton,false);
            setViewEnabled(closeDisButton,false);
            if(controlPanel == 4){
                setViewEnabled(openLightButton,false);
                setViewEnabled(closeLightButton,false);
            }else{
                setViewEnabled(openLightButton,true);
                setViewEnabled(closeLightButton,true);
            }
        }
    }

    /**
     * Changes the enabled flag and the background together so a disabled button also looks
     * disabled.
     */
    private void setViewEnabled(View v, boolean enabled){
        if(enabled){
            v.setEnabled(true);
            v.setBackground(getResources().getDrawable(R.drawable.hand_btn_bg));
        }else{
            v.setEnabled(false);
            v.setBackground(getResources().getDrawable(R.drawable.hand_btn_unenable_bg));
        }
    }

    /**
     * Rebuilds the screen state from scratch: resets the counters and the cancel flag, rebuilds
     * the board list with board number 1 selected, loads board 1's cells from the database, then
     * requests the server list. Called on creation, on a new intent, after a finished batch of
     * door opens and after an order cancel.
     */
    private void initData(){
        initHardWare();
        handCount = 0;
        openCount = 0;
        isCancleOrder = false;
        auvBoardInfoList = new ArrayList<>();
        if(cellNoSb == null){
            cellNoSb = new StringBuffer();
        }else{
            cellNoSb.delete(0,cellNoSb.length());
        }
        // Reassigned on every reload; the select-all box applies its current checked state to
        // every cell of the shown board.
        selCheckBox.setOnClickListener((v) -> {
            if(cellsAdapter != null){
                List<CellStateModel> cellStateModels = cellsAdapter.getCellStateList();
                if(cellStateModels != null){
                    for(CellStateModel cellStateModel:cellStateModels){
                        cellStateModel.setSelected(selCheckBox.isChecked());
                    }
                }
                cellsAdapter.notifyDataSetChanged();
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),4);
        GridLayoutManager boardGridLayoutManager = new GridLayoutManager(getApplicationContext(),1);
        cellRecyclerView.setLayoutManager(gridLayoutManager);
        boardInfoRecyclerView.setLayoutManager(boardGridLayoutManager);
        // The board list is built locally first from getBoardInfoList so the board column has
        // entries before the server answers; only the board number is filled in.
        if(ServiceUtils.isNotEmpty(getBoardInfoList())){
            for(AUVBoardCellInit auvBoardCellInit : getBoardInfoList()){
                AuvBoardInfo auvBoardInfo = new AuvBoardInfo();
                auvBoardInfo.setMainBoard(auvBoardCellInit.getBoardNo());
                auvBoardInfoList.add(auvBoardInfo);
            }
        }

        // Any board numbered 1 is marked selected, matching the board-1 cells loaded just below.
        if(ServiceUtils.isNotEmpty(auvBoardInfoList)){
            for(AuvBoardInfo auvBoardInfo : auvBoardInfoList){
                if(auvBoardInfo.getMainBoard() == 1){
                    auvBoardInfo.setSelected(true);
                }
            }
        }
        // The freshly loaded list reaches the adapter only when the adapter is first created; on
        // later reloads only a redraw is requested here, and updateData supplies the new list
        // after the server reply.
        List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getCellStateList(1);
        if(cellStateModels != null){
            if(cellsAdapter == null){
                cellsAdapter = new CellsAdapter(this,cellStateModels);
                cellRecyclerView.setAdapter(cellsAdapter);
            }else{
                cellsAdapter.notifyDataSetChanged();
            }
        }
        if(boardInfoAdapter == null){
            boardInfoAdapter = new BoardInfoAdapter(this,auvBoardInfoList);
            boardInfoRecyclerView.setAdapter(boardInfoAdapter);
        }else{
            boardInfoAdapter.notifyDataSetChanged();
        }
        // The server request runs last, after the local data is on screen; its success replaces
        // auvBoardInfoList and calls updateData.
        getCloudData();
    }

    /**
     * Asks the server for all boards and cells in the current business mode and merges the reply
     * into the local database. A cell is written back only when a local row with the same cell
     * number exists; unknown cells are skipped.
     */
    private void getCloudData(){
        // busMode is "1" for local mode 1 and "2" for every other saveMode value.
        String busMode = mealseMode==1?"1":"2";
        if(firstInitData){
            showDialog(getString(R.string.loading_data));
        }
        HttpRequest.getCellList(0, busMode, new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpSuccess(int requestCode, String resultJson, String resultMsg) {
                hideDialog();
                noDataTextView.setVisibility(View.GONE);
                if(StringUtils.isNotEmpty(resultJson)){
                    LogUtil.d(TAG,"onHttpSuccess::resultMsg:"+resultMsg);
                    List<AuvBoardInfo> auvBoardInfos = JSON.parseArray(resultJson,AuvBoardInfo.class);
                    // A non-empty reply replaces the locally built board list, including its
                    // selected flags, which updateData then sets again.
                    if(ServiceUtils.isNotEmpty(auvBoardInfos)){
                        auvBoardInfoList = auvBoardInfos;
                        for(AuvBoardInfo auvBoardInfo : auvBoardInfos){
                            List<CellStateModel> cellList = auvBoardInfo.getCellList();
                            if(cellList != null){
                                for(CellStateModel cellStateModel : cellList){
                                    // The server row takes the local primary key so
                                    // updateCellState overwrites the existing row instead of
                                    // adding one.
                                    CellStateModel localCell = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(cellStateModel.getCellNo());
                                    if(localCell != null){
                                        cellStateModel.setId(localCell.getId());
                                        cellStateModel.setBoardId(auvBoardInfo.getMainBoard());
                                        // In local mode the order fields (in-use flag, pickup
                                        // code, order number) come from the database, so a server
                                        // reply cannot wipe an order still waiting for pickup; in
                                        // cloud mode the server values are stored.
                                        if(mealseMode == 1){
                                            cellStateModel.setIsUse(localCell.getIsUse());
                                            cellStateModel.setCode(localCell.getCode());
                                            cellStateModel.setOrderNumber(localCell.getOrderNumber());
                                        }
                                        GreenDaoHelper.getInstance(getApplicationContext()).updateCellState(cellStateModel);
                                    }
                                }
                            }

                        }
                    }
                    // This also runs when the parsed list is empty, reloading the current board
                    // from the local database. An empty resultJson skips the refresh entirely.
                    // A remembered board beyond the list falls back to the first one.
                    updateData(currSelectedBoardPosition < auvBoardInfoList.size() ? currSelectedBoardPosition : 0);
                }
            }

            // On failure the no-data text is shown only when the shown board has no cells at all,
            // so stale local cells stay visible.
            @Override
            public void onHttpError(int requestCode, String errorMessage) {
                hideDialog();
                if(cellsAdapter != null){
                    List<CellStateModel> cellStateModels = cellsAdapter.getCellStateList();
                    if(ServiceUtils.isNotEmpty(cellStateModels)){
                        noDataTextView.setVisibility(View.GONE);
                    }else{
                        noDataTextView.setVisibility(View.VISIBLE);
                    }
                }else{
                    noDataTextView.setVisibility(View.VISIBLE);
                }
                if(StringUtils.isNotEmpty(errorMessage)){
                    ToastUtil.showToast(errorMessage);
                }

            }

            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {

            }
        }));
    }

    /**
     * Clears every selection each time the screen comes back, so commands never apply to cells
     * picked in an earlier visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(cellsAdapter != null){
            List<CellStateModel> cellStateModels = cellsAdapter.getCellStateList();
            if(ServiceUtils.isNotEmpty(cellStateModels)){
                noDataTextView.setVisibility(View.GONE);
                for(CellStateModel cellStateModel : cellStateModels){
                    cellStateModel.setSelected(false);
                }
            }
            cellsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the cells of the board at position, loaded from the local database by board number,
     * and syncs the select-all box. An empty auvBoardInfoList shows nothing; otherwise position
     * must lie within it, or get throws IndexOutOfBoundsException.
     */
    public void updateData(int position){
        currSelectedBoardPosition = position;
        if(ServiceUtils.isNotEmpty(auvBoardInfoList)){
            for(AuvBoardInfo auvBoardInfo : auvBoardInfoList){
                if(auvBoardInfo != null){
                    auvBoardInfo.setSelected(false);
                }
            }
            AuvBoardInfo tmpAuvBoardInfo = auvBoardInfoList.get(position);
            if(tmpAuvBoardInfo != null){
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getCellStateList(tmpAuvBoardInfo.getMainBoard());
                if(cellStateModels != null){
                    cellsAdapter.setCellStateModelList(cellStateModels);
                    cellsAdapter.notifyDataSetChanged();
                }
            }
            selCheckBox.setChecked(isAllSelect());
            tmpAuvBoardInfo.setSelected(true);
            boardInfoAdapter.updateData(auvBoardInfoList);
        }

    }

    /**
     * True when every cell of the shown board is selected; an empty list, or no adapter yet, also
     * gives true.
     */
    private boolean isAllSelect(){
        boolean isAllSelect = true;
        if(cellsAdapter != null){
            List<CellStateModel> cellStateModels = cellsAdapter.getCellStateList();
            for(CellStateModel cellStateModel : cellStateModels){
                if(!cellStateModel.isSelected()){
                    isAllSelect = false;
                    break;
                }
            }
        }
        return isAllSelect;
    }

    /**
     * Cell numbers of selected, unlocked cells with a positive number; lockOpen 1 cells are left
     * out so commands never reach locked cells.
     */
    private  List<Integer> getSelCell(){
        List<Integer> selCellNo = new ArrayList<>();
        if(cellsAdapter != null && cellsAdapter.getCellStateList() != null){
            for(CellStateModel cellStateModel : cellsAdapter.getCellStateList()){
                int cellNo = cellStateModel.getCellNo();
                if(cellStateModel.isSelected() && cellNo > 0 && cellStateModel.getLockOpen()  == 0){
                    selCellNo.add(cellNo);
                }
            }
        }
        return selCellNo;
    }

    /**
     * The counterpart of getSelCell for unlocking: only selected cells whose lockOpen is 1.
     */
    private  List<Integer> getSelLockCell(){
        List<Integer> selCellNo = new ArrayList<>();
        if(cellsAdapter != null && cellsAdapter.getCellStateList() != null){
            for(CellStateModel cellStateModel : cellsAdapter.getCellStateList()){
                int cellNo = cellStateModel.getCellNo();
                if(cellStateModel.isSelected() && cellNo > 0 && cellStateModel.getLockOpen() == 1){
                    selCellNo.add(cellNo);
                }
            }
        }
        return selCellNo;
    }

    /**
     * Selected cells with a positive number whatever their lock state; used by lockCell for both
     * locking and unlocking.
     */
    private List<CellStateModel> getSelCellEntity(){
        List<CellStateModel> selCellNo = new ArrayList<>();
        if(cellsAdapter != null && cellsAdapter.getCellStateList() != null){
            for(CellStateModel cellStateModel : cellsAdapter.getCellStateList()){
                if(cellStateModel.isSelected() && cellStateModel.getCellNo() > 0){
                    selCellNo.add(cellStateModel);
                }
            }
        }
        return selCellNo;
    }

    /**
     * Selected cells holding a non-empty pickup code, i.e. the cells an order can be cancelled
     * from.
     */
    private List<CellStateModel> getHaveOrderCellEntity(){
        List<CellStateModel> selCellNo = new ArrayList<>();
        if(cellsAdapter != null && cellsAdapter.getCellStateList() != null){
            for(CellStateModel cellStateModel : cellsAdapter.getCellStateList()){
                if(cellStateModel.isSelected() && cellStateModel.getCellNo() > 0 && StringUtils.isNotEmpty(cellStateModel.getCode())){
                    selCellNo.add(cellStateModel);
                }
            }
        }
        return selCellNo;
    }

    /**
     * Handles one door result during an order cancel. Each result adds its cell number to cellNoSb
     * and counts toward openCount; when the last one arrives the cancel is logged and the screen
     * reloads.
     */
    private void handCancleOrder(MessageEvent message){
        String commandResult = message.getCommandResult();
        String cellNo = message.getMessage();
        LogUtil.d(TAG,"openCellResult::isCancleOrder:"+isCancleOrder+",cellNo:"+cellNo);
        // Appended before the outcome check, so a failed cell is also in the buffer until initData
        // clears it.
        cellNoSb.append(cellNo).append(",");
        handCount++;
        hideDialog();
        // Any non-empty result other than "openCellFail" counts as opened; an empty result is
        // treated as a failure.
        if(StringUtils.isNotEmpty(commandResult) && !commandResult.equals("openCellFail")){
            //发送取消订单记录
            if(handCount == openCount){
                StandardModel standardModel = new StandardModel();
                standardModel.setDevice(sharedPreferenceHelper.getString("deviceName",""));
                standardModel.setTimestamp(String.valueOf(System.currentTimeMillis()/1000));
                // mealsCode, orderNumber and mobile hold the values of the last cell processed in
                // cancleOrder, so with several orders only the last one's data is sent.
                standardModel.setCode(mealsCode);
                standardModel.setOrder(orderNumber);
                standardModel.setUser(mobile);
                standardModel.setNum(handCount + "");
                standardModel.setAction("Cancel");
                // Drops the trailing comma; for example "3,7," becomes "3,7". The buffer is
                // non-empty here because this call appended at least one entry.
                standardModel.setCellNo(cellNoSb.toString().substring(0,cellNoSb.length()-1));
                cancleOrderLog(standardModel);
                String callBackPath = sharedPreferenceHelper.getString("callbackAddress","");
                if(StringUtils.isNotEmpty(callBackPath)){
                    LogUtil.d(TAG,"initData::onHttpResponse::callBackPath:"+callBackPath);
                    // The callback is sent only when callbackAddress is set. The screen is then
                    // reloaded from onHttpResponse of this listener, otherwise at once.
                    HttpRequest.sendToServerMessage(callBackPath,standardModel,0,new OnHttpResponseListener(){

                        @Override
                        public void onHttpSuccess(int requestCode, String resultJson, String resultMsg) {
                            LogUtil.d(TAG,"initData::onHttpSuccess::resultMsg:"+resultMsg);
                        }

                        @Override
                        public void onHttpError(int requestCode, String errorMessage) {
                            LogUtil.d(TAG,"initData::onHttpError::resultMsg:"+errorMessage);
                        }

                        @Override
                        public void onHttpResponse(int requestCode, String resultJson, Exception e) {
                            LogUtil.d(TAG,"initData::onHttpResponse::resultJson:"+resultJson);
                            initData();
                        }
                    });
                }else{
                    initData();
                }
            }
        }else{
            // A failure toasts the cell number and calls initData, which clears isCancleOrder and
            // the counters, so the remaining results of that batch are counted by the plain
            // open-door path.
            runOnUiThread(()-> {
                ToastUtil.showToast(String.format(getString(R.string.open_cell_fail),cellNo));
                initData();
            });
        }
    }

    /**
     * Sends the cancel record to the service log only in local mode 1; the mode is read again from
     * storage, shadowing the field of the same name.
     */
    private void cancleOrderLog(StandardModel standardModel){
        int mealseMode = MMKVUtils.getInstance().getInt("saveMode",1);
        if(mealseMode == 1){
            HttpRequest.serviceLog(0, standardModel, new OnHttpResponseListener() {
                @Override
                public void onHttpSuccess(int requestCode, String resultJson, String resultMsg) {

                }

                @Override
                public void onHttpError(int requestCode, String errorMessage) {

                }

                @Override
                public void onHttpResponse(int requestCode, String resultJson, Exception e) {
                    Log.d(TAG,"onHttpResponse::serviceLog:"+resultJson);
                }
            });
        }
    }

    /**
     * Writes the light, heating or disinfection flag to value on selected unlocked cells, then
     * saves the whole shown list, changed or not, to the database and redraws.
     */
    public void updateCellStatus(int type,int value){
        List<CellStateModel> cellStateModels  = cellsAdapter.getCellStateList();
        if(ServiceUtils.isNotEmpty(cellStateModels)){
            for(CellStateModel cellStateModel : cellStateModels){
                // The same filter as getSelCell, so the stored state matches the cells that were
                // sent the command.
                if(cellStateModel.isSelected() && cellStateModel.getLockOpen() == 0){
                    if(type == LIGHT){
                        cellStateModel.setLightOpen(value);
                    }else if(type == HEAT){
                        cellStateModel.setHeatingOpen(value);
                    }else{
                        cellStateModel.setDisinfectOpen(value);
                    }
                }
            }
            boolean isSuccess = GreenDaoHelper.getInstance(getApplicationContext()).updateCellList(cellStateModels);
            Log.d(TAG,"updateCellStatus::issuccess:"+isSuccess);
        }

        if(cellsAdapter != null){
            cellsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles every command button. The hardware service must exist and be started for all of
     * them, cloud mode included, because the check comes before the mode switch.
     */
    @Override
    public void onClick(View v) {
        // Computed once for all buttons; the unlock branch replaces it with the locked cells.
        List<Integer> selCellNumbers = getSelCell();
        if(hardwareControlService == null){
            ToastUtil.showToast(getString(R.string.no_connect_hardware));
            return;
        }
        if(!hardwareControlService.isStart()){
            ToastUtil.showToast(getString(R.string.no_connect_hardware));
            return;
        }
        switch (v.getId()){
            case R.id.open_cell_button:
                // In local mode openCount is set to the number of doors before any open is issued,
                // so openCellResult can tell when the last result arrives.
                if(mealseMode == 1){
                    if(ServiceUtils.isNotEmpty(selCellNumbers)){
                        showDialog();
                    }
                    openCount = selCellNumbers.size();
                    handCount = 0;
                    for(Integer cellNumber:selCellNumbers){
                        LogUtil.d(TAG,"takeMeals::openDoor:"+cellNumber);
                        hardwareControlService.openDoor(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.DOOR_OPEN,selCellNumbers);
                }
                break;
            case R.id.open_light_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.openLight(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.LIGHT_OPEN,selCellNumbers);
                }
                // The stored light state is changed right after the commands are sent, without
                // waiting for a hardware or server reply; the heat and disinfection buttons below
                // do the same.
                updateCellStatus(LIGHT,1);
                break;
            case R.id.close_light_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.closeLight(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.LIGHT_CLOSE,selCellNumbers);
                }
                updateCellStatus(LIGHT,0);
                break;
            case R.id.open_heat_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.openHeating(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.WARM_START,selCellNumbers);
                }
                updateCellStatus(HEAT,1);
                break;
            case R.id.close_heat_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.closeHeating(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.WARM_STOP,selCellNumbers);
                }
                updateCellStatus(HEAT,0);
                break;
            case R.id.open_dis_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.openDisinfect(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.DISINFECT_START,selCellNumbers);
                }
                updateCellStatus(DIS,1);
                break;
            case R.id.close_dis_button:
                if(mealseMode == 1){
                    for(Integer cellNumber:selCellNumbers){
                        hardwareControlService.closeDisinfect(cellNumber);
                    }
                }else{
                    cloudControl(SettingConfig.DISINFECT_STOP,selCellNumbers);
                }
                updateCellStatus(DIS,0);
                break;
            case R.id.cancle_order_button:
                cancleOrder();
                break;
            // Offline, the lock is stored locally at once; online, it is stored only after the
            // server accepts it, in updateState's success callback.
            case R.id.lock_button:
                if(!ServiceUtils.isNetworkConnected(getApplicationContext())){
                    lockCell(1);
                    return;
                }
                updateState(SettingConfig.LOCK,selCellNumbers);
                break;
            case R.id.open_lock_button:
                // Offline unlock also skips the locked-cell filter, so lockCell clears the lock on
                // every selected cell.
                if(!ServiceUtils.isNetworkConnected(getApplicationContext())){
                    lockCell(0);
                    return;
                }
                // Online unlock sends only the selected cells that are currently locked; if none
                // are, a hint is shown and nothing is sent.
                selCellNumbers = getSelLockCell();
                if(ServiceUtils.isNotEmpty(selCellNumbers)){
                    updateState(SettingConfig.UNLOCK,selCellNumbers);
                }else{
                    ToastUtil.showToast(getString(R.string.please_unlock_cell));
                }
                break;
        }
    }

    /**
     * Sends one batch command for the given cells to the server, joined with commas; for example
     * [2,5] becomes "2,5". An empty list sends nothing and shows no dialog, and success only hides
     * the dialog.
     */
    private void cloudControl(String controlType,List<Integer> selCellNumbers){
        if(ServiceUtils.isNotEmpty(selCellNumbers)){
            StringBuffer cellNo = new StringBuffer();
            for(Integer cellNumber:selCellNumbers){
                cellNo.append(cellNumber).append(",");
            }
            showDialog();
            HttpRequest.cellBatchOperation(0,controlType,cellNo.toString().substring(0,cellNo.length() - 1),new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                @Override
                public void onHttpSuccess(int requestCode, String resultJson, String resultMsg) {
                    hideDialog();
                }

                @Override
                public void onHttpError(int requestCode, String errorMessage) {
                    hideDialog();
                    if(StringUtils.isNotEmpty(errorMessage)){
                        ToastUtil.showToast(errorMessage);
                    }
                }

                @Override
                public void onHttpResponse(int requestCode, String resultJson, Exception e) {

                }
            }));
        }
    }

    /**
     * Sends a lock or unlock request for the given cells and, on success, stores the matching
     * lockOpen on the selected cells: 1 for LOCK, 0 for any other state. An empty list does
     * nothing.
     */
    private void updateState(String state,List<Integer> selCellNumbers){
        if(ServiceUtils.isNotEmpty(selCellNumbers)){
            StringBuffer cellNo = new StringBuffer();
            for(Integer cellNumber:selCellNumbers){
                cellNo.append(cellNumber).append(",");
            }
            showDialog();
            HttpRequest.cellStruct(0, state, cellNo.toString().substring(0, cellNo.length() - 1), new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                @Override
                public void onHttpSuccess(int requestCode, String resultJson, String resultMsg) {
                    // lockCell works on the current selection at reply time, not on the list that
                    // was sent, so the stored change covers every selected cell.
                    if(state.equals(SettingConfig.LOCK)){
                        lockCell(1);
                    }else{
                        lockCell(0);
                    }
                    hideDialog();
                }

                @Override
                public void onHttpError(int requestCode, String errorMessage) {
                    hideDialog();
                }

                @Override
                public void onHttpResponse(int requestCode, String resultJson, Exception e) {

                }
            }));
        }
    }



    /**
     * Cancels the orders of the selected cells after confirmation: every cell sharing a selected
     * cell's pickup code is reset to idle, opened and optionally switched off. The door results
     * then return through openCellResult into handCancleOrder.
     */
    private void cancleOrder() {
        // Quick repeat taps and calls while the screen is not in the foreground are ignored.
        if(UIUtils.isFastClick()){
            return;
        }
        if(!ServiceUtils.isForeground(this)){
            return;
        }
        List<CellStateModel> cellStateModelSels = getHaveOrderCellEntity();
        if(ServiceUtils.isNotEmpty(cellStateModelSels)){
            new AlertDialog(this, getString(R.string.confirm_cancle_order), true,(isConfirm)->{
                if(isConfirm){
                    isCancleOrder = true;
                    handCount = 0;
                    openCount = 0;
                    // openCount is set to the total number of doors opened across all codes, the
                    // count handCancleOrder waits for. Two selected cells of the same order each
                    // fetch that order's cells, so those doors are opened and counted twice.
                    for(CellStateModel cellStateModelSel:cellStateModelSels){
                        // An order can span several cells, so all cells with this pickup code are
                        // fetched from the database, not just the selected one.
                        List<CellStateModel> needOpenCell = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(cellStateModelSel.getCode());
                        LogUtil.d(TAG,"cancleOrder::cellStateModelSel:"+cellStateModelSel.getCode());
                        if(ServiceUtils.isNotEmpty(needOpenCell)){
                            showDialog();
                            openCount += needOpenCell.size();
                            for(CellStateModel cellStateModel : needOpenCell){
                                if(cellStateModel != null){
                                    // Kept in fields shared with handCancleOrder, which reads them
                                    // when building the cancel record; each cell overwrites the
                                    // previous values.
                                    mealsCode = cellStateModel.getCode();
                                    orderNumber = cellStateModel.getOrderNumber();
                                    mobile = cellStateModel.getUser();
                                    //复位格口状态为空闲
                                    GreenDaoHelper.getInstance(getApplicationContext()).initCellStateModel(cellStateModel.getCellNo());
                                    hardwareControlService.openDoor(cellStateModel.getCellNo());
                                    //考虑是否要关灯
                                    if(sharedPreferenceHelper.getBoolean("autoLight",false)){
                                        AUVLogUtil.e(TAG,"cancleOrder::closeLight:"+cellStateModel.getCellNo());
                                        hardwareControlService.closeLight(cellStateModel.getCellNo());
                                        GreenDaoHelper.getInstance(getApplicationContext()).updateCellLightState(cellStateModel.getCellNo(),0);
                                    }
                                    //考虑是否要关闭加热
                                    if(sharedPreferenceHelper.getBoolean("autoHeat",false)){
                                        AUVLogUtil.e(TAG,"cancleOrder::closeHeating:"+cellStateModel.getCellNo());
                                        hardwareControlService.closeHeating(cellStateModel.getCellNo());
                                        GreenDaoHelper.getInstance(getApplicationContext()).updateCellHeatState(cellStateModel.getCellNo(),0);
                                    }
                                }
                            }
                        }
                    }
                    // This redraw shows the adapter's current objects; the reset rows appear after
                    // initData reloads them from the database.
                    if(cellsAdapter != null){
                        cellsAdapter.notifyDataSetChanged();
                    }
                }
            }).show();
        }else {
            ToastUtil.showToast(getString(R.string.please_select_have_order_cell));//请选择有取餐码的格口
        }
    }

    /**
     * 更新选中格口的锁定状态并保存到本地数据库
     * @param lockOpen 锁定状态 1锁定 0解锁
     */
    private void lockCell(int lockOpen){
        List<CellStateModel> cellStateModelSelCells = getSelCellEntity();
        if(cellStateModelSelCells != null && cellStateModelSelCells.size()>0){
            for(CellStateModel cellStateModel : cellStateModelSelCells){
                cellStateModel.setLockOpen(lockOpen);
                // Locking also clears the selection so locked cells drop out of the next command;
                // unlocking leaves cells selected.
                if(lockOpen == 1){
                    cellStateModel.setSelected(false);
                }
            }
            GreenDaoHelper.getInstance(getApplicationContext()).updateCellList(cellStateModelSelCells);
            if(cellsAdapter != null){
                cellsAdapter.notifyDataSetChanged();
            }
        }else{
            ToastUtil.showToast(getString(R.string.please_select_hand_cell));//请选择格口
        }
    }

    /**
     * Every key event is consumed here without being passed on, so hardware keys, including back,
     * do nothing on this screen; the back layout's finish() is the way out.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }
}
