/*
 * Lists orders as rows with a remark, a price and a summary of booked items; enabled orders are
 * highlighted. For the first booked item it splits the option's chapters into price adjustments,
 * found in chapters with a negative price, and services. Each service's scale is offset by the
 * adjustment whose remark matches the service's key. The summary lists each service as
 * "caption*scale", and the option's rating is formatted as the price. Rows are recycled through a
 * holder kept in the view's tag.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomAdapter extends BaseAdapter {

    private Context context;
    private List<Order> rooms;

    private Resources resources;

    private static class RoomViewHolder {
        private TextView nameView;
        private RelativeLayout layout;
        private TextView priceView;
        private TextView infoView;
    }

    public RoomAdapter(Context ctx, List<Order> information) {
        this.context = ctx;
        this.rooms = information;
        this.resources = ctx.getResources();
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

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        Order r;
        RoomViewHolder holder;
        // Only a new view is inflated and has its four views looked up; a recycled view supplies
        // its holder from the tag.
        if (v == null) {
            holder = new RoomViewHolder();
            v = View.inflate(context, R.layout.choose_roon_item, null);
            holder.nameView = (TextView) v.findViewById(R.id.name);
            holder.priceView = (TextView) v.findViewById(R.id.price);
            holder.infoView = (TextView) v.findViewById(R.id.info);
            holder.layout = (RelativeLayout) v.findViewById(R.id.layout);
            v.setTag(holder);
        } else {
            holder = (RoomViewHolder) v.getTag();
        }
        r = getRoom(i);
        holder.nameView.setText(r.getRemark());
        // Every colour is set in both branches so a recycled row never keeps the previous order's
        // highlight.
        if (r.isEnabled()) {
            holder.layout.setBackgroundColor(resources.getColor(R.color.color_255_233_239));
            holder.nameView.setTextColor(resources.getColor(R.color.color_68_114_100));
            holder.priceView.setTextColor(resources.getColor(R.color.color_68_114_100));
            holder.infoView.setTextColor(resources.getColor(R.color.color_68_114_100));
        } else {
            holder.layout.setBackgroundColor(resources.getColor(R.color.white));
            holder.nameView.setTextColor(resources.getColor(R.color.gray_100));
            holder.priceView.setTextColor(resources.getColor(R.color.gray_100));
            holder.infoView.setTextColor(resources.getColor(R.color.color_145_145_145));
        }
        // Only the first booked item is shown; with no items, the info and price texts are left
        // empty.
        holder.infoView.setText("");
        holder.priceView.setText("");
        // Items beyond the first are ignored.
        if (r.getItems() != null && !r.getItems().isEmpty()) {
            BookOrder bookOrder = r.getItems().get(0);
            BookDetail bookDetail = bookOrder.getOption();
            // The option's rating is what appears in the price field.
            double sum = bookDetail.getRating();

            StringBuilder remarks = new StringBuilder();
            if (bookDetail.getChapters() != null) {
                // Maps an item remark to its scale, built from the chapters with a negative price;
                // a repeated remark keeps the scale seen last.
                Map<String, Double> charges = new HashMap<>();
                // Items from all chapters with a price of zero or more, in chapter order.
                List<Item> services = new ArrayList<>();
                for (GoodsBase goods : bookDetail.getChapters()) {
                    // Chapters without items add neither charges nor services.
                    if (goods.getItems() == null) {
                        continue;
                    }
                    if (goods.getPrice() < 0) {
                        for (Item item : goods.getItems()) {
                            charges.put(item.getRemark(), item.getScale());
                        }
                    } else {
                        services.addAll(goods.getItems());
                    }
                }

                // The adjustment map is complete before this loop, so a service is matched
                // whatever the chapter order.
                for (Item item : services) {
                    // A service's key is compared with the remarks used as map keys above.
                    if (charges.containsKey(item.getKey())) {
                        // An adjustment of -1.0 on a scale of 3.0 gives 2.0, shown as
                        // "caption*2.0". A result of 0 or below leaves the service out of the
                        // summary.
                        double value = charges.get(item.getKey()) + item.getScale();
                        if (value > 0) {
                            // A comma goes before every entry except the first.
                            if (!remarks.toString().isEmpty()) remarks.append(",");
                            remarks.append(item.getCaption())
                                    .append("*").append(value);
                        }
                    } else {
                        // Services with no matching adjustment are listed with their own scale
                        // unchanged.
                        if (!remarks.toString().isEmpty()) remarks.append(",");
                        remarks.append(item.getCaption())
                                .append("*").append(item.getScale());
                    }
                }

                // Info and price are filled only when the option has chapters; otherwise both keep
                // the empty text set above.
                holder.infoView.setText(remarks.toString());
                holder.priceView.setText(NumberHelper.formatPrice(sum));
            }


        }
        return v;
    }
}
