package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.CustomRefuseEditActivity;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.RefuseActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Refusing a placed, not yet acked round (status 20) of the order at table A4: 宫保鸡丁 x1 and
 * 米饭 x2, 42.00.
 */
@RunWith(RobolectricTestRunner.class)
public class RefuseTest {

    private DetailSession order;

    @Before
    public void setUp() {
        AppSession.connect(1);
        order = DetailSession.at("T04", "A4");
        order.goods("K001", "宫保鸡丁/份", "热菜", 38, 1, 0);
        order.goods("K007", "米饭/碗", "主食", 2, 2, 0);
    }

    @After
    public void tearDown() {
        order.clear();
    }

    private RefuseActivity refuse(OrderDetailActivity detail) {
        DetailSession.tap(detail.findViewById(R.id.tv_refuse));
        return DetailSession.started(RefuseActivity.class);
    }

    private static List<String> reasons(RefuseActivity refuse) {
        ListView list = refuse.findViewById(R.id.refuse_list);
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            reasons.add(DetailSession.text(list.getAdapter().getView(i, null, list), R.id.reason_name));
        }
        return reasons;
    }

    private static void pick(RefuseActivity refuse, String reason) {
        ListView list = refuse.findViewById(R.id.refuse_list);
        int position = reasons(refuse).indexOf(reason);
        list.performItemClick(null, position, position);
        DetailSession.idle();
    }

    private static void custom(RefuseActivity refuse, String text) {
        pick(refuse, "自定义");
        CustomRefuseEditActivity custom = DetailSession.started(CustomRefuseEditActivity.class);
        assertEquals("拒单原因", DetailSession.text(custom.getWindow().getDecorView(), R.id.refuse_title));
        ((EditText) custom.findViewById(R.id.refuse_reason)).setText(text);
        DetailSession.tap(custom.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(refuse, custom);
    }

    private void refused(OrderDetailActivity detail, String reason) {
        AppSession.await(detail::isFinishing);
        assertEquals("31", OrderJourney.one("SELECT status FROM one_order WHERE id = ?", order.chapterId));
        assertEquals("0.00", OrderJourney.one("SELECT total FROM orders WHERE id = ?", order.orderId));
        Map<String, String> record = DetailSession.rows("SELECT staff_num, reason FROM staff_performance WHERE type = 23 AND object_id = ?",
                order.chapterId).get(0);
        assertEquals("1002", record.get("staff_num"));
        assertEquals(reason, record.get("reason"));
    }

    @Test
    public void aPlacedRoundIsRefusedWithThePickedReason() {
        order.write(20, 11, "POS-0001");
        MainActivity main = AppSession.startMain("1002");
        OrderDetailActivity detail = order.open(main);
        RefuseActivity refuse = refuse(detail);
        assertEquals(Arrays.asList("客人取消", "菜品售罄", "自定义"), reasons(refuse));

        pick(refuse, "菜品售罄");
        DetailSession.tap(refuse.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, refuse);

        refused(detail, "菜品售罄");
    }

    @Test
    public void aCustomReasonIsTheOneRecorded() {
        order.write(20, 11, "POS-0001");
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        RefuseActivity refuse = refuse(detail);

        custom(refuse, "厨房停电");
        DetailSession.returnTo(detail, refuse);

        refused(detail, "厨房停电");
    }

    @Test
    public void anExternalOrdersRefusalReachesTheCloudWithItsReasonCode() {
        order.write(20, 12, "rJX8tbL8");
        DetailSession.logIn("1002");
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        RefuseActivity refuse = refuse(detail);
        assertEquals(Arrays.asList("菜品已售完", "商家已打烊", "商家太忙,无法接单", "其他原因", "自定义"), reasons(refuse));

        pick(refuse, "商家太忙,无法接单");
        DetailSession.tap(refuse.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, refuse);

        refused(detail, "SHOP_BUSY");
        Map<String, String> notice = DetailSession.rows("SELECT open_id, staff_id, data FROM cloud_notice WHERE kind = 'order_refuse' AND order_id = ?",
                order.orderId).get(0);
        assertEquals("rJX8tbL8", notice.get("open_id"));
        assertEquals("S1002", notice.get("staff_id"));
        JsonObject data = JsonParser.parseString(notice.get("data")).getAsJsonObject();
        assertEquals("SHOP_BUSY", data.get("reason").getAsString());
        assertEquals(order.chapterId, data.get("order_session_id").getAsString());
    }

    @Test
    public void aRefusalTheMasterDoesNotTakeLeavesTheOrderOpen() throws Exception {
        order.write(20, 11, "POS-0001");
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        RefuseActivity refuse = refuse(detail);
        pick(refuse, "客人取消");

        try (AutoCloseable refusing = DetailSession.refuseUpdates("one_order", "status", "31")) {
            DetailSession.tap(refuse.findViewById(R.id.iv_confirm));
            DetailSession.returnTo(detail, refuse);
            AppSession.await(() -> DetailSession.lastToastOrNull() != null);
        }

        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.order_detail_exec_db_fail, "拒绝订单失败"), DetailSession.lastToast());
        assertEquals("20", OrderJourney.one("SELECT status FROM one_order WHERE id = ?", order.chapterId));
        assertTrue(DetailSession.rows("SELECT id FROM staff_performance WHERE object_id = ?", order.chapterId).isEmpty());
    }
}
