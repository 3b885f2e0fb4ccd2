/*
 * Shows each Quote as a one-line option whose text is the quote's source, followed by "/bid" when
 * the bid is non-zero. Closed quotes are coloured blue and open ones gray. Every option is a third
 * of the screen wide. Rows are recycled through a holder kept in the view's tag, and the list
 * given to the constructor drives count and item lookups.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.helper.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends BaseAdapter{

    private Context context;
    /**
     * The empty list from the initializer is replaced by the constructor argument, so a null
     * argument leaves this null.
     */
    private List<Quote> options = new ArrayList<>();


    static class OptionViewHolder{
        public TextView optionView;
    }

    public OptionAdapter(Context context,List<Quote> options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionViewHolder holder;
        // Inflation and the findViewById lookup happen only for a new view; a recycled view
        // already has its holder in its tag.
        if (convertView == null){
            holder = new OptionViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_option_setting,null);
            holder.optionView = (TextView) convertView.findViewById(R.id.option);
            convertView.setTag(holder);
        }else{
            holder = (OptionViewHolder) convertView.getTag();
        }

        Quote quote = options.get(position);
        // Both branches set a colour because a recycled view may still carry the previous quote's
        // colour.
        if (quote.getClosed()){
            holder.optionView.setTextColor(context.getResources().getColor(R.color.blue_51));
        }else{
            holder.optionView.setTextColor(context.getResources().getColor(R.color.gray_64));
        }
        // A source "S" with bid 0 shows as "S", and with bid 5 as "S/5".
        if (quote.getBid() == 0){
            holder.optionView.setText(quote.getSource());
        }else {
            holder.optionView.setText(quote.getSource()+"/"+quote.getBid());
        }

        // On a 1080-pixel-wide screen each option is 360 pixels wide.
        int width = ToastHelper.getScreenWidth(context)/3;
        holder.optionView.setWidth(width);
        return convertView;
    }
}
