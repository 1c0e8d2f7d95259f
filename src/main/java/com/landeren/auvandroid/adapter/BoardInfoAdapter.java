/*
 * Shows each AuvBoardInfo as a selectable cabinet row in a RecyclerView and reports a tap on an
 * unselected row back to the hosting CellManageActivity. The adapter keeps the list reference it
 * is given, so updateData swaps it and redraws all rows, and getAuvBoardInfoList hands that same
 * list and its selection flags back to callers.
 */
package com.landeren.auvandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.activity.CellManageActivity;
import com.landeren.auvandroid.model.AuvBoardInfo;

import java.util.List;

public class BoardInfoAdapter extends RecyclerView.Adapter<BoardInfoAdapter.ViewHoloder>{

    private Context context;
    /**
     * Kept as passed in, so selection flags set by the click handler change the caller's own
     * objects.
     */
    private List<AuvBoardInfo> auvBoardInfoList;

    public BoardInfoAdapter(Context context, List<AuvBoardInfo> auvBoardInfoList) {
        this.context = context;
        this.auvBoardInfoList = auvBoardInfoList;
    }

    @Override
    public ViewHoloder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_board_info,viewGroup,false);
        return new ViewHoloder(view);
    }

    public void updateData(List<AuvBoardInfo> auvBoardInfoList) {
        this.auvBoardInfoList = auvBoardInfoList;
        notifyDataSetChanged();
    }

    public List<AuvBoardInfo> getAuvBoardInfoList() {
        return auvBoardInfoList;
    }

    @Override
    public void onBindViewHolder(ViewHoloder viewHoloder, int position) {
        AuvBoardInfo auvBoardInfo = auvBoardInfoList.get(position);
        // A mainBoard value of 1 labels the main cabinet; any other value labels a vice cabinet
        // numbered one lower, so 3 shows the vice-cabinet text followed by 2.
        if (auvBoardInfo.getMainBoard() == 1) {
            viewHoloder.boardTextView.setText(R.string.main_cabinet);
        }else {
            viewHoloder.boardTextView.setText(context.getString(R.string.vice_cabinet)+(auvBoardInfo.getMainBoard()-1));
        }
        // Both the row layout and its text take the model's selected flag, so a recycled row never
        // keeps an old selection look.
        viewHoloder.boardLayout.setSelected(auvBoardInfo.isSelected());
        viewHoloder.boardTextView.setSelected(auvBoardInfo.isSelected());
        // Only an unselected board reacts: it marks itself selected and asks the activity to
        // refresh for the position captured at bind time. The context must be a CellManageActivity
        // or the cast throws.
        viewHoloder.boardLayout.setOnClickListener(v -> {
            if (!auvBoardInfo.isSelected()) {
                auvBoardInfo.setSelected(!auvBoardInfo.isSelected());
                ((CellManageActivity) context).updateData(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return auvBoardInfoList == null?0:auvBoardInfoList.size();
    }

    public class ViewHoloder extends RecyclerView.ViewHolder{
        private TextView boardTextView;
        private RelativeLayout boardLayout;

        public ViewHoloder(View view) {
            super(view);
            boardTextView = view.findViewById(R.id.board_textview);
            boardLayout = view.findViewById(R.id.board_info_layout);
        }
    }
}
