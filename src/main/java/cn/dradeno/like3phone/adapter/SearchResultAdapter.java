/*
 * Shows search results as rows of a name line taken from each listing's getColor value and an
 * availability line. Valid listings show in dark gray with an empty info line; invalid ones are
 * greyed out with a red reason chosen from the stop-sold flag and the size. Row views are found
 * once and reused through a holder kept as each row's tag.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Listing;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private List<Listing> items = new ArrayList<>();

    public SearchResultAdapter(Context context, List<Listing> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Listing getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Rows are recycled: only a null itemView inflates a new layout, otherwise the holder
        // saved on the view is reused.
        SearchResultHolder holder;
        if (itemView == null) {
            holder = new SearchResultHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.search_item_view, null);
            holder.nameView = (TextView) itemView.findViewById(R.id.item_name);
            holder.infoView = (TextView) itemView.findViewById(R.id.item_info);
            itemView.setTag(holder);
        } else {
            holder = (SearchResultHolder) itemView.getTag();
        }

        Listing item = getItemAt(position);
        holder.nameView.setText(item.getColor());

        // Both branches set the info text and both text colors, so a recycled row never keeps an
        // earlier listing's reason or styling.
        if(!item.isValid()) {
            // The reason is picked in order: a stop-sold SKU shows stop-sold, otherwise a size of 0 shows
            // sold out, otherwise stock is short.
            String info = item.getStopSold() ? context.getResources().getString(R.string.stop_sold) : item.getSize() == 0
                    ? context.getResources().getString(R.string.sold_out) : context.getResources().getString(R.string.sku_not_enough);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_200));
            holder.infoView.setText(info);
            holder.infoView.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_64));
            // Clearing the info line matters for recycled rows that last showed an invalid
            // listing.
            holder.infoView.setText("");
            holder.infoView.setTextColor(context.getResources().getColor(R.color.gray_64));
        }

        return itemView;
    }

    /**
     * Caches the two text views looked up once at inflation.
     */
    static class SearchResultHolder {
        TextView nameView;
        TextView infoView;
    }
}
