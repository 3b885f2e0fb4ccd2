/*
 * Row of page-indicator dots that MyKeyboard updates when pages are set and when the pager changes
 * page. The first call to showPages creates one 10 by 10 pixel dot per page with a 15 pixel right
 * gap; later calls only move the focused drawable among the dots already made, so the dot count
 * stays fixed after the first call.
 */
package cn.dradeno.like3phone.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradeno.like3phone.R;

import java.util.ArrayList;
import java.util.List;

public class PageControlView extends LinearLayout {

    private List<View> dots = new ArrayList<View>();

    private boolean initialized = false;

    private Context context;

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void showPages(int curPage, int size) {
        if (!initialized) {
            for (int i = 0; i < size; i++) {
                View dot = new View(context);
                LayoutParams lp = new LayoutParams(10, 10);
                lp.setMargins(0, 0, 15, 0);
                dot.setLayoutParams(lp);
                if (i == curPage) {
                    dot.setBackground(getResources()
                            .getDrawable(R.drawable.page_indicator_focused));
                } else {
                    dot.setBackground(getResources().getDrawable(
                            R.drawable.page_indicator));
                }
                addView(dot);
                dots.add(dot);
                // Set only once a dot exists, so a first call with size 0 leaves the dots to be
                // built by a later call.
                initialized = true;
            }
        } else {
            int index = 0;
            for (View dot : dots) {
                if (index == curPage) {
                    dot.setBackground(getResources().getDrawable(
                            R.drawable.page_indicator_focused));
                } else {
                    dot.setBackground(getResources().getDrawable(
                            R.drawable.page_indicator));
                }
                index++;
            }
        }
    }

}
