package cn.dradeno.like3phone.database;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The db.exec operations of the table screens: opening, moving, merging, clearing and closing
 * what stands on the tables.
 */
public final class OrderChanges {

    private OrderChanges() {
    }

    /**
     * A soft delete: the row stays and gets deleted set to 1.
     */
    private static DbOperation markDeleted(String table, String id) {
        return new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable(table).addTarget(id)
                .put("deleted", 1).build();
    }

    private static DbOperation insertPosition(String id, String orderId, int shopId, String name, String tableId,
                                              int sequences) {
        return new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                .put("id", id).put("orders_id", orderId).put("shop_id", shopId)
                .put("position_name", name).put("position_id", tableId)
                .put("sequences", sequences).build();
    }

    /**
     * Clears an order that has nothing placed yet from its table: the order and that position.
     */
    public static List<DbOperation> buildDeleteOrderChanges(BookOrder position) {
        List<DbOperation> changes = new ArrayList<>();
        // A position without an order removes only the position row.
        if (position.getOption() != null) {
            changes.add(markDeleted("orders", position.getOption().getSummary()));
        }
        changes.add(markDeleted("order_position", position.getName()));
        return changes;
    }

    /**
     * Puts the order on one more (free) table.
     */
    public static List<DbOperation> buildInsertPosition(Order table, BookDetail order, int shopId, String positionId) {
        // A table added this way always gets sequences 1.
        return Collections.singletonList(
                insertPosition(positionId, order.getSummary(), shopId, table.getRemark(), table.getLabel(), 1));
    }

    /**
     * Takes the order off one table; null when the position is not stored.
     */
    public static DbOperation buildPositionDelete(BookOrder position) {
        // A null or empty id means the position row was never stored, so there is nothing to
        // delete.
        if (position.getName() == null || position.getName().isEmpty()) {
            return null;
        }
        return markDeleted("order_position", position.getName());
    }

    /**
     * Merges the order standing at position into the target order: its sub-orders and its table
     * move to the target, it is removed, and the target gets the heads and the totals of its own
     * sub-orders plus those of every order merged into it so far (merged).
     */
    public static List<DbOperation> buildOrderTotals(List<GoodsBase> merged, BookOrder position, BookDetail target)
            throws Exception {
        BookDetail source = position.getOption();
        // Throws before anything is built, so no partial merge is ever returned.
        if (source == null || target == null) {
            throw new IllegalArgumentException("no order to merge at position " + position.getName());
        }
        List<DbOperation> changes = new ArrayList<>();
        // Each sub-order of the source is moved onto the target order.
        for (GoodsBase chapter : source.getChapters()) {
            changes.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("one_order")
                    .addTarget(chapter.getName()).put("order_id", target.getSummary()).build());
        }
        changes.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("order_position")
                .addTarget(position.getName()).put("orders_id", target.getSummary()).build());
        changes.add(markDeleted("orders", source.getSummary()));
        double total = 0;
        double amount = 0;
        // The totals are rebuilt from the target's sub-orders plus merged, and the source counts
        // only through merged. Example: target sub-orders at 30 and 20 with merged at 15 give a
        // total of 65.
        for (GoodsBase chapter : target.getChapters()) {
            total += chapter.getPrice();
            amount += chapter.getCost();
        }
        for (GoodsBase chapter : merged) {
            total += chapter.getPrice();
            amount += chapter.getCost();
        }
        changes.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(target.getSummary()).put("heads", target.getYear())
                .put("total", total).put("amount", amount).build());
        return changes;
    }

    /**
     * Moves an order: its old positions are removed and the new ones stored.
     */
    public static List<DbOperation> buildPositionChanges(List<BookOrder> positions, List<BookOrder> oldPositions,
                                                         int shopId) {
        List<DbOperation> changes = new ArrayList<>();
        // Removals come before insertions in the list, and applyChanges runs them in list order.
        for (BookOrder old : oldPositions) {
            DbOperation delete = buildPositionDelete(old);
            if (delete != null) {
                changes.add(delete);
            }
        }
        for (BookOrder position : positions) {
            changes.add(insertPosition(position.getName(), position.getCode(), shopId, position.getDetail(),
                    position.getLabel(), position.getQuantity()));
        }
        return changes;
    }

    /**
     * Closes the order: it is done (status 99) and its tables are free.
     */
    public static List<DbOperation> buildCloseOrder(BookDetail order) {
        // Without an order or its id there are no operations, and the result is an empty list
        // rather than null.
        if (order == null || order.getSummary() == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(order.getSummary()).put("status", 99)
                .put("close_time", (int) (System.currentTimeMillis() / 1000L)).build());
    }
}
