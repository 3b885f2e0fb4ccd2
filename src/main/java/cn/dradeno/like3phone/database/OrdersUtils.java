package cn.dradeno.like3phone.database;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.helper.RandomStrings;

/**
 * The db.exec operations about single order lines.
 */
public final class OrdersUtils {

    private OrdersUtils() {
    }

    /**
     * Records that the staff urged the kitchen about an order line.
     */
    public static DbOperation buildUrgingInsert(int shopId, int type, String orderItemId, String staffId) {
        // Each call makes a fresh random id, so urging the same line twice stores two rows.
        // create_time is epoch seconds narrowed to int.
        return new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item_urging")
                .put("id", RandomStrings.randomString()).put("shop_id", shopId).put("type", type)
                .put("order_item_id", orderItemId).put("staff_id", staffId)
                .put("create_time", (int) (System.currentTimeMillis() / 1000L)).build();
    }
}
