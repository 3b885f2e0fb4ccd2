package cn.dradeno.like3phone.detail;

import static cn.dradeno.like3phone.detail.OrderJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A round that asks for more than is left is refused on the order screen of table A5: more of a
 * drink than its traced stock, more of a dish than today's sold-out countdown leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStockTest {

    private List<Map<String, String>> stocks;

    @Before
    public void setUp() {
        AppSession.noon();
        clearTable("T05");
        stocks = stocks();
    }

    @After
    public void tearDown() {
        clearTable("T05");
        restore(stocks);
        AppSession.restoreZone();
    }

    /**
     * The order screen with three of the goods ("category/title[/spec]"), its 下单 tapped.
     */
    private static Step<OrderDetailActivity> placeThree(MainActivity main, String category, String title, String spec) {
        openTable(main, "A5", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A5");
        View popup = pick(menu.screen, category, title);
        if (spec != null) {
            tapSpec(popup, spec);
        }
        tap(popup.findViewById(R.id.num_add));
        tap(popup.findViewById(R.id.num_add));
        tap(popup.findViewById(R.id.verify));
        Step<OrderDetailActivity> detail = next(menu.screen);
        tap(detail.screen.findViewById(R.id.tv_ordered));
        pause(1000);
        return detail;
    }

    @Test
    public void moreOfADrinkThanItsStockIsRefused() {
        MasterStandIn.execute("UPDATE sku_stock SET stock = 2 WHERE id = 'SS1'");
        MainActivity main = login(1);
        Step<OrderDetailActivity> detail = placeThree(main, "酒水", "酸梅汤", null);

        assertEquals("酸梅汤/杯库存不足,剩余2.0", lastToast());
        assertFalse(detail.screen.isFinishing());
        assertTrue(rounds(orderAt("T05")).isEmpty());
        assertEquals("2", one("SELECT stock FROM sku_stock WHERE id = 'SS1'"));
    }

    @Test
    public void moreOfADishThanTodaysCountdownLeavesIsRefused() {
        MasterStandIn.execute("UPDATE sku_soldout SET soldout_countdown = 2 WHERE id = 'SD2'");
        MainActivity main = login(2);
        Step<OrderDetailActivity> detail = placeThree(main, "热菜", "水煮鱼", "小份");

        assertEquals("水煮鱼/小份库存不足,剩余2", lastToast());
        assertFalse(detail.screen.isFinishing());
        assertTrue(rounds(orderAt("T05")).isEmpty());
    }
}
