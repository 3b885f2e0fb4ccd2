/*
 * Shows one staff operation line for a StubItem in a single TextView. The line holds the formatted
 * time, a role label and the caption, and the background color depends on the role.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.StubItem;
import cn.dradeno.like3phone.helper.TimeUtil;

public class StaffInfoView extends LinearLayout {
    /**
     * Kept for the resource lookups in setData.
     */
    private Context context;

    private TextView infoView;

    public StaffInfoView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.staff_info_view, null, false);

        this.infoView = view.findViewById(R.id.staff_item_info);

        LayoutParams params;
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(view, params);
    }

    /**
     * Index 21 adds the place_staff label with one background color and index 24 the cash_staff
     * label with another. Any other index adds no label and keeps color 0, a fully transparent
     * background. Example: index 24 gives the time, two spaces, the cash_staff text and then the
     * caption with no separator.
     */
    public void setData(StubItem item) {
        StringBuffer sb = new StringBuffer();
        int color = 0;
        // getRank() is the op time in seconds, formatted as month-day hour:minute.
        sb.append(TimeUtil.formatSeconds(item.getRank(), "MM-dd HH:mm"));
        sb.append("  ");
        if (item.getIndex() == 21) {
            sb.append(this.context.getResources().getString(R.string.place_staff));
            color = this.context.getResources().getColor(R.color.color_250_180_200);
        } else if(item.getIndex() == 24) {
            color = this.context.getResources().getColor(R.color.color_113_139_158);
            sb.append(this.context.getResources().getString(R.string.cash_staff));
        }
        sb.append(item.getCaption());

        this.infoView.setText(sb.toString());
        this.infoView.setBackgroundColor(color);
    }
}
