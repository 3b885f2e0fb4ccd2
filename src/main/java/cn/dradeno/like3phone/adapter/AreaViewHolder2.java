/*
 * Holds the same two views as AreaIndicatorViewHolder, the area name and the indicator line,
 * looked up once by id when the holder is built.
 */
package cn.dradeno.like3phone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

class AreaViewHolder2 extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView indicateLine;

    public AreaViewHolder2(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.tv_area_name);
        indicateLine = (TextView) itemView.findViewById(R.id.indicate_line);
    }
}
