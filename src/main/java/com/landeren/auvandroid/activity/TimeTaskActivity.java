/*
 * Lists timed tasks from the GreenDaoHelper database in a one-column RecyclerView, leaving out
 * tasks whose type is "0". initView builds the adapter with the filtered list. update re-reads and
 * re-filters the database and hands the result to the adapter. update runs on every onResume, so
 * tasks added in EditTaskActivity show up on return, and it also runs after a confirmed delete in
 * delTask.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.adapter.TimeTaskListAdapter;
import com.landeren.auvandroid.model.TimeTaskModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.view.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView timeTaskRecyView;
    private TimeTaskListAdapter timeTaskListAdapter;
    private TextView rightTextView;
    private TextView titleTextView;
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_task);
        initView();
    }

    private void initView() {
        timeTaskRecyView = findViewById(R.id.time_task_recylerview);
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        backLayout = findViewById(R.id.image_back_layout);
        titleTextView.setText(R.string.time_task);
        rightTextView.setText(R.string.add_time_task);
        rightTextView.setTextColor(getResources().getColor(R.color.blue));

        backLayout.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        // A grid with a span count of 1 lays the items out as a single vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
        timeTaskRecyView.setLayoutManager(gridLayoutManager);
        List<TimeTaskModel> timingList = GreenDaoHelper.getInstance(getApplicationContext()).getTimingList();
        if (timingList != null && timingList.size() > 0) {
            // Iterating over a copy lets entries be removed from timingList without a
            // ConcurrentModificationException. Clearing when one item is left has the same effect
            // as removing it; for example, types [0, 1, 0] leave only the type-1 task.
            for (TimeTaskModel timeTaskModel : new ArrayList<>(timingList)) {
                if ("0".equals(timeTaskModel.getTaskType())) {
                    if (timingList.size() == 1) {
                        timingList.clear();
                    } else {
                        timingList.remove(timeTaskModel);
                    }
                }
            }
        }

        // A null list from the helper is passed to the adapter unchanged, and an all-type-"0" list
        // arrives empty.
        timeTaskListAdapter = new TimeTaskListAdapter(this, timingList);
        timeTaskRecyView.setAdapter(timeTaskListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    /**
     * 删除定时任务
     */
    public void delTask(TimeTaskModel timeTaskModel) {
        // The task is deleted only when the dialog reports confirmation. The list is then reloaded
        // from the database rather than edited in place.
        AlertDialog alertDialog = new AlertDialog(this, getString(R.string.confirm_delete), true, isOk -> {
            if (isOk) {
                GreenDaoHelper.getInstance(getApplicationContext()).delTimeTask(timeTaskModel);
                update();
            }
        });
        alertDialog.show();
    }

    /**
     * 更新列表
     */
    public void update() {
        // This is the same type-"0" filter as in initView; both copies must change together to
        // keep the first display and later refreshes consistent.
        List<TimeTaskModel> timingList = GreenDaoHelper.getInstance(getApplicationContext()).getTimingList();
        if (timingList != null && timingList.size() > 0) {
            for (TimeTaskModel timeTaskModel : new ArrayList<>(timingList)) {
                if ("0".equals(timeTaskModel.getTaskType())) {
                    if (timingList.size() == 1) {
                        timingList.clear();
                    } else {
                        timingList.remove(timeTaskModel);
                    }
                }
            }
        }
        timeTaskListAdapter.updateData(timingList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back_layout:
                finish();
                break;
            case R.id.right_textview:
                addTimeTask();
                break;
        }
    }

    /**
     * 添加定时任务
     */
    private void addTimeTask() {
        startActivity(new Intent(getApplicationContext(), EditTaskActivity.class));
    }
}
