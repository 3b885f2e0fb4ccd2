/*
 * Builds the rows of an ordered-goods list and binds them to views. buildItems runs copyOf on each
 * ComboItem or GoodsItem and groups the results by memo, keeping each memo's first-seen order.
 * After a group, it appends one stub row for every matching promotion config whose port is 21 or
 * 24, then flattens all groups into the adapter's own list. getView uses the item's level as the
 * view type: level 50 rows bind a StaffInfoView, and every other level inflates the goods layout
 * with swipe, delete and return controls. Delete and return taps read the row position from the
 * button tag and pass it to the listener set through setListener.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.book.StubItem;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.widget.BundleItemView;
import cn.dradeno.like3phone.widget.StaffInfoView;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.SwipeItemLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：已点商品适配类
 */
public class OrderGoodsAdapter extends BaseAdapter {
    /**
     * Flattened rows built by buildItems from copyOf results, not the caller's list; it is cleared
     * and refilled in place on each rebuild.
     */
    private List<Item> items = new ArrayList<Item>();
    private Context context;
    private OrderGoodsListener listener;
    /**
     * Keyed by item memo and queried for every group in buildItems, so it must be non-null
     * whenever a rebuild runs.
     */
    private Map<String, List<PrinterConfig>> promotions;
    /**
     * Only modes 0, 100 and 101 keep the delete button visible; any other value hides it when the
     * row view is first created.
     */
    private int mode;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Rows are built right away, so promotions must already be set; a later setPromotions only
     * affects rows at the next updateItems.
     */
    public OrderGoodsAdapter(Context context, List<Item> items, Map<String, List<PrinterConfig>> promotions, int mode) {
        this.context = context;
        this.promotions = promotions;
        this.mode = mode;
        buildItems(items);
    }

    /**
     * 更新items
     */
    public void updateItems(List<Item> items) {
        // Rebuilds rows from the given list; this method does not itself notify the list view of
        // the change.
        buildItems(items);
    }

    /**
     * Items that are neither ComboItem nor GoodsItem are dropped. For example, items X, Y, Z with
     * memos A, B, A give groups A:[X,Z] and B:[Y], and the final order is X, Z, A's stubs, Y, B's
     * stubs.
     */
    private void buildItems(List<Item> items) {
        List<Item> shadows = new ArrayList<>();
        for (Item item : items) {
            if (item instanceof ComboItem) {
                shadows.add(((ComboItem) item).copyOf(item));
            } else if (item instanceof GoodsItem) {
                shadows.add(((GoodsItem) item).copyOf(item));
            }
        }

        // LinkedHashMap keeps groups in the order their memo first appears, so rows with the same
        // memo end up adjacent.
        Map<String, List<Item>> itemMap = new LinkedHashMap<>();
        for (Item item : shadows) {
            String tag = item.getMemo();
            if (itemMap.containsKey(tag)) {
                itemMap.get(tag).add(item);
            } else {
                List<Item> children = new ArrayList<>();
                children.add(item);
                itemMap.put(tag, children);
            }
        }
        // Stub rows go at the end of their memo's group, after that group's goods rows.
        for (Map.Entry<String, List<Item>> entry : itemMap.entrySet()) {
            String tag = entry.getKey();
            List<Item> children = entry.getValue();
            if (promotions.containsKey(tag)) {
                List<PrinterConfig> subscriptions = promotions.get(tag);
                for (PrinterConfig subscription : subscriptions) {
                    // Each stub takes its caption from location, rank from timeout and index from
                    // port. It also gets level 50, which getView and getItemViewType treat as a
                    // StaffInfoView row.
                    if (subscription.getPort() == 21 || subscription.getPort() == 24) {
                        StubItem stubItem = new StubItem();
                        stubItem.setCaption(subscription.getLocation());
                        stubItem.setRank(subscription.getTimeout());
                        stubItem.setLevel(50);
                        stubItem.setIndex(subscription.getPort());
                        children.add(stubItem);
                    }
                 }
            }
        }
        // The old rows are cleared only after grouping finishes, then refilled group by group so
        // each group's stubs follow its goods.
        this.items.clear();

        for (Map.Entry<String, List<Item>> entry : itemMap.entrySet()) {
            this.items.addAll(entry.getValue());
        }

    }

    public void setPromotions(Map<String, List<PrinterConfig>> promotions) {
        this.promotions = promotions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns the raw level, and Android requires every type to be below this
        // count, so any level must stay under 124.
        return 124;
    }

    @Override
    public int getItemViewType(int position) {
        // Level doubles as the view type, so recycled views only come from rows of the same level.
        return items.get(position).getLevel();
    }

    public Item getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Because recycling is per type, a level 50 convertView is a StaffInfoView, and any other
     * carries an OrderGoodsViewHolder in its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        OrderGoodsViewHolder holder = null;
        StaffInfoView infoView = null;
        if (convertView == null) {
            if (viewType == 50) {
                infoView = new StaffInfoView(context);
                convertView = infoView;
            } else {
                holder = new OrderGoodsViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.order_item_goods, null);
                holder.swipeLayout = (SwipeItemLayout) convertView.findViewById(R.id.swipe_item_layout);
                holder.otherItemsLayout = (LinearLayout) convertView.findViewById(R.id.bundle_other_item);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
                holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
                holder.countText = (TextView) convertView.findViewById(R.id.order_item_count);
                holder.priceText = (TextView) convertView.findViewById(R.id.order_item_price);
                holder.serveOnCallText = (TextView) convertView.findViewById(R.id.item_serve_on_call);
                holder.remarkText = (TextView) convertView.findViewById(R.id.option_remark);
                holder.returnFoodButton = (TextView) convertView.findViewById(R.id.return_food);

                // Click listeners are attached once when the row is created; the position they act
                // on is refreshed through the tags on every bind.
                holder.returnFoodButton.setOnClickListener(returnClickListener);
                holder.deleteButton.setOnClickListener(deleteClickListener);
                if (mode == 0 || mode == 100 || mode == 101) {
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            }
        } else {
            if (viewType == 50) {
                infoView = (StaffInfoView) convertView;
            } else {
                holder = (OrderGoodsViewHolder) convertView.getTag();
            }
        }

        if (viewType == 50) {
            // For level 50 rows, getItem returns the StubItem that buildItems created for that
            // group.
            infoView.setData((StubItem) getItem(position));
        } else {
            // Tags are reset on every bind, because a recycled row would otherwise report the
            // position it was first built for.
            holder.returnFoodButton.setTag(position);
            holder.deleteButton.setTag(position);

            boolean canSwipe = true;
            Item item = (Item) getItem(position);

            // A negative scale marks a return row, which cannot be swiped; its colors are set
            // further down.
            if (item.getScale() < 0) {
                canSwipe = false;
            } else {
                // Sums the scales of the other rows whose remark equals this item's key. For
                // example, scale 2 with one linked row of scale -2 gives end 0, which greys the
                // text and disables swipe.
                double totalCount = 0;
                for (Item oitem : items) {
                    if (oitem != item && item.getKey().equals(oitem.getRemark())) {
                        totalCount += oitem.getScale();
                    }
                }
                double end = item.getScale() + totalCount;

                if (end == 0.0) {
                    holder.goodsName.setTextColor(context.getResources().getColor(R.color.gray_155));
                    holder.countText.setTextColor(context.getResources().getColor(R.color.gray_155));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.gray_155));
                    canSwipe = false;
                } else {
                    holder.goodsName.setTextColor(context.getResources().getColor(R.color.gray_64));
                    holder.countText.setTextColor(context.getResources().getColor(R.color.gray_64));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.gray_64));
                }
            }

            holder.swipeLayout.setCanSwipe(canSwipe);
            holder.goodsName.setText(item.getCaption());
            // The count shows the item's own scale, not the net total computed above.
            holder.countText.setText(NumberHelper.formatTrimmed(item.getScale()));

            // A checked item shows the give_food string in red in place of a price, whatever its
            // scale.
            if (item.isChecked()) {
                holder.priceText.setText(context.getResources().getString(R.string.give_food));
                holder.priceText.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                if (item.getScale() < 0) {
                    holder.priceText.setText(context.getResources().getString(R.string.return_title));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.red));
                    holder.goodsName.setTextColor(context.getResources().getColor(R.color.gray_155));
                    holder.countText.setTextColor(context.getResources().getColor(R.color.gray_155));
                } else {
                    // The price is height times scale, e.g. height 12.5 and scale 2 give 25 before
                    // formatting.
                    holder.priceText.setText(NumberHelper.formatTwoDecimals(item.getHeight() * item.getScale()));
                }
            }

            // The serve-on-call marker shows only when quantity is exactly 1.
            if (item.getQuantity() == 1) {
                holder.serveOnCallText.setVisibility(View.VISIBLE);
            } else {
                holder.serveOnCallText.setVisibility(View.GONE);
            }

            if (item.getLevel() == 20 || item.getLevel() == 10) {
                StringBuffer sb = new StringBuffer();
                List<Item> children = item.getChildren();
                if (!children.isEmpty() && item.getQuantity() == 1) {
                    sb.append("/");
                }

                int i = 0;
                for (Item child : children) {
                    i++;
                    sb.append(child.getCaption());
                    if (child.getLength() > 0) {
                        sb.append("+").append(NumberHelper.formatTwoDecimals(child.getLength()));
                    }
                    // i counts from 1, so the comma goes after every child except the last.
                    if (i < children.size()) {
                        sb.append(",");
                    }
                }

                if (!item.getDetail().isEmpty()) {
                    if (item.getQuantity() == 1) {
                        sb.append("/");
                    }
                    sb.append("*").append(item.getDetail()).append("*");
                }

                holder.remarkText.setText(sb.toString());
                // An empty remark hides the text view, so no blank line is left in the row.
                if (sb.toString().isEmpty()) {
                    holder.remarkText.setVisibility(View.GONE);
                } else {
                    holder.remarkText.setVisibility(View.VISIBLE);
                }
            }

            // Bundle views are rebuilt on every bind, because a recycled row may still hold
            // another item's views.
            if (item.getLevel() == 30) {
                holder.otherItemsLayout.removeAllViews();
                List<Item> children = item.getChildren();
                LinearLayout otherItems = new LinearLayout(context);
                otherItems.setOrientation(LinearLayout.VERTICAL);
                for (Item child : children) {
                    holder.otherItemsLayout.setVisibility(View.VISIBLE);
                    StringBuffer sb;
                    // Only children at level 41 produce a bundle view; other children are skipped.
                    if (child.getLevel() == 41) {//套餐
                        BundleItemView bundleItemView = new BundleItemView(context);
                        StringBuffer innerBuffer = new StringBuffer();
                        innerBuffer.append("(套)" + child.getCaption());
                        // The header gets "+offset" when offset is positive and "*priority" when
                        // priority is above 1, e.g. priority 2 appends "*" and the formatted 2.
                        if (child.getOffset() > 0) {
                            innerBuffer.append("+").append(NumberHelper.formatTwoDecimals(child.getOffset()));
                        }
                        if (child.getPriority() > 1) {
                            innerBuffer.append("*").append(NumberHelper.formatTwoDecimals(child.getPriority()));
                        }

                        sb = new StringBuffer();
                        if (child.getQuantity() == 1) {
                            sb.append("/");
                        }
                        int i = 0;
                        for (Item obj : child.getChildren()) {
                            i++;
                            sb.append(obj.getCaption());
                            if (obj.getLength() > 0) {
                                sb.append("+").append(NumberHelper.formatTwoDecimals(obj.getLength()));
                            }
                            if (i < child.getChildren().size()) {
                                sb.append(",");
                            }
                        }
                        if (!child.getDetail().isEmpty()) {
                            sb.append("*").append(child.getDetail()).append("*");
                        }
                        // A lone "/" means quantity 1 with no sub-items and no detail, so the
                        // remark is cleared instead of showing a bare slash.
                        if (sb.toString().equals("/")) {
                            sb = new StringBuffer();
                        }
                        bundleItemView.bind(innerBuffer.toString(), child.getQuantity(), sb.toString());
                        // Reuses canSwipe from above, so bundle text is greyed for return rows and
                        // rows that net to zero.
                        if (canSwipe) {
                            bundleItemView.setTextColor(context.getResources().getColor(R.color.gray_64));
                        } else {
                            bundleItemView.setTextColor(context.getResources().getColor(R.color.gray_155));
                        }

                        // A 1-pixel grey divider is added above each bundle view.
                        TextView line = new TextView(context);
                        line.setHeight(1);
                        line.setBackgroundColor(context.getResources().getColor(R.color.gray_230));
                        otherItems.addView(line);
                        otherItems.addView(bundleItemView);
                    }
                }
                holder.remarkText.setVisibility(View.GONE);
                holder.otherItemsLayout.addView(otherItems);
            } else {
                // Rows at any level other than 30 hide the bundle container.
                holder.otherItemsLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public void setListener(OrderGoodsListener listener) {
        this.listener = listener;
    }

    class OrderGoodsViewHolder {
        SwipeItemLayout swipeLayout;
        ImageView deleteButton;
        TextView goodsName;
        TextView countText;
        TextView priceText;
        TextView serveOnCallText;
        TextView remarkText;
        TextView returnFoodButton;
        LinearLayout otherItemsLayout;
    }

    /**
     * onDeleteItem receives the row position; onReturnItem receives the item currently at that
     * position.
     */
    public interface OrderGoodsListener {
        //删除商品
        void onDeleteItem(int position);

        void onReturnItem(Item item);
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist before getView
     * attaches them.
     */
    DebouncedClickListener deleteClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The tag holds the Integer position set at bind time; it is read back through its
            // string form.
            int position = Integer.parseInt(v.getTag().toString());
            listener.onDeleteItem(position);
        }
    };

    DebouncedClickListener returnClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());
            // The item is looked up in the current rows, so it reflects any updateItems call made
            // after the row was bound.
            Item item = items.get(position);
            listener.onReturnItem(item);
        }
    };
}
