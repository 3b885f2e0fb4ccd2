/*
 * Feeds a RecyclerView of spec listings, each row a single name view sized to a third of the
 * screen width and styled by the listing's validity and visibility. Every item view shares one
 * debounced click listener attached at creation. Binding stores the position as the view's tag,
 * and the listener passes that tag to the callback when one is set.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.List;

public class SpecAdapter extends RecyclerView.Adapter<SpecViewHolder> {

    private Context context;
    private List<Listing> items;
    private Resources resources;

    public SpecAdapter(Context context, List<Listing> items) {

        this.context = context;
        this.items = items;
        this.resources = context.getResources();
    }

    @Override
    public SpecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSpecViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SpecViewHolder viewHolder, int position) {
        bindSpecViewHolder(viewHolder, position);
    }

    private OnSpecClickListener callback = null;

    public SpecViewHolder createSpecViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(context, R.layout.item_spec_setting,
                null);
        SpecViewHolder viewHolder = new SpecViewHolder(itemView);
        // Attached once per created view; it finds its row only through the tag written later
        // during binding.
        itemView.setOnClickListener(clickListener);
        return viewHolder;
    }

    public void bindSpecViewHolder(SpecViewHolder viewHolder, int position) {

        Listing item = items.get(position);
        viewHolder.nameView.setText(item.getName());
        // Width is a third of the screen width from ToastHelper, with integer division: 1080 gives
        // 360.
        viewHolder.nameView.setWidth(ToastHelper.getScreenWidth(context)/3);

        // Validity chooses the background and a first text color; the visibility check below sets
        // the text color again in both branches, so only this step's background stays on screen.
        if(!item.isValid())
        {
            viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_180));
            viewHolder.nameView.setBackground(resources.getDrawable(R.drawable.option_item_no));
        }
        else {
            viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_64));
            viewHolder.nameView.setBackground(resources.getDrawable(R.drawable.option_item_bg));
        }

        if(item.getVisible()){
            viewHolder.nameView.setTextColor(resources.getColor(R.color.color_241_68_114));
        }
        else{
            viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_64));
        }

        // Written on every bind so a recycled view reports its current position.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener(600L) {
        @Override
        public void onDebouncedClick(View v) {
            // The callback is optional; clicks are ignored while none is set.
            if (callback != null) {
                callback.onItemClick(v, (Integer) v.getTag());
            }
        }
    };

    public void setCallback(OnSpecClickListener callback) {
        this.callback = callback;
    }

    public interface OnSpecClickListener {
        void onItemClick(View v, int position);
    }
}
