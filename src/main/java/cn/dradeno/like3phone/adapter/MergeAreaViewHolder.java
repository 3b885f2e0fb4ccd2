/*
 * View holder for a merge-area row. It looks up the name text and the indicator line once, when
 * the holder is created, by their ids in the item view.
 */
package cn.dradeno.like3phone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

class MergeAreaViewHolder extends RecyclerView.ViewHolder {
  TextView nameView;
  View indicateLine;

  public MergeAreaViewHolder(final View itemView) {
    super(itemView);
    nameView = (TextView) itemView.findViewById(R.id.merge_area_name);
    indicateLine = itemView.findViewById(R.id.merge_item_line);
  }
}
