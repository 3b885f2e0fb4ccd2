/*
 * Backs a list of reasons held as AppSettings entries, showing each entry's language text beside a
 * red or gray circle chosen by its auto-connect flag. The constructor prepares the caller's list
 * in place and then keeps that same list, so getCount, getReason and getView all read entries the
 * caller also holds.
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

public class ReasonAdapter2 extends BaseAdapter {

    private Context context;
    private List<AppSettings> reasons = new ArrayList<>();

    /**
     * Marks the first entry as auto-connect and appends one extra entry labelled with the custom
     * string, with auto-connect off and a retry interval of 1. Both changes land in the caller's
     * list, so 3 reasons show as 4 rows, and passing the same list to a second adapter appends
     * another custom entry.
     */
    public ReasonAdapter2(Context context, List<AppSettings> reasons) {
        if (!reasons.isEmpty()) {
            reasons.get(0).setAutoConnect(true);
        }
        this.context = context;
        AppSettings appSettings1 = new AppSettings();
        appSettings1.setRetryInterval(1);
        appSettings1.setAutoConnect(false);
        appSettings1.setLanguage(context.getResources().getString(R.string.custom));
        reasons.add(appSettings1);
        this.reasons = reasons;
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return getReason(position);
    }

    public AppSettings getReason(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ReasonHolder holder;
        // A fresh row is inflated once and its views cached in a holder stored as the row's tag;
        // recycled rows fetch that holder instead of searching again.
        if (itemView == null) {
            holder = new ReasonHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.reason_item_view, null);
            holder.iconView = (ImageView) itemView.findViewById(R.id.img_reason);
            holder.nameView = (TextView) itemView.findViewById(R.id.reason_name);
            itemView.setTag(holder);
        } else {
            holder = (ReasonHolder) itemView.getTag();
        }

        AppSettings reason = getReason(position);
        holder.nameView.setText(reason.getLanguage());
        // Both branches set a background, so a recycled row never keeps the previous entry's
        // circle color.
        if (reason.isAutoConnect()) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.circle_red));
        } else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.circle_gray));
        }
        return itemView;
    }


    static class ReasonHolder {
        ImageView iconView;
        TextView nameView;
    }
}
