package cn.dradeno.like3phone.table;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.bean.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableMapTest {

    @Test
    public void theMapShowsTheFirstAreasTablesWithTheirState() {
        AppSession.connect(1);
        MainActivity main = AppSession.startMain("1002");
        GridView tables = main.findViewById(R.id.gv_main);
        Order first = (Order) tables.getAdapter().getItem(0);
        assertEquals("A1", first.getRemark());
    }
}
