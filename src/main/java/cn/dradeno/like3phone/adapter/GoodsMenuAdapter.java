/*
 * Lists Listable goods in a ListView-style adapter, giving each Bundle2 or Product row its title
 * and a discount badge. Rows are recycled through a MenuViewHolder kept in the row's tag. Each
 * bind stamps the position on the name and badge views. A row click reports onIncrease and a badge
 * click reports onDecrease to the GoodsCountListener. Both send the whole list and the position,
 * and only for items that are not available. setGoods must be called before the list is shown, and
 * setCountListener before such clicks.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.List;

public class GoodsMenuAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until setGoods is called; getCount and getGoodsAt read it without a check.
     */
    private List<Listable> goods;

    /**
     * Used by both click listeners without a null check.
     */
    private GoodsCountListener countListener;

    private Resources resources;

    private static class MenuViewHolder {
        TextView nameView;
        TextView countView;
    }

    public GoodsMenuAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * The list is kept as passed in, so later changes to it show after the list view is refreshed.
     */
    public void setGoods(List<Listable> goods) {
        this.goods = goods;
    }

    @Override
    public int getCount() {
        return this.goods.size();
    }

    public Listable getGoodsAt(int i) {
        return goods.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return getGoodsAt(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MenuViewHolder viewHolder;
        // Only a new row is inflated and wired; a recycled row already holds its holder and both
        // listeners, so they are not attached again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_menu_item, null);
            viewHolder = new MenuViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.goodsName);
            viewHolder.countView = (TextView) view.findViewById(R.id.count);
            // The badge has its own listener, so a tap on it is handled there and is not reported
            // as a row click.
            viewHolder.countView.setOnClickListener(countClickListener);
            view.setOnClickListener(rowClickListener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MenuViewHolder) view.getTag();
        }
        // Positions are re-stamped on every bind because a recycled row may have shown a different
        // item before.
        viewHolder.nameView.setTag(i);
        viewHolder.countView.setTag(i);
        Listable listable = getGoodsAt(i);
        // Only Bundle2 and Product are drawn. For any other Listable, the texts and colours from
        // the row's previous item stay in place.
        if (listable instanceof Bundle2) {
            Bundle2 bundle2 = (Bundle2) getGoodsAt(i);
            viewHolder.nameView.setText(bundle2.getTitle());
            if (bundle2.getDiscount() > 0) {
                // The discount is cast to int before display, so 2.9 shows as "2"; a discount of 0
                // or below hides the badge.
                viewHolder.countView.setText(((int) bundle2.getDiscount() + ""));
                viewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countView.setVisibility(View.GONE);
            }
            // Available items get the gray_180 text and goods_item_no background. Only items that
            // are not available respond to the click listeners below.
            if (bundle2.isAvailable()) {

                viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_180));
                view.setBackground(resources.getDrawable(R.drawable.goods_item_no));
            } else {
                viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_100));
                view.setBackground(resources.getDrawable(R.drawable.goods_item_bg));
            }
        } else if (listable instanceof Product) {
            Product product = (Product) getGoodsAt(i);
            viewHolder.nameView.setText(product.getTitle());
            if (product.getDiscount() > 0) {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(String.valueOf((int) product.getDiscount()));
            } else {
                viewHolder.countView.setVisibility(View.GONE);
            }
            if (product.isAvailable()) {
                viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_180));
                view.setBackground(resources.getDrawable(R.drawable.goods_item_no));
            } else {
                viewHolder.nameView.setTextColor(resources.getColor(R.color.gray_100));
                view.setBackground(resources.getDrawable(R.drawable.goods_item_bg));
            }
        }
        return view;
    }

    public void setCountListener(GoodsCountListener listener) {
        this.countListener = listener;
    }

    /**
     * Receives the adapter's list and the tapped position, so the listener can change that list in
     * place.
     */
    public interface GoodsCountListener {
        void onIncrease(List<Listable> goods, int position);

        void onDecrease(List<Listable> goods, int position);
    }


    /**
     * The clicked view is the row, whose tag is the holder; the position comes from the name
     * view's tag set during the last bind.
     */
    private DebouncedClickListener rowClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            MenuViewHolder holder = (MenuViewHolder) view.getTag();
            // The position is stored as an Integer and recovered through its string form.
            int tag = Integer.parseInt(holder.nameView.getTag().toString());
            Listable listable = getGoodsAt(tag);
            if (!listable.isAvailable()) {
                countListener.onIncrease(goods, tag);
            }
        }
    };
    /**
     * The clicked view is the badge itself, which carries the position directly as its tag.
     */
    private DebouncedClickListener countClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            int tag = Integer.parseInt(view.getTag().toString());
            Listable listable = getGoodsAt(tag);
            if (!listable.isAvailable()) {
                countListener.onDecrease(goods, tag);
            }
        }
    };

}
