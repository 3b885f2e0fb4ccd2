/*
 * RecyclerView adapter that shows DeviceConfig entries as tabs, each one third of the screen wide
 * and labelled with the entry's path. Enabled entries get a visible underline and blue text, and
 * the others get gray text with no line. The adapter itself is the click listener for every row.
 * It reads the row position stored in the item view's tag and forwards it to an optional
 * OnItemClickListener.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.helper.ToastHelper;

import java.util.List;

public class AreaAdapter extends RecyclerView.Adapter<AreaIndicatorViewHolder> implements View.OnClickListener {

    /**
     * Kept by reference, so the caller's later edits to the list show after the usual notify
     * calls.
     */
    private List<DeviceConfig> areas;
    private Context context;
    private OnItemClickListener listener = null;

    public AreaAdapter(Context context, List<DeviceConfig> areas) {
        this.context = context;
        this.areas = areas;
    }

    @Override
    public AreaIndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_area, null);
        AreaIndicatorViewHolder holder = new AreaIndicatorViewHolder(view);
        // One listener, this adapter, serves all rows. The clicked row is identified by the tag
        // that onBindViewHolder sets.
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(AreaIndicatorViewHolder holder, int position) {

        DeviceConfig area = areas.get(position);
        // A null entry leaves the holder exactly as it was.
        if (area != null) {
            holder.nameView.setText(area.getPath());
            // Three tabs fill the screen width. For example, a 1080 px screen gives each name 360
            // px.
            holder.nameView.setWidth(ToastHelper.getScreenWidth(context)/3);
            if (area.isEnabled()) {
                holder.indicateLine.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.blue_51));
            } else {
                holder.indicateLine.setVisibility(View.GONE);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_64));
            }
            // The underline gets the same third-of-screen width, so it spans the whole tab.
            ViewGroup.LayoutParams params = holder.indicateLine.getLayoutParams();
            params.width = ToastHelper.getScreenWidth(context)/3;
            holder.indicateLine.setLayoutParams(params);
            // The position is autoboxed to Integer here, and onClick unboxes it to report the row.
            holder.itemView.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    public void onClick(View v) {
        if (listener != null) {
            // The cast holds because onBindViewHolder stored an Integer position in this view's
            // tag.
            listener.onItemClick2(v, (Integer) v.getTag());
        }
    }

    public interface OnItemClickListener{
        void onItemClick2(View view, int position);
    }

    public void setOnItemClickListener(AreaAdapter.OnItemClickListener onclick){
        this.listener = onclick;
    }

}
