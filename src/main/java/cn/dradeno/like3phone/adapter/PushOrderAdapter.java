/*
 * Binds a checklist of ordered items. Each row shows a check icon chosen by isExpanded, the
 * caption (prefixed with "(套)" for levels other than 10 and 20), the scale as the count, and a
 * call-on marker when quantity is non-zero. Levels 10 and 20 also get a remark line built from
 * children and detail. The remark area is hidden for level 30; for levels 10 and 20 it shows only
 * when there is a marker or remark text.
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
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;

import java.util.List;

/**
* 功能：催菜列表适配类
*/
public class PushOrderAdapter extends BaseAdapter{

    private Context context;
    private List<Item> items;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public PushOrderAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Item getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushOrderViewHolder holder;

        if (convertView == null) {
            holder = new PushOrderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.push_order_item, null);
            holder.optionRemarkLayout = (LinearLayout) convertView.findViewById(R.id.option_remark_linear);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_check);
            holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            holder.itemNum = (TextView) convertView.findViewById(R.id.item_num);
            holder.callOnText = (TextView) convertView.findViewById(R.id.call_on);
            holder.remarkText = (TextView) convertView.findViewById(R.id.option_remark);
            convertView.setTag(holder);
        } else {
            holder = (PushOrderViewHolder) convertView.getTag();
        }

        Item item = getItemAt(position);
        // The checked state comes from isExpanded and is rebound on every call, so a recycled row
        // never keeps the old icon.
        if (item.isExpanded()) {
            holder.checkIcon.setBackground(context.getResources().getDrawable(R.drawable.bg_checked));
        } else {
            holder.checkIcon.setBackground(context.getResources().getDrawable(R.drawable.bg_checked_normal));
        }
        if (item.getLevel() == 20 || item.getLevel() == 10) {
            holder.itemName.setText(item.getCaption());
        } else {
            holder.itemName.setText("(套)" + item.getCaption());
        }
        holder.itemNum.setText(NumberHelper.formatTwoDecimals(item.getScale()));

        int num = item.getQuantity();
        // Any non-zero quantity shows the call-on marker, not just quantity 1.
        if (num == 0) {
            holder.callOnText.setVisibility(View.GONE);
        } else {
            holder.callOnText.setVisibility(View.VISIBLE);
        }

        StringBuffer sb = new StringBuffer();
        if (item.getLevel() == 20 || item.getLevel() == 10) {
            List<Item> children = item.getChildren();
            if (!children.isEmpty() && item.getQuantity() == 1) {
                sb.append("/");
            }

            int i = 0;
            for (Item child : children) {
                i++;
                sb.append(child.getCaption());
                if(child.getLength() > 0) {
                    sb.append("+").append(child.getLength());
                }

                // The comma goes only between children, because i counts from 1.
                if (i < children.size()) {
                    sb.append(",");
                }
            }

            if (!item.getDetail().isEmpty()) {
                sb.append("/*").append(item.getDetail()).append("*");
            }

            holder.remarkText.setText(sb.toString());
        }

        if (item.getLevel() == 30) {
            holder.optionRemarkLayout.setVisibility(View.GONE);
        } else if (item.getLevel() == 20 || item.getLevel() == 10) {
            // A level 10 or 20 row with quantity 0 and no remark hides the area; either a marker
            // or text makes it visible.
            if (num != 0 || !(sb.toString().isEmpty())) {
                holder.optionRemarkLayout.setVisibility(View.VISIBLE);
            } else {
                holder.optionRemarkLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class PushOrderViewHolder {
        LinearLayout optionRemarkLayout;
        ImageView checkIcon;
        TextView itemName;
        TextView itemNum;
        TextView callOnText;
        TextView remarkText;
    }

}
