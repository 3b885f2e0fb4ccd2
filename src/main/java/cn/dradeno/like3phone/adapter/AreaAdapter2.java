/*
 * Shows each DeviceConfig as a RecyclerView row labelled with its path and priority, and marks
 * enabled entries with a visible indicator line and the focus colour. Every row gets the same
 * debounced click listener when it is created. Binding stores the row's position as the item
 * view's tag, and that listener reads the tag back to report the clicked position to the
 * registered AreaClickListener. The list is kept as passed in, so getItemCount and binding follow
 * any changes the caller makes to it.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.List;

/**
 * 区域视图的展示的Adapter
 */
public class AreaAdapter2 extends RecyclerView.Adapter {

    private Context context;
    /**
     * Read directly on every bind and count, so it must not be null once the adapter is attached.
     */
    private List<DeviceConfig> areas;
    private AreaClickListener listener = null;

    /**
     * 定义行点击接口
     */
    public interface AreaClickListener {
        void onItemClick3(View view, int pos);
    }

    public AreaAdapter2(Context ctx, List<DeviceConfig> areas) {
        this.context = ctx;
        this.areas = areas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createAreaHolder(viewGroup, viewType);
    }

    /**
     * One instance serves all rows; it tells them apart only through the position tag that
     * bindAreaHolder puts on each item view.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (AreaAdapter2.this.listener != null) {
                // The tag is an Integer set in bindAreaHolder, unboxed here; a click before the
                // first bind would find no tag. Clicks are dropped while no listener is
                // registered.
                AreaAdapter2.this.listener.onItemClick3(view, (int) view.getTag());
            }
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        bindAreaHolder((MergeAreaViewHolder) holder, pos);
    }

    public MergeAreaViewHolder createAreaHolder(ViewGroup viewGroup, final int pos) {
        // The view is inflated without a parent, so the root layout params come from RecyclerView
        // defaults, not from the parent.
        View view = View.inflate(context, R.layout.merge_area_item, null);
        MergeAreaViewHolder holder = new MergeAreaViewHolder(view);
        // Attached once per holder, not per bind; a recycled holder keeps the listener, and only
        // its tag changes.
        holder.itemView.setOnClickListener(clickListener);
        return holder;
    }

    public void bindAreaHolder(MergeAreaViewHolder viewHolder, int pos) {
        DeviceConfig config = areas.get(pos);

        String name = config.getPath();
        int priority = config.getPriority();
        // A path "A" with priority 2 is shown as "A(2)".
        viewHolder.nameView.setText(name + "(" + priority + ")");
        // Each row label and its indicator take a third of the screen width, so a 1080-pixel-wide
        // screen gives 360 pixels.
        int width = ToastHelper.getScreenWidth(context) / 3;
        viewHolder.nameView.setWidth(width);
        if (config.isEnabled()) {
            viewHolder.indicateLine.setVisibility(View.VISIBLE);
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.focus_color));
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so enabled and disabled rows stay
            // the same height.
            viewHolder.indicateLine.setVisibility(View.INVISIBLE);
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.gray_64));
        }
        // The indicator's existing layout params are changed in place and reassigned so the new
        // width takes effect on the next layout.
        ViewGroup.LayoutParams params = viewHolder.indicateLine.getLayoutParams();
        params.width = width;
        viewHolder.indicateLine.setLayoutParams(params);
        // Set on every bind, so a recycled view always reports its current position rather than
        // the one it was created for.
        viewHolder.itemView.setTag(pos);
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    /**
     * Replaces any earlier listener; passing null stops click reports.
     */
    public void setOnItemClickListener(AreaClickListener listener) {
        this.listener = listener;
    }
}
