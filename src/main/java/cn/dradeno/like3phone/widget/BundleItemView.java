/*
 * Shows one bundle item row, made of a name, an optional remark and a call-on marker. The row is
 * inflated from bundle_item_view and added as the only child, stretched to full width.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;

public class BundleItemView extends LinearLayout {
    private TextView nameView;
    private TextView remarkView;
    private TextView callOnView;

    public BundleItemView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's layout params are given at addView instead.
        View view = inflater.inflate(R.layout.bundle_item_view, null, false);

        this.nameView = view.findViewById(R.id.item_name);
        this.remarkView = view.findViewById(R.id.item_remark);
        this.callOnView = view.findViewById(R.id.call_on);

        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.addView(view, params);
    }

    /**
     * An empty remark hides its view and a nonzero onCall shows the marker; the remark text is set
     * even when hidden, and remark must not be null.
     */
    public void bind(String name, int onCall, String remark) {
        this.nameView.setText(name);
        if (remark.isEmpty())
            this.remarkView.setVisibility(View.GONE);
        else
            this.remarkView.setVisibility(View.VISIBLE);

        if (onCall == 0)
            this.callOnView.setVisibility(View.GONE);
        else
            this.callOnView.setVisibility(View.VISIBLE);

        this.remarkView.setText(remark);
    }

    /**
     * The call-on marker keeps its own color.
     */
    public void setTextColor(int color) {
        this.nameView.setTextColor(color);
        this.remarkView.setTextColor(color);
    }
}
