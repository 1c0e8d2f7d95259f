/*
 * Lists timed heating or disinfection tasks, each row showing type, start and stop time and date,
 * with a delete action and a tap-to-edit action. Deletion is handed to the hosting
 * TimeTaskActivity, while editing opens EditTaskActivity with the task model in the intent. The
 * list reference is kept as given and replaced wholesale by updateData, which redraws every row.
 */
package com.landeren.auvandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.activity.EditTaskActivity;
import com.landeren.auvandroid.activity.TimeTaskActivity;
import com.landeren.auvandroid.model.TimeTaskModel;

import java.util.List;

public class TimeTaskListAdapter extends RecyclerView.Adapter<TimeTaskListAdapter.ViewHoloder>{

    private Context context;
    private List<TimeTaskModel> timeTaskModelList;

    public TimeTaskListAdapter(Context context, List<TimeTaskModel> timeTaskModelList) {
        this.context = context;
        this.timeTaskModelList = timeTaskModelList;
    }

    public void updateData(List<TimeTaskModel> timeTaskModelList){
        this.timeTaskModelList = timeTaskModelList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHoloder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_time_task,viewGroup,false);
        return new ViewHoloder(view);
    }

    public List<TimeTaskModel> getTimeTaskModelList() {
        return timeTaskModelList;
    }

    @Override
    public void onBindViewHolder(ViewHoloder viewHoloder, int position) {
        TimeTaskModel timeTaskModel = timeTaskModelList.get(position);
        // Only the string "1" means heating; any other type, including null, is shown as
        // disinfection, because "1".equals never throws.
        viewHoloder.taskTypeTextView.setText("1".equals(timeTaskModel.getTaskType())?context.getString(R.string.heat):context.getString(R.string.dis));
        viewHoloder.taskStartTimeTextView.setText(timeTaskModel.getTaskStartTime());
        viewHoloder.taskStopTimeTextView.setText(timeTaskModel.getTaskStopTime());
        viewHoloder.taskDateTextView.setText(timeTaskModel.getTaskDate());
        // The manage label always reads as delete. Its tap calls delTask on the context, which
        // must therefore be a TimeTaskActivity or the cast throws.
        viewHoloder.taskManageTextView.setText(R.string.delete_time_task);
        viewHoloder.taskManageTextView.setOnClickListener(view -> ((TimeTaskActivity) context).delTask(timeTaskModel));
        // Tapping the row opens the edit screen for this task instead of deleting it.
        viewHoloder.itemTaskLayout.setOnClickListener(view -> {
            if (timeTaskModel != null) {
                Intent intent = new Intent(context, EditTaskActivity.class);
                // The model travels under the key "timeTaskModel", which putExtra accepts only
                // because TimeTaskModel is Serializable or Parcelable.
                intent.putExtra("timeTaskModel",timeTaskModel);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be shown before any data arrives.
        return timeTaskModelList == null?0:timeTaskModelList.size();
    }

    /**
     * Finds the row's views once per inflated row, so each bind only sets text and listeners.
     */
    public class ViewHoloder extends RecyclerView.ViewHolder{

        private TextView taskTypeTextView,taskStartTimeTextView,taskStopTimeTextView;
        private TextView taskDateTextView,taskManageTextView;
        private RelativeLayout itemTaskLayout;

        public ViewHoloder(View view) {
            super(view);
            taskTypeTextView = view.findViewById(R.id.task_type_textview);
            taskStartTimeTextView = view.findViewById(R.id.task_start_time_textview);
            taskStopTimeTextView = view.findViewById(R.id.task_stop_textview);
            taskDateTextView = view.findViewById(R.id.task_date_textview);
            taskManageTextView = view.findViewById(R.id.task_manage_textview);
            itemTaskLayout = view.findViewById(R.id.item_task_layout);
        }
    }
}
