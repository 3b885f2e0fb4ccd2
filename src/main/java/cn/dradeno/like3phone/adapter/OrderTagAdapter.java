/*
 * Shows one row per ShelfGroup, with its type as the name. Levels 0 and 1 show the count of
 * enabled entries; other levels show the group's notes. The adapter keeps the list reference it
 * was given, so changes to that list show up once the list view refreshes.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.Section;
import cn.dradeno.like3phone.bean.book.ShelfGroup;

import java.util.List;

/**
 * 功能：设置标签
 */
public class OrderTagAdapter extends BaseAdapter {

    private Context context;
    private List<ShelfGroup> tags;

    @Override
    public Object getItem(int position) {
        return getTagAt(position);
    }

    public OrderTagAdapter(Context context, List<ShelfGroup> tags) {
        this.context = context;
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    public ShelfGroup getTagAt(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled with a holder stored in the view tag, so views are looked up only once
        // per row.
        OrderTagViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order_tag, null);
            holder = new OrderTagViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.tag_group_name);
            holder.valueText = (TextView) convertView.findViewById(R.id.tag_value);
            convertView.setTag(holder);
        } else {
            holder = (OrderTagViewHolder) convertView.getTag();
        }

        ShelfGroup takeTag = tags.get(position);

        holder.groupName.setText(takeTag.getType());
        // A focusable child in a list row stops the row from getting item clicks, so focus is
        // turned off here.
        holder.groupName.setFocusable(false);

        int i = 0;
        // Counts enabled entries, e.g. three entries with two enabled show "2". A null or empty
        // entry list shows an empty string rather than "0".
        if (takeTag.getLevel() == 0 || takeTag.getLevel() == 1) {//显示已选条目数
            if(takeTag.getEntries() != null && !takeTag.getEntries().isEmpty()) {
                for (Section section : takeTag.getEntries()) {
                    if (section.getEnabled()) {
                        i++;
                    }
                }
                holder.valueText.setText(String.valueOf(i));
            } else {
                holder.valueText.setText("");
            }
        } else {
            holder.valueText.setText(takeTag.getNotes());
        }

        return convertView;
    }

    static class OrderTagViewHolder {
        private TextView groupName;
        private TextView valueText;
    }

}
