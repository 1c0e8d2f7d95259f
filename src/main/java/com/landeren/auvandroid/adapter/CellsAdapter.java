/*
 * Renders each CellStateModel as a cell tile showing lock, light, heating and disinfection state,
 * size, alias, number, order and user or code, and lets the user toggle selection by tapping.
 * Selection lives in the models themselves, so getCellStateList returns the same objects with
 * their selected flags for the caller to read. setCellStateModelList replaces the data and redraws
 * every tile, and each tap flips one model's flag and also redraws everything.
 */
package com.landeren.auvandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.utils.StringUtils;

import java.util.List;

public class CellsAdapter extends RecyclerView.Adapter<CellsAdapter.ViewHoloder> {

    private List<CellStateModel> cellStateModelList;
    private Context context;


    public CellsAdapter(Context context,List<CellStateModel> cellStateModelList) {
        this.context = context;
        this.cellStateModelList = cellStateModelList;
    }

    /**
     * A null or empty list is ignored and the previous data stays on screen, so this method cannot
     * clear the grid.
     */
    public void setCellStateModelList(List<CellStateModel> cellStateModelList) {
        if (cellStateModelList != null && cellStateModelList.size() > 0) {
            this.cellStateModelList = cellStateModelList;
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHoloder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cell_status,viewGroup,false);
        return new ViewHoloder(view);
    }

    public List<CellStateModel> getCellStateList() {
        return cellStateModelList;
    }

    @Override
    public void onBindViewHolder(ViewHoloder viewHoloder, int position) {
        CellStateModel cellStateModel = cellStateModelList.get(position);

        // A lockOpen of 1 shows the lock layout; any other value removes it from the tile with
        // GONE.
        if (cellStateModel.getLockOpen() == 1){
            viewHoloder.lockLayout.setVisibility(View.VISIBLE);
        }else {
            viewHoloder.lockLayout.setVisibility(View.GONE);
        }
        // For light, heating and disinfection only 0 picks the off icon; any other value, such as
        // 2, picks the on icon.
        viewHoloder.lightImageView.setImageResource(cellStateModel.getLightOpen()==0?R.mipmap.icon_no_light:R.mipmap.icon_light);
        viewHoloder.heatImageView.setImageResource(cellStateModel.getHeatingOpen()==0?R.mipmap.icon_no_heat:R.mipmap.icon_heat);
        viewHoloder.disImageView.setImageResource(cellStateModel.getDisinfectOpen()==0?R.mipmap.icon_no_dis:R.mipmap.icon_dis);
        // isBig follows the same rule: 0 shows small, anything else shows big.
        viewHoloder.bigTextView.setText(cellStateModel.getIsBig()==0?context.getString(R.string.small):context.getString(R.string.big));
        // The alias is shown only when it differs from the cell number as text: cellNo 5 with
        // alias "5" hides both alias views, while alias "A5" shows them. getCellAlias must not
        // return null here, since equals is called on it.
        if (cellStateModel.getCellAlias().equals(String.valueOf(cellStateModel.getCellNo()))) {
            viewHoloder.aliasTextView.setVisibility(View.GONE);
            viewHoloder.aliasLockTextView.setVisibility(View.GONE);
        }else {
            viewHoloder.aliasTextView.setVisibility(View.VISIBLE);
            viewHoloder.aliasLockTextView.setVisibility(View.VISIBLE);
        }
        // The text is set even when the views are hidden, so a recycled tile shows the right alias
        // once it becomes visible.
        viewHoloder.aliasTextView.setText(cellStateModel.getCellAlias());
        viewHoloder.aliasLockTextView.setText(cellStateModel.getCellAlias());

        viewHoloder.numberTextView.setText(String.valueOf(cellStateModel.getCellNo()));
        viewHoloder.numberLockTextView.setText(String.valueOf(cellStateModel.getCellNo()));

        // INVISIBLE rather than GONE keeps the order row's space, so tiles with and without an
        // order keep the same layout.
        if (StringUtils.isNotEmpty(cellStateModel.getOrderNumber())) {
            viewHoloder.orderLayout.setVisibility(View.VISIBLE);
            viewHoloder.orderNumTextView.setText(cellStateModel.getOrderNumber());
        }else {
            viewHoloder.orderLayout.setVisibility(View.INVISIBLE);
        }
        // A user name takes priority over a code. codeView stays visible in the user-name branch
        // and the branch with neither value, and is hidden only when a code is shown.
        if (StringUtils.isNotEmpty(cellStateModel.getUserName())) {
            viewHoloder.codeTextView.setVisibility(View.VISIBLE);
            viewHoloder.codeView.setVisibility(View.VISIBLE);
            viewHoloder.codeTextView.setText(cellStateModel.getUserName());
        }else if (StringUtils.isNotEmpty(cellStateModel.getCode())) {
            viewHoloder.codeTextView.setVisibility(View.VISIBLE);
            String code;
            // Commons Lang isNumeric accepts digits only, so " 123 " (trimmed to "123") is shown
            // as given, spaces included, while "-12", "1.5" or anything with letters shows the
            // generic QR-code label.
            if (org.apache.commons.lang.StringUtils.isNumeric(cellStateModel.getCode().trim())) {
                code = cellStateModel.getCode();
            }else {
                code = context.getString(R.string.qr_code);
            }
            viewHoloder.codeTextView.setText(code);
            viewHoloder.codeView.setVisibility(View.GONE);
        }else {
            viewHoloder.codeTextView.setVisibility(View.GONE);
            viewHoloder.codeView.setVisibility(View.VISIBLE);
        }
        viewHoloder.cellStatusLayout.setSelected(cellStateModel.isSelected());
        // Cells numbered 0 or below ignore taps. Others flip their flag, and a full
        // notifyDataSetChanged rebinds every tile, which repaints this one with its new selected
        // state.
        viewHoloder.cellStatusLayout.setOnClickListener(view -> {
            if (cellStateModel.getCellNo() > 0) {
                cellStateModel.setSelected(!cellStateModel.isSelected());
                notifyDataSetChanged();
            }
        });

        // The lock layout repeats the same toggle, so tapping it selects the cell just as tapping
        // the tile does.
        viewHoloder.lockLayout.setOnClickListener(view -> {
            if (cellStateModel.getCellNo() > 0) {
                cellStateModel.setSelected(!cellStateModel.isSelected());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return cellStateModelList == null?0:cellStateModelList.size();
    }

    /**
     * Finds every child view once per inflated tile, so later binds reuse these references instead
     * of searching again.
     */
    public class ViewHoloder extends RecyclerView.ViewHolder{
        private TextView numberTextView,numberLockTextView,codeTextView,orderNumTextView;
        private ImageView lightImageView,heatImageView,disImageView;
        private TextView bigTextView;
        private LinearLayout cellStatusLayout;
        private LinearLayout orderLayout;
        private RelativeLayout lockLayout;
        private TextView aliasTextView,aliasLockTextView;
        private View codeView;

        public ViewHoloder(View view) {
            super(view);
            numberTextView = view.findViewById(R.id.num_textview);
            numberLockTextView = view.findViewById(R.id.num_lock_textview);
            codeTextView = view.findViewById(R.id.code_textview);
            orderNumTextView = view.findViewById(R.id.order_num_textview);
            lightImageView = view.findViewById(R.id.light_imageview);
            heatImageView = view.findViewById(R.id.heat_imageview);
            disImageView = view.findViewById(R.id.dis_imageview);
            bigTextView = view.findViewById(R.id.big_textview);
            cellStatusLayout = view.findViewById(R.id.cell_status_layout);
            orderLayout = view.findViewById(R.id.order_layout);
            lockLayout = view.findViewById(R.id.lock_layout);
            aliasTextView = view.findViewById(R.id.alias_textview);
            aliasLockTextView = view.findViewById(R.id.alias_lock_textview);
            codeView = view.findViewById(R.id.code_view);
        }
    }
}
