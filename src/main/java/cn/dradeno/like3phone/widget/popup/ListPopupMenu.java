/*
 * Shows a list of titles in a full-width popup window. A tap on a row passes that row's title to
 * the listener. Nothing here dismisses the popup after a pick, so the listener has to call dismiss
 * itself.
 */
package cn.dradeno.like3phone.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.dradeno.like3phone.R;

import java.util.List;

/**
 * A popup that lists titles; tapping one hands its title to the listener, and the caller
 * dismisses the popup.
 */
public class ListPopupMenu extends PopupWindow {

    public interface OnPopupItemClickListener {
        void onPopupItemClick(String title);
    }

    /**
     * Null until set; taps made before then do nothing.
     */
    private OnPopupItemClickListener listener;

    public ListPopupMenu(Context context, final List<String> titles) {
        // The fourth argument makes the popup focusable, so it takes key events such as back while
        // shown.
        super(LayoutInflater.from(context).inflate(R.layout.popup_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.gray_230)));
        // With focus and outside touches on, a tap outside the popup dismisses it.
        setOutsideTouchable(true);
        ListView list = (ListView) getContentView().findViewById(R.id.popup_list);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.popup_list_item, R.id.popup_title, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The adapter shows the same titles list, so a position picks the title shown
                    // in that row.
                    listener.onPopupItemClick(titles.get(position));
                }
            }
        });
    }

    public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
        this.listener = listener;
    }
}
