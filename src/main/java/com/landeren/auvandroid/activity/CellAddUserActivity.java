/*
 * Screen for assigning a user to one numbered cell: it reads the cell number from the launching
 * Intent, pre-fills the form from that cell's stored record, and on save or clear writes through
 * GreenDaoHelper and closes. Saving requires a user name and a code, and refuses a code already in
 * use according to the stored records. A global-layout listener on the root layout moves focus to
 * the ID card field whenever the decor view's visible frame reaches its full height, taken as a
 * sign that the soft keyboard is hidden.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.EmployeeModel;
import com.landeren.auvandroid.utils.DirectoryUtils;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.view.PhotoView;
import com.landeren.auvandroid.view.dialog.AlertDialog;

import java.io.File;
import java.util.List;

public class CellAddUserActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    private TextView rightTextView;
    private TextView titleTextView;
    private RelativeLayout leftBack;
    private RelativeLayout rootLayout;

    private EditText idCardEdit;
    private EditText codeEdit;
    private EditText userNameEdit;
    private PhotoView userPhotoView;
    private Button clearInfoButton;
    private Button saveInfoButton;

    private EditText userFaceIdEdit;

    private EmployeeModel employeeDetail;
    /**
     * Read from the Intent extra "cellNo"; -1 when the extra is missing, and then used as it is
     * for the title and for every database call.
     */
    private int cellNo;

    private CellStateModel cellStateModel;
    int flagFrom = 0;
    long id = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        initView();
        soft();
    }

    private void soft() {
        // The listener fires on every layout pass, not only when the keyboard opens or closes, so
        // focus is requested again after each layout while the keyboard is hidden.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (!isShowing()) {
                            idCardEdit.requestFocus();
                        }
                        LogUtil.d(TAG, "onGlobalLayout::isShowing:" + isShowing());
                    }
                });
    }

    private boolean isShowing() {

        // Compares the decor view's full height with the bottom of its visible frame; for example
        // a 1920-pixel-tall view whose visible frame ends at 1100 has about 820 pixels covered at
        // the bottom, and the method returns true.
        int screenHeight = this.getWindow().getDecorView().getHeight();

        Rect rect = new Rect();
        // 判断窗口可见区域大小

        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        // 如果满足此条件，则说明是因为软键盘把窗口顶上去的原因
        return screenHeight > rect.bottom;

    }

    private void initView() {

        leftBack = (RelativeLayout) findViewById(R.id.image_back_layout);
        leftBack.setVisibility(View.VISIBLE);
        leftBack.setOnClickListener(v -> finish());
        rightTextView = (TextView) findViewById(R.id.right_textview);
        rightTextView.setVisibility(View.GONE);

        titleTextView = (TextView) findViewById(R.id.title_textview);
        cellNo = getIntent().getIntExtra("cellNo", -1);

        titleTextView.setText("为" + cellNo + "号格子设置使用者");

        idCardEdit = findViewById(R.id.id_card_edit);
        codeEdit = findViewById(R.id.code_edit);
        userNameEdit = findViewById(R.id.user_name_edit);
        userPhotoView = findViewById(R.id.avatar_photoview);
        clearInfoButton = findViewById(R.id.clear_user_info_button);
        saveInfoButton = findViewById(R.id.save_user_info_button);
        rootLayout = findViewById(R.id.root_layout);
        userFaceIdEdit = findViewById(R.id.id_face_edit);

        clearInfoButton.setOnClickListener(this);
        saveInfoButton.setOnClickListener(this);
        userPhotoView.setOnClickListener(this);

        // A null record, for a cell with nothing stored, leaves all fields empty; otherwise the
        // four fields show the stored values, the face id field taking getUserId.
        cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(cellNo);
        if (cellStateModel != null) {
            codeEdit.setText(cellStateModel.getCode());
            idCardEdit.setText(cellStateModel.getUserCardId());
            userNameEdit.setText(cellStateModel.getUserName());
            userFaceIdEdit.setText(cellStateModel.getUserId());
        }

        initData();

    }

    private void initData() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
    }

    // 获取拍摄图片的文件路径
    private String getFilePath() {
        File mTmpFile = new File(DirectoryUtils.getTempCacheDir(), "Pic.jpg");
        return mTmpFile.getAbsolutePath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_user_info_button:
                delUserInfo();
                break;
            case R.id.save_user_info_button:
                saveUserInfo();
                break;
        }
    }

    // 删除数据
    private void delUserInfo() {
        // Deletion only happens after confirmation; cancelling leaves the record in place and
        // keeps this screen open.
        AlertDialog alertDialog = new AlertDialog(this, "确定删除？",
                true, new AlertDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isConfirmed) {
                if (isConfirmed) {
                    // clearUserInfo is keyed by cell number alone, so it acts on whatever record
                    // belongs to cellNo.
                    GreenDaoHelper.getInstance(getApplicationContext()).clearUserInfo(cellNo);
                    ToastUtil.showToast("删除成功");
                    finish();
                }
            }
        });

        alertDialog.show();
    }

    // 保存数据
    private void saveUserInfo() {
        // Unlike the other three fields the code is not trimmed, so "12 " is looked up and saved
        // with its trailing space and does not match a stored "12".
        String code = codeEdit.getText().toString();
        String userFaceId = userFaceIdEdit.getText().toString().trim();
        String userName = userNameEdit.getText().toString().trim();
        String userCardId = idCardEdit.getText().toString().trim();

        // Name is checked before code, so with both empty only the name prompt is shown.
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showToast("请填写使用者姓名");
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast("请填写取餐码");
            return;
        }

        // A code is rejected if a stored record with that code has an empty user name, or if
        // another cell holds it. For example, code "12" held by another named cell is refused, and
        // so is "12" on an unnamed cell.
        boolean flag = false;
        List<CellStateModel> cellStateModelList = GreenDaoHelper
                .getInstance(getApplicationContext()).getListByCode(code);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            // The loop only records whether any record conflicts; a record for this same cell with
            // a user name passes, so saving a cell again under its own code succeeds.
            for (CellStateModel cs : cellStateModelList) {
                if (code.equals(cs.getCode()) && (TextUtils.isEmpty(cs.getUserName()) || cs.getCellNo() != cellNo)) {
                    flag = true;
                }
            }
            if (flag) {
                ToastUtil.showToast("取餐码已存在，请更换取餐码");
                return;
            }
        }

        // Card id and face id may be empty here; only name and code are required.
        GreenDaoHelper.getInstance(getApplicationContext()).saveUserInfo(cellNo, code,
                userCardId, userFaceId, userName);
        ToastUtil.showToast("保存成功");
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
