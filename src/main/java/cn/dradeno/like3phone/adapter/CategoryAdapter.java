package cn.dradeno.like3phone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.helper.ToastHelper;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<AreaViewHolder2> implements View.OnClickListener {
  private List<Filter> items;
  private Context context;
  private OnItemClickListener listener = null;

  public CategoryAdapter(final Context context, final List<Filter> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public AreaViewHolder2 onCreateViewHolder(final ViewGroup parent, final int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_area, null);
    AreaViewHolder2 holder = new AreaViewHolder2(view);
    holder.itemView.setOnClickListener(this);
    return holder;
  }

  @Override
  public void onBindViewHolder(final AreaViewHolder2 holder, final int position) {
    Filter filter = items.get(position);
    int purchased = 0;
    // Sums the discount of every option, e.g. 2 + 3 shows "Label(5)". A sum of zero or less shows
    // the label only.
    for (final Listable listable : filter.getOptions()) {
      purchased += listable.getDiscount();
    }
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(filter.getLabel());
    if (purchased > 0) {
      stringBuffer.append("(").append(purchased).append(")");
    }
    holder.nameView.setText(stringBuffer);
    holder.nameView.setWidth(ToastHelper.getScreenWidth(context) / 3);
    // The indicator is sized to match the name width, a third of the screen.
    holder.indicateLine.setWidth(ToastHelper.getScreenWidth(context) / 3);
    if (filter.getActive()) {
      holder.indicateLine.setVisibility(View.VISIBLE);
      holder.nameView.setTextColor(context.getResources().getColor(R.color.blue_51));
    } else {
      holder.indicateLine.setVisibility(View.GONE);
      holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_64));
    }
    // Read back by onClick as a boxed Integer.
    holder.itemView.setTag(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void onClick(final View v) {
    if (listener != null) {
      listener.onItemClick(v, (Integer) v.getTag());
    }
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  public void setOnItemClickListener(final CategoryAdapter.OnItemClickListener onclick) {
    this.listener = onclick;
  }
}
