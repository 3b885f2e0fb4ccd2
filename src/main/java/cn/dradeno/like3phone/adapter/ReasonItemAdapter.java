/*
 * Binds reason rows the same way ReasonAdapter does, with the same reason_item_view layout. Each
 * row shows the AppSettings language value as its name and a dot that is red when isAutoConnect is
 * true, grey otherwise. The adapter keeps the list given to its constructor and recycles rows with
 * a holder in the view tag.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：原因项列表
 */
public class ReasonItemAdapter extends BaseAdapter{

    private Context context;
    /**
     * The empty list is replaced in the constructor; later changes to the caller's list show up
     * once the list view refreshes.
     */
    private List<AppSettings> reasons = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return getReason(position);
    }

    public ReasonItemAdapter(Context context, List<AppSettings> reasons) {
        this.context = context;
        this.reasons = reasons;
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    public AppSettings getReason(int position){
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReasonItemViewHolder holder;
        // The view lookups run only when a row is first created; recycled rows get their holder
        // back from the tag.
        if (convertView == null) {
            holder = new ReasonItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.reason_item_view, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_reason);
            holder.nameText = (TextView) convertView.findViewById(R.id.reason_name);
            convertView.setTag(holder);
        } else {
            holder = (ReasonItemViewHolder) convertView.getTag();
        }

        AppSettings reason = getReason(position);

        holder.nameText.setText(reason.getLanguage());
        // Both branches set the background, so recycled rows never keep the previous row's dot.
        if(reason.isAutoConnect()){
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.circle_red));
        } else {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.circle_gray));
        }

        return convertView;
    }

    class ReasonItemViewHolder {
        ImageView icon;
        TextView nameText;
    }
}
