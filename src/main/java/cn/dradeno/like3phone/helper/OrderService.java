/*
 * Reworks table orders for display and deletes order records in the background. regroupOrders
 * copies the device configs and orders and splits any order holding several type-11/12 bookings
 * into one copy per booking. collectOrderItems gathers type-10 bookings plus items matching the
 * first enabled device config. deleteOrderAsync runs on a shared cached thread pool, checks the
 * order with OrderChecker, and reports through Handler message codes 2016, 2017 or 2021.
 */
package cn.dradeno.like3phone.helper;

import android.os.Handler;
import android.os.Message;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.rpc.util.RandomIds;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.member.MemberOper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderService {

    /**
     * Shared by every deleteOrderAsync call. A cached pool reuses idle threads and creates new
     * ones when all are busy, so concurrent deletes can run in parallel.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 把含多个类型 11/12 订单的桌台拆成每单一个的副本
     */
    public static void regroupOrders(List<DeviceConfig> deviceConfigs,
                                     List<Order> allOrders, Order excludeOrder) {
        List<DeviceConfig> clonedConfigs = new ArrayList<DeviceConfig>();
        List<Order> clonedOrders = new ArrayList<Order>();

        for (DeviceConfig config : deviceConfigs) {
            clonedConfigs.add(config.copy());
        }

        for (Order order : allOrders) {
            // Orders with stock 1 are left out of the copies entirely.
            if (order.getStock() != 1) {
                clonedOrders.add(order.copy());
            }
        }


        List<Order> reorganizedOrders = new ArrayList<Order>();
        for (Order order : clonedOrders) {
            List<BookOrder> retailItems = new ArrayList<BookOrder>();

            for (BookOrder bookOrder : order.getItems()) {
                if (bookOrder.getOption() != null
                        && (bookOrder.getOption().getTotal() == 11 || bookOrder
                        .getOption().getTotal() == 12)) {
                    retailItems.add(bookOrder);
                }
            }

            if (retailItems.isEmpty()) {
                reorganizedOrders.add(order);
                continue;
            }

            // Because the items are cleared before copying, each split copy starts with no items.
            // Bookings that are not type 11/12 are not carried into the copies.
            order.getItems().clear();
            String remark = order.getRemark();
            int index = 0;

            for (BookOrder bookOrder : retailItems) {
                Order separateOrder = order.copy();

                // For remark A with three type-11/12 bookings this yields A, A-1 and A-2. The
                // first keeps the copied label, and the last two get fresh 16-character labels.
                if (index == 0) {
                    separateOrder.setRemark(remark);
                } else {
                    separateOrder.setLabel(RandomIds.randomString(16));
                    separateOrder.setRemark(remark + "-" + index);
                }

                separateOrder.getItems().add(bookOrder);
                reorganizedOrders.add(separateOrder);
                index++;
            }
        }

        List<Order> currentBatch = new ArrayList<Order>();

        for (Order order : reorganizedOrders) {
            // Matching is on remark, so for an excluded order with remark A only the first copy of
            // a split order (A, not A-1) is skipped. excludeOrder and every remark must be
            // non-null.
            if (order.getRemark().equals(excludeOrder.getRemark())) {
                continue;
            }

            if (order.getItems().isEmpty()) {
                currentBatch.add(order);
            } else {
                // Orders with items are copied again, while empty ones are added as they are.
                currentBatch.add(order.copy());
            }
        }
    }

    public static void collectOrderItems(List<DeviceConfig> deviceConfigs,
                                         Order referenceOrder, List<BookDetail> items,
                                         List<BookDetail> results) {

        DeviceConfig activeConfig = null;
        // Only the first enabled config counts; with none enabled, just the type-10 bookings are
        // added.
        for (DeviceConfig config : deviceConfigs) {
            if (config.isEnabled()) {
                activeConfig = config;
                break;
            }
        }

        for (BookOrder bookOrder : referenceOrder.getItems()) {
            BookDetail book = bookOrder.getOption();
            if (book == null) {
                continue;
            }
            if (book.getTotal() == 10) {
                results.add(book);
            }
        }

        if (activeConfig != null) {
            for (BookDetail book : items) {
                // results is only appended to: type-10 bookings come first, then the matching
                // items after any entries the caller already had.
                if (book.getEdition().equals(activeConfig.getName())) {
                    results.add(book);
                }
            }
        }
    }

    /**
     * 在后台把桌台中第一个类型 11/12 的订单及其位置标记为已删除, 结果通过 handler 返回
     */
    public static void deleteOrderAsync(final Order order, final Handler handler,
                                        final int priceColor, final DeviceInfo deviceInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BookOrder targetBookOrder = null;
                BookDetail currentOrder = null;
                List<BookOrder> bookOrders = order.getItems();
                if (!bookOrders.isEmpty()) {
                    for (BookOrder bookOrder : bookOrders) {
                        BookDetail book = bookOrder.getOption();
                        // Only the first type-11/12 booking is considered, so a table with several
                        // such bookings marks just that one as deleted.
                        if (bookOrder.getOption() != null && (book.getTotal() == 11 || book.getTotal() == 12)) {
                            targetBookOrder = bookOrder;
                            currentOrder = book;
                            break;
                        }
                    }
                }
                // currentOrder is null when this order has no type 11/12 item.
                List<GoodsBase> chapters = currentOrder != null ? currentOrder.getChapters() : null;
                boolean removable;

                // 已有子单的订单不能删除
                if (currentOrder == null || (chapters != null && !chapters.isEmpty())) {
                    removable = false;
                } else {
                    // Reaching here means the booking has null or empty chapters.
                    // isOrderSequenceValid returns false for null chapters. For an empty list it
                    // returns true only when a stored order exists with no chapters and a page
                    // count other than 99, or when its check throws.
                    removable = OrderChecker.isOrderSequenceValid(currentOrder);
                }

                if (removable) {
                    List<DbOperation> operations = new ArrayList<DbOperation>();

                    // The orders row is keyed by the booking's summary and the order_position row
                    // by the booking entry's name. Both are set to deleted = 1 and sent in one
                    // execDBOpersOnMaster2 call.
                    if (currentOrder != null) {
                        DbOperation.Builder builder = new DbOperation.Builder(
                                DbOperation.OpType.UPDATE);
                        builder.setTable("orders");
                        builder.addTarget(currentOrder.getSummary());
                        builder.putInt("deleted", Integer.valueOf(1));
                        if (builder.hasValues()) {
                            operations.add(builder.build());
                        }
                    }

                    if (targetBookOrder != null) {
                        DbOperation.Builder builder = new DbOperation.Builder(
                                DbOperation.OpType.UPDATE);
                        builder.setTable("order_position");
                        builder.addTarget(targetBookOrder.getName());
                        builder.putInt("deleted", Integer.valueOf(1));
                        if (builder.hasValues()) {
                            operations.add(builder.build());
                        }
                    }

                    Message msg = handler.obtainMessage();
                    if (!operations.isEmpty()) {
                        boolean success = MemberOper.execDBOpersOnMaster2(DatabaseManager
                                .getInstance().getDatabase(), operations);
                        if (success) {
                            // 2016 carries the deleted BookDetail in obj, and 2017 carries
                            // nothing. The handler receives either message on its own thread.
                            msg.what = 2016;
                            msg.obj = currentOrder;
                        } else {
                            msg.what = 2017;
                        }
                    }
                    msg.sendToTarget();
                } else {
                    Message errorMsg = handler.obtainMessage();
                    // 2021 covers three cases: no type-11/12 booking, existing chapters, or a
                    // failed sequence check.
                    errorMsg.what = 2021;
                    errorMsg.sendToTarget();
                }
            }
        });

    }

}
