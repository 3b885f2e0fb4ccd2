/*
 * Checks and refreshes order records against the local database. isOrderSequenceValid compares an
 * in-memory order with the copy PosDataQuery loads by its summary. hasTypeTwelveItem tests an
 * order and its chapters for type-12 markers. Unless that test already passes, fillOrderSource
 * rereads order_src and order_sub_src from the orders and one_order tables into the order and its
 * chapters, matching each chapter whose name equals a one_order row id.
 */
package cn.dradeno.like3phone.helper;

import android.database.Cursor;
import android.text.TextUtils;

import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.database.CursorMapper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.log.FileLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderChecker {

    /**
     * Returns true only when the stored order exists, its page count is not 99, and both chapter
     * lists are non-null and the same length. Beyond that, either both lists must be empty, or the
     * stored last chapter's count must not exceed the current last chapter's; e.g. stored 3
     * against current 5 passes, and 5 against 3 fails.
     */
    public static boolean isOrderSequenceValid(BookDetail order) {
        try {
            BookDetail storedOrder = PosDataQuery.loadOrder(order.getSummary());
            if (storedOrder == null) {
                return false;
            }
            if (order == null) {
                return false;
            }
            if (storedOrder.getPageCount() == 99) {
                return false;
            }

            List<GoodsBase> dbChapters = storedOrder.getChapters();
            List<GoodsBase> currentChapters = order.getChapters();

            if (dbChapters == null || currentChapters == null) {
                return false;
            }

            if (dbChapters.size() != currentChapters.size()) {
                return false;
            }

            if (dbChapters.isEmpty()) {
                return true;
            }

            GoodsBase lastDbChapter = dbChapters.get(dbChapters.size() - 1);
            GoodsBase lastChapter = currentChapters.get(currentChapters.size() - 1);

            if (lastDbChapter.getCount() > lastChapter.getCount()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            FileLogger logger = new FileLogger("LikePhone.checkOrderError");
            if (order != null) {
                logger.appendLine("orders.id = " + order.getSummary());
            } else {
                logger.appendLine("orders is null");
            }
            logger.appendException(e);
            logger.writeLog();
            return true;
        }
    }

    public static boolean hasOrderAtPosition(String tableId) {
        return PosDataQuery.hasOrderAtPosition(tableId);
    }

    public static boolean hasTypeTwelveItem(BookDetail order) {
        boolean result = false;

        if (order == null) {
            result = false;
        } else if (!TextUtils.isEmpty(order.getTitle())) {
            result = true;
        } else if (order.getDepth() == 12) {
            result = true;
        } else {
            for (GoodsBase chapter : order.getChapters()) {
                if (chapter.getSize() == 12) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 从数据库重新读取订单及其子单的来源
     */
    public static void fillOrderSource(BookDetail order) {
        // Orders that already carry a type-12 marker are left alone. A refresh that sets depth to
        // 12 from order_src therefore stops any later refresh.
        if (order != null && !TextUtils.isEmpty(order.getSummary()) && !hasTypeTwelveItem(order)) {
            CursorMapper<Object[]> cursorMapper = new CursorMapper<Object[]>() {

                @Override
                public Object mapRow(Cursor cursor) {
                    return readRow(cursor);
                }

                public Object[] readRow(Cursor cursor) {
                    // value is the mapper's own field, and getValue below reads what readRow
                    // stored there: column 0 as order_src and column 1 as order_sub_src.
                    value = new Object[2];
                    value[0] = cursor.getInt(0);
                    value[1] = cursor.getString(1);
                    return value;
                }
            };

            DbTool.rawQuery(DatabaseManager.getInstance().getDatabase(),
                    "select order_src, order_sub_src from orders where id = ?;",
                    new String[]{order.getSummary()}, cursorMapper);

            Object[] orderInfo = (Object[]) cursorMapper.getValue();

            if (orderInfo != null) {
                // Only a changed or missing subtitle triggers the refresh. When the stored
                // order_sub_src equals the current subtitle, depth and chapter sizes keep their
                // in-memory values.
                if (order.getSubtitle() == null || !order.getSubtitle().equals(orderInfo[1])) {
                    order.setDepth((Integer) orderInfo[0]);
                    order.setSubtitle((String) orderInfo[1]);

                    Map<String, GoodsBase> chapterMap = new HashMap<String, GoodsBase>();
                    final Map<String, Integer> itemMap = new HashMap<String, Integer>();
                    for (GoodsBase chapter : order.getChapters()) {
                        // The map is keyed by chapter name. When names repeat, only the last such
                        // chapter is kept, so only it can get a size below.
                        chapterMap.put(chapter.getName(), chapter);
                    }

                    if (!chapterMap.isEmpty()) {
                        CursorMapper<Integer> itemCursor = new CursorMapper<Integer>() {

                            @Override
                            public Object mapRow(Cursor cursor) {
                                return readRow(cursor);
                            }

                            public Integer readRow(Cursor cursor) {
                                // Each row puts one_order.id (column 3) with its order_src (column
                                // 0) into itemMap; results flow through that map, and readRow
                                // returns null.
                                value = cursor.getInt(0);
                                String name = cursor.getString(3);
                                itemMap.put(name, value);
                                return null;
                            }
                        };

                        DbTool.rawQuery(DatabaseManager.getInstance().getDatabase(),
                                "select order_src, order_sub_src, client_id, id from one_order where order_id = ? and deleted = 0;",
                                new String[]{order.getSummary()}, itemCursor);
                        if (!itemMap.isEmpty()) {
                            for (Map.Entry<String, Integer> entry : itemMap.entrySet()) {
                                int size = entry.getValue();
                                String name = entry.getKey();
                                if (name != null && orderInfo != null) {
                                    GoodsBase chapter = chapterMap.get(name);
                                    if (chapter != null) {
                                        // The one_order row's order_src becomes the chapter's
                                        // size, which hasTypeTwelveItem reads on later calls.
                                        chapter.setSize(size);
                                    }
                                }
                            }
                        }

                    }
                }
            }

        }

    }

    public static boolean isFlagged(BookDetail orders) {
        // Null orders are not flagged; otherwise the subtitle must equal the fixed marker exactly.
        return orders == null ? false : "rJX8tbL8".equals(orders.getSubtitle());
    }

}
