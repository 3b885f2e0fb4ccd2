/*
 * Lists ordered items for returning, showing name, quantity, line price, an option remark and, for
 * bundle items, a nested block of bundle groups, plus a button whose label switches between
 * returning and cancelling a return. getView fills each recycled row from getItemAt and writes the
 * row position into the button's tag. One shared debounced listener reads that tag back and hands
 * the matching item to the callback given through setCallback. The adapter keeps the caller's list
 * itself, so positions follow that list.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.widget.BundleItemView;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReturnItemAdapter extends BaseAdapter {

    private Context context;
    private List<Item> items = new ArrayList<>();

    public ReturnItemAdapter(Context context, List<Item> items) {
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

    public Item getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ReturnItemHolder holder;
        if (itemView == null) {
            holder = new ReturnItemHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.return_item_view, null);
            holder.bundleLayout = (LinearLayout) itemView.findViewById(R.id.bundle_other_item);
            holder.goodsName = (TextView) itemView.findViewById(R.id.goods_name);
            holder.countView = (TextView) itemView.findViewById(R.id.order_item_count);
            holder.priceView = (TextView) itemView.findViewById(R.id.order_item_price);
            holder.serveOnCallView = (TextView) itemView.findViewById(R.id.item_serve_on_call);
            holder.remarkView = (TextView) itemView.findViewById(R.id.option_remark);

            holder.detailView = (TextView) itemView.findViewById(R.id.return_detail);
            holder.returnButton = (TextView) itemView.findViewById(R.id.return_food);
            // One listener instance serves every row and tells rows apart only by the tag written
            // on each bind.
            holder.returnButton.setOnClickListener(clickListener);
            itemView.setTag(holder);
        } else {
            holder = (ReturnItemHolder) itemView.getTag();
        }

        // Set on every bind, not only on inflation, because a recycled row must report its new
        // position.
        holder.returnButton.setTag(position);
        Item item = getItemAt(position);
        holder.goodsName.setText(item.getCaption());
        holder.countView.setText(NumberHelper.formatTwoDecimals(item.getScale()));
        // Line price is height times scale: a height of 12.5 and a scale of 2 give 25.0 before
        // formatting.
        holder.priceView.setText(NumberHelper.formatTwoDecimals(item.getHeight() * item.getScale()));
        // A quantity of 1 shows the serve-on-call marker; any other quantity hides it and
        // left-aligns the remark with the goods name to take its place.
        if(item.getQuantity()==1)
        {
            holder.serveOnCallView.setVisibility(View.VISIBLE);
        }
        else {
            holder.serveOnCallView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.remarkView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.goods_name);
            holder.remarkView.setLayoutParams(layoutParams);
        }

        if (item.getLevel() == 20 || item.getLevel() == 10) {
            int childCount = 0;
            StringBuffer optionBuffer = new StringBuffer();
            List<Item> children = item.getChildren();
            if (!children.isEmpty() && item.getQuantity()==1) {
                optionBuffer.append("/");
            }
            for (Item child : children) {
                childCount = childCount + 1;
                optionBuffer.append(child.getCaption());
                if (child.getLength() > 0) {
                    optionBuffer.append("+").append(child.getLength());
                }
                // The comma goes between children only, never after the last one.
                if (childCount < children.size()) {
                    optionBuffer.append(",");
                }
            }
            if(!item.getDetail().isEmpty()) {
                optionBuffer.append("/*").append(item.getDetail()).append("*");
            }
            holder.remarkView.setText(optionBuffer.toString());
        } else {
            holder.remarkView.setText("");
        }
        // Level 30 rebuilds the bundle block from scratch; old views are removed first so a
        // recycled row doesn't stack an earlier item's bundle under the new one.
        if (item.getLevel() == 30) {
            holder.bundleLayout.removeAllViews();
            List<Item> subItems = item.getChildren();
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // option captions of each bundle group, keyed by the group's key
            Map<String, StringBuffer> optionMap = new HashMap<>();
            String key = "";
            StringBuffer buffer = null;
            // First pass: each level-41 child opens a new group buffer under its key, and the
            // children after it are appended to that most recent group when their comment equals
            // the group's key.
            for (Item option : subItems) {
                if (option.getLevel() == 41) {
                    buffer = new StringBuffer();
                    key = option.getKey();
                    optionMap.put(key, buffer);
                } else {
                    if (!buffer.toString().isEmpty()) {
                        buffer.append(",");
                    }
                    if (option.getComment().equals(key)) {
                        buffer.append(option.getCaption());
                    }
                }
            }

            // Second pass: each level-41 child becomes a one-pixel gray divider followed by a
            // BundleItemView bound to its caption, prefixed with (套) and suffixed with +offset
            // when the offset is positive, together with the option text collected for its key in
            // the first pass.
            for (Item subItem : subItems) {
                holder.bundleLayout.setVisibility(View.VISIBLE);
                if (subItem.getLevel() == 41) {
                    BundleItemView bundleItemView = new BundleItemView(context);
                    StringBuffer option = new StringBuffer();
                    option.append("(套)" + subItem.getCaption());
                    if (subItem.getOffset() > 0){
                        option.append("+").append(subItem.getOffset());
                    }
                    bundleItemView.bind(option.toString(), 0, optionMap.get(subItem.getKey()).toString());
                    TextView textView = new TextView(context);
                    textView.setHeight(1);
                    textView.setBackgroundColor(context.getResources().getColor(R.color.gray_230));
                    linearLayout.addView(textView);
                    linearLayout.addView(bundleItemView);
                }
            }
            holder.bundleLayout.addView(linearLayout);
        } else {
            holder.bundleLayout.setVisibility(View.GONE);
        }

        // A non-empty description marks an item already returned: the detail line shows the
        // discount as the quantity and the description as the reason, and the button offers to
        // cancel the return; otherwise both are reset for the recycled row.
        if (!item.getDescription().isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("数量:").append(item.getDiscount()).append("  ");
            buffer.append("理由:").append(item.getDescription());
            holder.detailView.setText(buffer.toString());
            holder.returnButton.setText("取消退菜");
        } else {
            holder.detailView.setText("");
            holder.returnButton.setText("退菜");
        }

        return itemView;
    }

    DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The tag is the position written in getView. The callback is used without a null
            // check, so setCallback has to run before any click reaches here.
            int position = Integer.parseInt(v.getTag().toString());
            callback.onReturnClick(items.get(position));
        }
    };

    static class ReturnItemHolder{
        TextView goodsName;
        TextView countView;
        TextView priceView;
        TextView serveOnCallView;
        TextView remarkView;
        TextView detailView;
        TextView returnButton;
        LinearLayout bundleLayout;
    }

    /**
     * Receives the item whose return button was clicked.
     */
    public interface OnReturnClickListener{
        void onReturnClick(Item item);
    }

    private OnReturnClickListener callback;

    public void setCallback(OnReturnClickListener callback) {
        this.callback = callback;
    }
}
