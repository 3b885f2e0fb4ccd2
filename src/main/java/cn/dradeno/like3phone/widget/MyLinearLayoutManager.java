/*
 * A LinearLayoutManager subclass that passes context, orientation and the reverse-layout flag to
 * its parent and changes nothing else.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
