/*
 * ListView adapter over a single Variant. It shows the variant's attribute lines when mode is 0
 * and its alternative lines otherwise. setData takes the mode from variant.getStock(), while the
 * constructor's argument is stored separately as fromType. Each row shows a bundle title plus the
 * spec of the attachment whose name matches the line's note. In the alternatives mode, a line with
 * an empty code shows an "add" cell instead. Two shared click listeners read the row position from
 * view tags and report to an OnBundleClickListener, which must be set before any click.
 */
package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车adapter
 */
public class BundleItemAdapter extends BaseAdapter {

  /**
   * Set by setData from the variant's stock. It decides which list getCount, getItem and getView
   * read.
   */
  private int mode = 0;//0:已绑定注册服务项列表 1:购物车列表
  private Context context;
  /**
   * setData replaces this wholesale, and both click listeners read it at the moment of the click.
   */
  private Variant bundleData = new Variant();
  private OnBundleClickListener listener;
  /**
   * Holds the constructor's mode argument. It is only compared with 103 inside itemClickListener.
   */
  private int fromType;

  /**
   * 构造方法
   *
   * @param context
   * @param mode
   */
  public BundleItemAdapter(Context context, int mode) {
    this.context = context;
    this.fromType = mode;
  }

  /**
   * 初始化数据方法
   *
   * @param variant
   */
  public void setData(final Variant variant) {
    bundleData = variant;
    // Any nonzero stock selects the alternatives list.
    mode = variant.getStock();
  }

  @Override
  public int getCount() {
    // For example, a stock of 0 gives the number of attributes, and a stock of 2 gives the number
    // of alternatives.
    return mode == 0 ? bundleData.getAttributes().size() : bundleData.getAlternatives().size();
  }

  @Override
  public Object getItem(final int position) {
    return mode == 0 ? bundleData.getAttributes().get(position)
        : bundleData.getAlternatives().get(position);
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final BundleViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.layout_bundle_item, null);
      holder = new BundleViewHolder();
      holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_linear);
      holder.addLayout = (LinearLayout) convertView.findViewById(R.id.bundle_add_item);
      holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
      holder.specView = (TextView) convertView.findViewById(R.id.item_spec_name);
      holder.addLayout = (LinearLayout) convertView.findViewById(R.id.bundle_add_item);
      holder.itemLayout.setOnClickListener(itemClickListener);
      holder.addLayout.setOnClickListener(addClickListener);
      convertView.setTag(holder);
    } else {
      holder = (BundleViewHolder) convertView.getTag();
    }
    // 复用的view也要更新位置
    holder.itemLayout.setTag(position);
    holder.addLayout.setTag(position);
    // The cast treats both lists' elements as CartLine. onBundleClick's List<CartLine> parameter
    // also receives getAttributes().
    CartLine listing = (CartLine) getItem(position);
    if (mode == 0) {
      Bundle2 bundle2 = listing.getBundle();
      holder.nameView.setText(bundle2.getTitle());
      // Each attachment whose getName2 equals the line's note is marked visible on the model, and
      // its spec is shown in brackets. For example, note "X" matching an attachment with spec "S"
      // shows "(S)". If several match, the last one's spec stays in the view.
      for (Listing listing1 : bundle2.getAttachments()) {
        if (listing1.getName2().equals(listing.getNote())) {
          listing1.setVisible(true);
          holder.specView.setText("(" + listing1.getSpec() + ")");
        }
      }
      holder.addLayout.setVisibility(View.GONE);
      holder.itemLayout.setVisibility(View.VISIBLE);
    } else {
      // In the alternatives mode, an empty code shows only the add cell. getCode must not be null
      // here, because isEmpty is called on it.
      if (listing.getCode().isEmpty()) {
        holder.addLayout.setVisibility(View.VISIBLE);
        holder.itemLayout.setVisibility(View.GONE);
      } else {
        Bundle2 bundle2 = listing.getBundle();
        holder.nameView.setText(bundle2.getTitle());
        for (Listing listing1 : bundle2.getAttachments()) {
          if (listing1.getName2().equals(listing.getNote())) {
            listing1.setVisible(true);
            holder.specView.setText("(" + listing1.getSpec() + ")");
          }
        }
        holder.addLayout.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
  }

  /**
   * item点击事件
   */
  View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // The position comes from the tag set in getView, parsed from its string form.
      int position = Integer.parseInt(v.getTag().toString());
      Bundle2 bundle2;
      final StringBuffer spec = new StringBuffer();
      String availCode;
      // Picks the source list from the current stock, as mode does. With stock 0 and fromType 103,
      // it reads the alternatives list at the same position instead of the attributes.
      if (bundleData.getStock() == 0) {
        bundle2 = bundleData.getAttributes().get(position).getBundle();
        availCode = bundleData.getAttributes().get(position).getNote();
        if (fromType == 103) {
          bundle2 = bundleData.getAlternatives().get(position).getBundle();
          availCode = bundleData.getAlternatives().get(position).getNote();
        }
      } else {
        bundle2 = bundleData.getAlternatives().get(position).getBundle();
        availCode = bundleData.getAlternatives().get(position).getNote();
      }
      final List<Listing> listings = bundle2.getAttachments();
      final List<Quote> quotes = new ArrayList<>();
      // Every matching attachment appends "title/spec" to the text, for example "T/S". Several
      // matches are joined with no separator between them. The filters of every match are
      // collected into quotes.
      for (final Listing listing : listings) {
        if (listing.getName2().equals(availCode)) {
          spec.append(bundle2.getTitle()).append("/").append(listing.getSpec());
          quotes.addAll(listing.getFilters());
        }
      }
      // setListener must have been called first. The clicked position is passed as the third
      // argument.
      listener.onBundleItemClick(quotes, spec.toString(), position);
    }
  };

  /**
   * 添加绑定监听事件
   */
  View.OnClickListener addClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      int position = Integer.parseInt(v.getTag().toString());
      // Passes the attribute list, with the clicked position as the second argument.
      listener.onBundleClick(bundleData.getAttributes(), position);
    }
  };

  public void setListener(final OnBundleClickListener listener) {
    this.listener = listener;
  }

  /**
   * 显示view控制
   */
  static class BundleViewHolder {
    LinearLayout itemLayout;
    LinearLayout addLayout;
    TextView nameView;
    TextView specView;
  }

  /**
   * Callbacks from the two row listeners: the add cell reports the attribute list, and the item
   * row reports its quotes and spec text.
   */
  public interface OnBundleClickListener {
    public void onBundleClick(List<CartLine> cartLineList, int type);

    void onBundleItemClick(List<Quote> quotes, String spec, int count);
  }
}
