/*
 * Holds the single name text view of a spec row, looked up once when the holder is built.
 */
package cn.dradeno.like3phone.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

class SpecViewHolder extends RecyclerView.ViewHolder {

    TextView nameView;

    public SpecViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.spec);
    }



}
