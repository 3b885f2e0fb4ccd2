/*
 * Lists payment options, one row each with an icon and a name, both taken from the PrinterStatus
 * serial number. The icon is picked by comparing that number with four string resources, and the
 * name is shown as is. Rows are recycled with a holder kept in the view tag.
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
import cn.dradeno.like3phone.bean.PrinterStatus;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty list is replaced by the constructor argument; the adapter then reads that list
     * directly.
     */
    private List<PrinterStatus> payments = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return getPayment(position);
    }

    public PaymentAdapter(Context context, List<PrinterStatus> payments) {
        this.context = context;
        this.payments = payments;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    public PrinterStatus getPayment(int position){
        return payments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentViewHolder holder;
        if (convertView == null) {
            holder = new PaymentViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.payment_item_view, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.payment_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.payment_name);
            convertView.setTag(holder);
        } else {
            holder = (PaymentViewHolder) convertView.getTag();
        }

        PrinterStatus payment = getPayment(position);
        // Matching is against string resources, so the serial number must equal the current
        // resource text exactly. A value that matches none of the four leaves the icon background
        // as it was.
        if (payment.getSerialNumber().equals(context.getResources().getString(R.string.bank2))) {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.bank));
        } else if(payment.getSerialNumber().equals(context.getResources().getString(R.string.wechat2))) {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.wechat));
        } else if(payment.getSerialNumber().equals(context.getResources().getString(R.string.alipay2))) {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.alipay));
        } else if(payment.getSerialNumber().equals(context.getResources().getString(R.string.card))) {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.vipcard));
        }

        // The name is shown even when no icon matched.
        holder.nameText.setText(payment.getSerialNumber());

        return convertView;
    }

    static class PaymentViewHolder {
        ImageView icon;
        TextView nameText;
    }
}
