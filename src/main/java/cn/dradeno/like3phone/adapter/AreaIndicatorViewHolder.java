/*
 * Caches the area name TextView and indicator-line TextView of an area row, so an adapter can bind
 * them without repeating findViewById lookups.
 */
package cn.dradeno.like3phone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

/**
 * 区域视图的ViewHolder
 */
class AreaIndicatorViewHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private, so only adapters in this package set them.
     */
    TextView nameView;
    TextView indicateLine;

    public AreaIndicatorViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.tv_area_name);
        indicateLine = (TextView) itemView.findViewById(R.id.indicate_line);
    }
}
