package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.Order;

import java.util.List;

/**
 * Shows only each order's remark; enabled orders get the highlight colour and selector background.
 */
public class MergeRoomAdapter extends BaseAdapter {

    private Context context;
    private List<Order> rooms;

    private static class MergeRoomViewHolder {
        private TextView nameView;
    }

    public MergeRoomAdapter(Context ctx, List<Order> information) {
        this.context = ctx;
        this.rooms = information;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    public Order getRoom(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return getRoom(i);
    }

    /**
     * Both colour and background are set in both branches so recycled rows never keep a previous
     * state.
     */
    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        Order r;
        MergeRoomViewHolder holder;
        if (v == null) {
            holder = new MergeRoomViewHolder();
            v = View.inflate(context, R.layout.merge_room_item, null);
            holder.nameView = (TextView) v.findViewById(R.id.merge_room_name);
            v.setTag(holder);
        } else {
            holder = (MergeRoomViewHolder) v.getTag();
        }
        r = getRoom(i);
        holder.nameView.setText(r.getRemark());
        if (r.isEnabled()) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_241_68_114));
            holder.nameView.setBackground(context.getResources().getDrawable(R.drawable.merge_room_item_selector));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_100));
            holder.nameView.setBackground(context.getResources().getDrawable(R.drawable.merge_room_item));
        }
        return v;
    }
}
