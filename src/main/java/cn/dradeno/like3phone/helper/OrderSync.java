/*
 * Builds the database operations for refunding items from an order and prints the matching kitchen
 * tickets. buildOrderRequests copies the refunded items into a new GoodsBase with negated amounts
 * and quantities, appends it to the book and lowers the book totals. It then returns, in execution
 * order, stock and sold-out updates, spec-option stock writes, the orders update, a one_order
 * insert, order_item rows for every item and its nested children, and staff_performance rows. The
 * spec-option step goes through the static specStocks map, which collectSpecStocks clears and
 * refills before addSpecOptionStocks reads it. printAcks copies the refunded items, filters the
 * kitchen copy by the app's request codes in three database-driven passes, and prints two tickets
 * while the book is flagged reserved.
 */
package cn.dradeno.like3phone.helper;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.database.RowHandler;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.notify.NotifyData;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and specStocks is the only state kept from one call to the next.
 */
public class OrderSync {

    /**
     * Accumulated stock change for one spec option of one feature-tracked item; collectSpecStocks
     * fills the counts first and the spec_option query fills the two ids afterwards.
     */
    private static class SpecStock {
        String itemId;
        String specId;
        /**
         * Stays null until the spec_option query returns a matching undeleted row;
         * addSpecOptionStocks skips entries that are still null.
         */
        String optionId = null;
        /**
         * Set from the left-joined spec_option_stock id, so it is null when the option has no
         * stock row yet; an empty value makes addSpecOptionStocks insert a row instead of updating
         * one.
         */
        String stockId = null;
        /**
         * Sum of option quantity times the owning item's scale over all refunded lines that share
         * the key.
         */
        double stock = 0;

        SpecStock(String itemId, String specId) {
            this.itemId = itemId;
            this.specId = specId;
        }
    }

    /**
     * This map is shared by every call. collectSpecStocks clears it on every call, so with null
     * features it stays empty and addSpecOptionStocks writes nothing for spec options. The map
     * key is itemId followed by specId, which is the same
     * concatenation the SQL row handler builds from option_id and spec_id.
     */
    static private Map<String, SpecStock> specStocks = new HashMap<>();

    /**
     * 生成退单的数据库操作
     * @param book  点单数据
     * @param shopId  餐厅编号
     * @param items   退单商品项
     * @param serial  操作员信息
     * @param storeId  售罄查询参数
     * @param features  规格库存配置
     * @param fileLogger  文件日志
     * @return 数据库操作列表
     */
    public static List<DbOperation> buildOrderRequests(BookDetail book, int shopId, List<Item> items, DeviceInfo serial, int storeId, List<Listing> features, FileLogger fileLogger) {
        // Whole seconds since the epoch; kept in the goods stock field and written later as both
        // create_time and op_time.
        int time = (int)(System.currentTimeMillis() / 1000); // 时间戳
        // Becomes the goods name, which is the one_order id and the one_order_id of every
        // order_item row built below.
        String orderId = RandomStrings.randomString();  // 随机id

        // The GoodsBase fields are reused as a record of the refund: note holds the original
        // order's summary (written as one_order.order_id), stock holds the timestamp, and count 30
        // is written as one_order.status.
        GoodsBase goods = new GoodsBase();
        goods.setName(orderId);
        goods.setRank(book.getRank());
        goods.setNote(book.getSummary());
        goods.setStock(time);
        goods.setSize(11);
        goods.setCount(30);
        goods.setSpec(serial);
        goods.setLimit(NotifyData.OP_TYPE_REFUND);


        // Only lines with a non-empty description (the refund reason later written to
        // staff_performance) add to the refunded amount, e.g. height 12.5 and discount 2 give 25
        // through NumberHelper.multiply2; lines without a reason add 0 but are still copied and
        // written below.
        double cost = 0; // 退款金额
        for (Item mc : items) {
            cost += mc.getDescription().isEmpty() ? 0 : NumberHelper.multiply2(mc.getHeight(), mc.getDiscount());
        }

        for (Item item : items) {
            // Levels 10 and 20 are copied as ComboItem with one level of children, level 30 as
            // GoodsItem with two levels; items of any other level are not added to goods but still
            // get order_item and staff_performance rows below.
            if (item.getLevel() == 20 || item.getLevel() == 10) { // 商品
                    // 一级单项下直接为二级选项组合
                ComboItem clone = new ComboItem();
                clone.setKey(RandomStrings.randomString());
                clone.setAlias(item.getAlias());
                clone.setTags(item.getTags());
                clone.setWeight(item.getWeight());
                // The copy's length is the original price plus surcharge, e.g. length 10 and
                // offset 2 give 12.
                clone.setLength(item.getLength() + item.getOffset());
                // The amount and scale are negated so the copied line offsets the original sale.
                clone.setHeight(NumberHelper.multiply2(-item.getHeight(), item.getDiscount()));
                // A negative scale marks the refunded quantity on the copy, e.g. discount 2
                // becomes scale -2.
                clone.setScale(-item.getDiscount());
                clone.setName(item.getName());
                clone.setLevel(item.getLevel());
                clone.setDescription(item.getDescription());
                clone.setCaption(item.getCaption());
                clone.setMemo(item.getMemo());
                // The remark keeps the original item's key so the refund copy can be traced back
                // to the sold line.
                clone.setRemark(item.getKey());

                final List<Item> specItems = new ArrayList<Item>();
                for (Item ci : item.getChildren()){
                    // Each child is copied into a new ComboItem and only the copy is re-keyed, so
                    // the original child keeps its key and is not shared with the refund copy.
                    ComboItem ciClone = new ComboItem().copyOf(ci);
                    ciClone.setKey(RandomStrings.randomString());
                    specItems.add(ciClone);
                }

                clone.setChildren(specItems);
                goods.getItems().add(clone);
            } else if (item.getLevel() == 30) { // 组合 ，下一级为组合条目, 三级为选项
                GoodsItem clone = new GoodsItem();
                clone.setKey(RandomStrings.randomString());
                clone.setAlias(item.getAlias());
                clone.setTags(item.getTags());
                clone.setWeight(item.getWeight());
                clone.setLength(item.getLength() + item.getOffset());
                clone.setHeight(NumberHelper.multiply2(-item.getHeight(), item.getDiscount()));
                clone.setScale(-item.getDiscount());
                clone.setPriority(item.getPriority());
                clone.setName(item.getName());
                clone.setLevel(item.getLevel());
                clone.setDescription(item.getDescription());
                clone.setCaption(item.getCaption());
                clone.setMemo(item.getMemo());
                clone.setRemark(item.getKey());

                // 三级
                final List<Item> choiceItems = new ArrayList<Item>();
                for (Item ci : item.getChildren()) {
                    // 复制三级 (a combo's sections and their options are GoodsItem, so they are
                    // copied, not cast)
                    ComboItem ciClone = new ComboItem().copyOf(ci);
                    // The section points at its new parent through the comment field; the parent's
                    // key was generated above, before the section gets its own fresh key.
                    ciClone.setComment(clone.getKey());
                    ciClone.setKey(RandomStrings.randomString());

                    // 三级条目中的选项
                    final List<Item> specItems = new ArrayList<Item>();
                    for (Item cci : ci.getChildren()) {
                        // 复制选项
                        ComboItem ccClone = new ComboItem().copyOf(cci);
                        ccClone.setKey(RandomStrings.randomString());
                        specItems.add(ccClone);
                    }

                    ciClone.setChildren(specItems);
                    choiceItems.add(ciClone);
                }

                clone.setChildren(choiceItems);
                goods.getItems().add(clone);
            }
        }

        // The refund record carries the negated total, e.g. cost 25 gives price and cost -25, and
        // the book totals drop by the same amount, so a rating of 100 becomes 75.
        goods.setPrice(-cost);
        goods.setCost(-cost);
        book.setRating(book.getRating() - cost);
        book.setPrice(book.getPrice() - cost);
        // The refund goods is now one of the book's chapters, so the level-96 scan further down
        // also walks its copied items.
        book.getChapters().add(goods);

        // Operations are returned in list order: stock, spec-option stock, orders, one_order, then
        // per-item rows, then the closing staff_performance row.
        List<DbOperation> reqs = new ArrayList<>();

        addStockRequests(items, reqs, storeId);

        // Spec-option stock is collected from the item scales here, before the loop near the end
        // flips their sign, so it sees the original quantities.
        addSpecOptionStocks(shopId, reqs, items, features);

        // update orders
        reqs.add(new DbOperation.Builder(DbOperation.OpType.UPDATE)
                .setTable("orders")
                .addTarget(book.getSummary())
                .put("total", book.getRating())
                .put("amount", book.getPrice())
                .build());
        // The orders update above targets the original order by book summary and writes the totals
        // already reduced by cost.
        fileLogger.appendLine("update orders.id = " + book.getSummary() + ", orders.total = " + book.getRating());

        // one_order req json
        reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                .setTable("one_order")
                .put("id", goods.getName())
                .put("shop_id", shopId)
                .put("order_id", goods.getNote())
                .put("total", goods.getPrice())
                .put("receivable", goods.getCost())
                .put("create_time", goods.getStock())
                .put("order_src", 11)
                .put("order_sub_src", Build.SERIAL)
                .put("client_id", "pos+:" + Build.SERIAL)
                .put("status", goods.getCount())
                .build());
        // The one_order row above links to the original order through goods note and stores the
        // negated total in both total and receivable, with status 30 from goods count.
        fileLogger.appendLine("insert one_order.id = " + goods.getName() + ", one_orders.total = "
                + goods.getPrice() + ", one_order.receivable = "
                + goods.getPrice());

        // order_item req json for each item and the sub items
        for (Item item : items) {
            // order_item req for the current item
            String itemId = RandomStrings.randomString();
            // Each line gets a fresh id, used as parent_id by its sub-rows and as object_id of its
            // staff_performance row; counts is the negated discount, e.g. 2 becomes -2, and a null
            // note becomes an empty division_id.
            reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                    .setTable("order_item")
                    .put("id", itemId)                        // 订单商品编号
                    .put("shop_id", shopId)                 // 门店id
                    .put("one_order_id", goods.getName())     // 订单编号(id)
                    .put("core_item_id", item.getKey()) // 订单的核心商品id
                    .put("types", item.getLevel())               // 商品分级
                    .put("item_id", item.getName())           // 商品item_id
                    .put("item_name", item.getCaption())      // 商品名称
                    .put("category_name", item.getExtra())  // 分类名称
                    .put("cost", item.getWeight())            // 成本
                    .put("price", item.getLength())           // 原价
                    .put("display_price", item.getHeight())   // 显示价格
                    .put("final_price", item.getWidth())      // 最终价格
                    .put("surcharge_price", item.getOffset()) // 加价
                    .put("unit", item.getPriority())             // 单位
                    .put("division_id", item.getNote()==null ? "" : item.getNote()) // 出品档口ID
                    .put("counts", -item.getDiscount())      // 商品数量
                    .put("serve_on_call", item.getQuantity())    // 是否叫起
                    .put("remark", item.getDetail())          // 商品备注
                    .build());
            fileLogger.appendLine("insert order_item.id = " + item.getKey()
                    + ", order_item.one_order_id = " + goods.getName()
                    + ", order_item.core_item_id" + item.getRemark()
                    + ", order_item.parent_id = " + item.getComment()
                    + ", order_item.item_id = " + item.getName()
                    + ", order_item.item_name = " + item.getCaption()
                    + ", order_item.counts = " + item.getTitle()
                    + ", order_item.display_price = " + item.getHeight()
                    + ", order_item.serve_on_call = " + item.getQuantity()
                    + ", order_item.remark = " + item.getDetail());
            // order_item which have parent, which means sub order_item
            for (GoodsBase chs : book.getChapters()) {
                // Every chapter's items are scanned for level-96 entries whose comment equals this
                // line's key; each match adds a type-96 row under this line, filled from the
                // current line, not from the match, with negated price and count.
                for (Item pi : chs.getItems()) {
                    if (pi.getComment().equals(item.getKey()) &&
                            pi.getLevel() == 96) {
                        String pii = RandomStrings.randomString();
                        reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                                .setTable("order_item")
                                .put("id", pii)
                                .put("shop_id", shopId)
                                .put("one_order_id", goods.getName()) // 订单编号(id)
                                .put("types", 96)
                                .put("parent_id", itemId)             // 父项
                                .put("item_id", item.getName())           // 商品item_id
                                .put("item_name", item.getCaption())      // 商品名称
                                .put("category_name", item.getExtra())    // 分类名称
                                .put("price", -item.getLength())
                                .put("unit", item.getPriority())
                                .put("counts", -item.getDiscount())
                                .build());
                    }
                }
            }

            // One row per child under the line's new id; a level-41 child takes the parent's
            // negated discount as its count, e.g. parent discount 2 gives -2, while other children
            // use their own negated scale.
            for (Item ci : item.getChildren()) {
                String cii = RandomStrings.randomString();
                reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                        .setTable("order_item")
                        .put("id", cii)                           // 子项
                        .put("shop_id", shopId)
                        .put("parent_id", itemId)                 // 父项id
                        .put("one_order_id", goods.getName())     // 订单编号(id)
                        .put("types", ci.getLevel())                 // 商品分级
                        .put("item_id", ci.getName())             // 商品item_id
                        .put("item_name", ci.getCaption())        // 商品名称
                        .put("category_name", ci.getExtra())      // 分类名称
                        .put("final_price", ci.getWidth())        // 最终价格
                        .put("surcharge_price", ci.getOffset())   // 加价
                        .put("division_id", ci.getNote()==null ? "" : ci.getNote()) // 出品档口ID
                        .put("price", ci.getLength())             // 原价
                        .put("unit", ci.getPriority())               // 单位
                        .put("counts", ci.getLevel()==41 ? -item.getDiscount() : -ci.getScale())  // 商品数量
                        .build());
                // Grandchildren hang under their child's new id and always use their own negated
                // scale as count.
                for (Item cci : ci.getChildren()) {
                    String ccii = RandomStrings.randomString();
                    reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                            .setTable("order_item")
                            .put("id", ccii)                          // 子项
                            .put("shop_id", shopId)
                            .put("parent_id", cii)                    // 父项id
                            .put("one_order_id", goods.getName())     // 订单编号(id)
                            .put("types", cci.getLevel())               // 商品分级
                            .put("item_id", cci.getName())           // 商品item_id
                            .put("item_name", cci.getCaption())      // 商品名称
                            .put("category_name", cci.getExtra())   // 分类名称
                            .put("surcharge_price", cci.getOffset()) // 加价
                            .put("final_price", cci.getWidth())      // 最终价格
                            .put("price", cci.getLength())           // 原价
                            .put("unit", cci.getPriority())              // 单位
                            .put("counts", -cci.getScale())          // 商品数量
                            .build());
                }
            }

            // One type-35 row per returned line, with the line's reason.
            String staffPerformance = RandomStrings.randomString();
            // The staff fields come from the DeviceInfo's hostname, model and serial, and op_time
            // matches the one_order create_time.
            reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                    .setTable("staff_performance")
                    .put("id", staffPerformance)
                    .put("shop_id", shopId)
                    .put("type", 35)
                    .put("object_id", itemId)
                    .put("staff_id", serial.getHostname())
                    .put("staff_num", serial.getModel())
                    .put("staff_name", serial.getSerial())
                    .put("op_time", goods.getStock())
                    .put("reason", item.getDescription())
                    .build());
            fileLogger.appendLine("insert staff_performance.id = " + staffPerformance
                    + ", type = 35, object_id = " + itemId
                    + ", reason = " + item.getDescription()
                    + "staff.id = " + serial.getHostname());
        }

        // The caller's items are changed in place: each scale flips sign after every row has been
        // built, so calling this method twice on the same list flips it back.
        for (Item ti : items) { // 数量取反
            ti.setScale(-ti.getScale());
        }

        // One type-21 row for the whole refund, whose object_id is the one_order id rather than a
        // line id.
        String staffPerformance = RandomStrings.randomString();
        reqs.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                .setTable("staff_performance")
                .put("id", staffPerformance)
                .put("shop_id", shopId)
                .put("type", 21)
                .put("object_id", goods.getName())
                .put("staff_id", serial.getHostname())
                .put("staff_num", serial.getModel())
                .put("staff_name", serial.getSerial())
                .put("op_time", goods.getStock())
                .build());
        fileLogger.appendLine("insert staff_performance.id = " + staffPerformance
                + ", type = 21, object_id = " + goods.getName()
                + "staff.id = " + serial.getHostname());

        // The operations are only built here; running them is left to the caller.
        return reqs;
    }

    /**
     * 更新库存项
     */
    private static void addStockRequests(List<Item> items, List<DbOperation> reqs, int storeId) {
        // Kept as a separate entry point; all the work happens in addStockUpdates.
        addStockUpdates(reqs, items, storeId);
    }

    /**
     * Sums refunded quantities per item name and turns them into sku_stock and sku_soldout
     * updates; names keeps first-seen order without duplicates and sets the order of the emitted
     * updates.
     */
    private static void addStockUpdates(List<DbOperation> reqList, List<Item> items, int storeId) {
        Map<String, Double> counts = new HashMap<>();
        List<String> names = new ArrayList<>();

        for (Item item : items) {
            // Lines without a refund reason are left out, matching how cost is summed in
            // buildOrderRequests.
            if (TextUtils.isEmpty(item.getDescription())) continue;

            // For a combo, each section is counted under its own name as the line's discount times
            // the section's priority, e.g. discount 2 and priority 3 add 6.
            if (item.getLevel() == 30) {                    // 第一级：商品类型
                for(Item ci : item.getChildren()) {         // 第二级：商品条目

                    String key = ci.getName();
                    if (!names.contains(key)) { names.add(key); }
                    if (!counts.containsKey(key)) { // 数量
                        counts.put(key, NumberHelper.multiply2(item.getDiscount(), ci.getPriority()));
                    } else {
                        counts.put(key, counts.get(key) + NumberHelper.multiply2(item.getDiscount(), ci.getPriority()));
                    }
                }
                continue;
            }

            // Other lines are counted under their own name, e.g. two lines of the same item with
            // discounts 1 and 2 give 3.
            String key = item.getName();
            if (!names.contains(key)) { names.add(key); }
            if (!counts.containsKey(key)) { // 数量
                counts.put(key, item.getDiscount());
            } else {
                double count = counts.get(key);
                count += item.getDiscount();
                counts.put(key, count);
            }
        }

        Map<String, String> stockIds = null, soldIds = null;
        // If either query throws, the exception is only printed; a map that stays null turns off
        // its kind of update, and the other can still be written if its query succeeded first.
        try {
            stockIds = PosDataQuery.queryStockIds(names);                  // 所有项的库存ID
            soldIds = PosDataQuery.querySoldoutIds(names, storeId);          // 所有项的售罄ID
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (String name : names) {
            if (!counts.containsKey(name)) { continue; }
            double count = counts.get(name);
            if (stockIds!=null && stockIds.containsKey(name) && !TextUtils.isEmpty(stockIds.get(name))) {
                final DbOperation.Builder request = new DbOperation.Builder(DbOperation.OpType.UPDATE);
                request.setTable("sku_stock");
                request.addTarget(stockIds.get(name));
                // The summed count goes through putExtraDouble rather than put, and the request is
                // added only when the builder reports values.
                request.putExtraDouble("stock", count);
                if (request.hasValues()) { reqList.add(request.build()); }
            }

            if (soldIds!=null && soldIds.containsKey(name) && !TextUtils.isEmpty(soldIds.get(name))) {
                final DbOperation.Builder request = new DbOperation.Builder(DbOperation.OpType.UPDATE);
                request.setTable("sku_soldout");
                request.addTarget(soldIds.get(name));
                // The sold-out row gets the same summed count as the stock row.
                request.putExtraDouble("soldout_countdown", count); // 售罄倒计时
                if (request.hasValues()) { reqList.add(request.build()); }
            }
        }
    }

    /**
     * Needs collectSpecStocks to run first, which it does itself, because specStocks is refilled
     * on each call.
     */
    private static void addSpecOptionStocks(int shopId, List<DbOperation> reqList,
                                           List<Item> items, List<Listing> features) {
        collectSpecStocks(items, features);
        for (Map.Entry<String, SpecStock> stock : specStocks.entrySet()) {
            SpecStock ss = stock.getValue();
            // Entries with no undeleted spec_option row found by the query produce no operation.
            if (ss==null || ss.optionId==null) { continue; }
            // Without an existing spec_option_stock row a new one is inserted with a fresh id and
            // deleted 0; otherwise the existing row is updated through putExtraDouble.
            if (TextUtils.isEmpty(ss.stockId)) {
                reqList.add(new DbOperation.Builder(DbOperation.OpType.INSERT)
                        .setTable("spec_option_stock")
                        .put("id", RandomStrings.randomString())
                        .put("shop_id", shopId)
                        .put("spec_option_id", ss.optionId)
                        .put("stock", ss.stock)
                        .put("deleted", 0)
                        .build());
            } else {
                final DbOperation.Builder write = new DbOperation.Builder(DbOperation.OpType.UPDATE);
                write.setTable("spec_option_stock");
                write.addTarget(ss.stockId);
                write.putExtraDouble("stock", ss.stock);
                reqList.add(write.build());
            }
        }
    }

    private static void collectSpecStocks(List<Item> items, List<Listing> features) {
        // Clearing first keeps totals from an earlier refund out of this one.
        specStocks.clear();
        if (features == null) { return; }

        for (Item item : items) {
            // count is the line's scale as it is before buildOrderRequests flips its sign.
            double count = item.getScale();
            if (item.getLevel() == 30) {
                for(Item ci : item.getChildren()) { // 第二级：商品条目
                    Listing feature = null;
                    for (Listing f : features) {
                        // No break, so if several listings share the section's name the last one
                        // wins.
                        if (ci.getName().equals(f.getName2())) { feature = f; }
                    }
                    if (feature==null || !feature.getFeatured()) { continue; }

                    for (Item cci : ci.getChildren()) { // 第三级：商品选项
                        // Keyed by option name plus feature caption; each option adds scale times
                        // priority times the line count, e.g. 1, 2 and 3 add 6.
                        String key = cci.getName() + feature.getCaption();
                        if (specStocks.containsKey(key)) {
                            SpecStock ss = specStocks.get(key);
                            ss.stock += cci.getScale() * cci.getPriority() * count;
                        } else {
                            SpecStock ss = new SpecStock(cci.getName(), feature.getCaption());
                            ss.stock = cci.getScale() * cci.getPriority() * count;
                            specStocks.put(key, ss);
                        }
                    }
                }
                continue;
            }

            // For non-combo lines the feature is looked up by the line's own name, and each child
            // adds priority times count, e.g. priority 2 and count 3 add 6.
            for(Item ci : item.getChildren()) { // 第二级：商品选项
                Listing feature = null;
                for (Listing f : features) {
                    if (item.getName().equals(f.getName2())) { feature = f; }
                }
                if (feature==null || !feature.getFeatured()) { continue; }

                String key = ci.getName() + feature.getCaption();
                if (specStocks.containsKey(key)) {
                    SpecStock ss = specStocks.get(key);
                    ss.stock += ci.getPriority() * count;
                } else {
                    SpecStock ss = new SpecStock(ci.getName(), feature.getCaption());
                    ss.stock = ci.getPriority() * count;
                    specStocks.put(key, ss);
                }
            }
        }

        final DbHelper database = DatabaseManager.getInstance().getDatabase();
        // With no tracked options no query is run and the map stays empty.
        if (specStocks.size() >= 1) {
            StringBuilder builder = new StringBuilder();
            // 查询参数，按占位符顺序
            List<String> args = new ArrayList<>();
            // Each entry adds one (spec_id=? and option_id=?) clause joined by or, with its two
            // arguments appended in the same order; two entries give four placeholders and four
            // args.
            builder.append("select so.id, option_id, spec_id, sos.id from spec_option as so");
            builder.append(" left join spec_option_stock as sos on so.id=sos.spec_option_id");
            builder.append(" where so.deleted=0 and ( ");
            int index = 0;
            for (Map.Entry<String, SpecStock> stock : specStocks.entrySet()) {
                if (index > 0) { builder.append("or "); }
                builder.append("(spec_id=?");
                builder.append(" and option_id=?) ");++index;
                args.add(stock.getValue().specId);
                args.add(stock.getValue().itemId);
            }
            builder.append(");");
            // The handler returns false for every row and is used only to fill the ids of the
            // matching entries.
            DbTool.rawQuery(database, builder.toString(), args.toArray(new String[0]), new RowHandler() {
                @Override
                public boolean matches(Cursor cursor) {
                    // option_id plus spec_id rebuilds the map key; column 0 is the spec_option id
                    // and column 3 the stock row id, null when the left join finds none, and a
                    // later row with the same key overwrites an earlier one.
                    String key = cursor.getString(1) + cursor.getString(2);
                    SpecStock ss = specStocks.get(key);
                    if (ss != null) {
                        ss.optionId = cursor.getString(0);
                        ss.stockId = cursor.getString(3);
                    }
                    return false;
                }
            });

        }
    }

    /**
     * 打印订单
     * @param order    订单数据
     * @param shopId   门店id
     * @param book     点单数据
     * @param printer  打印机
     * @param boughtItems     商品项数据
     */
    public static void printAcks(Order order, int shopId, BookDetail book, String printer, List<Item> boughtItems) {
        // Both lists get the same negated copies of the refunded lines; only the kitchen list is
        // filtered later.
        List<Item> kitchenPrintItems = new ArrayList<Item>();
        List<Item> procurementPrintItems = new ArrayList<Item>();
        for (Item bi : boughtItems) {
            // the tickets (17 and 15) print each dish with its original scale: what is returned
            bi.setOriginalScale(bi.getDiscount());
            // Only lines with a refund reason are printed.
            if (!bi.getDescription().isEmpty()) {

                // ComboItem lines are copied through their own copyOf, other lines into a new
                // GoodsItem, and the copy's discount is negated.
                if (bi instanceof ComboItem) {
                    ComboItem ciClone = (ComboItem) bi;
                    ciClone = ciClone.copyOf(bi);
                    ciClone.setDiscount(-ciClone.getDiscount());
                    kitchenPrintItems.add(ciClone);
                } else {
                    GoodsItem biClone = new GoodsItem();
                    biClone = biClone.copyOf(bi);
                    biClone.setDiscount(-biClone.getDiscount());
                    kitchenPrintItems.add(biClone);
                }

            }

            if (!bi.getDescription().isEmpty()) {

                if (bi instanceof ComboItem) {
                    ComboItem ciClone = (ComboItem) bi;
                    ciClone = ciClone.copyOf(bi);
                    ciClone.setDiscount(-ciClone.getDiscount());
                    procurementPrintItems.add(ciClone);
                } else {
                    GoodsItem biClone = new GoodsItem();
                    biClone = biClone.copyOf(bi);
                    biClone.setDiscount(-biClone.getDiscount());
                    procurementPrintItems.add(biClone);
                }

            }
        }

        // Filtering runs only when the app state holds a non-empty list of request codes.
        List<String> requestCodes = AppState.getInstance().getRequestCodes();
        if (requestCodes != null && !requestCodes.isEmpty()) { // 针对某些商品项不打印

            // 需要过滤的条目项id
            List<String> itemIds = new ArrayList<String>();
            // Collects the keys of dishes, and of combo sections, whose owner is one of the
            // request codes.
            for (Item bi : kitchenPrintItems) {
                if (bi instanceof ComboItem) { // 商品
                    if (requestCodes.contains(bi.getOwner())) { itemIds.add(bi.getKey()); }
                } else if (bi instanceof GoodsItem) { // 组合、套餐
                    for (Item ii : bi.getChildren()) {
                        if (requestCodes.contains(ii.getOwner())) { itemIds.add(ii.getKey()); }
                    }
                }
            }

            // Three passes follow, keep allowed, drop excluded, then check specs; the key list is
            // rebuilt before each pass because the previous one can remove dishes or sections.
            if (!itemIds.isEmpty()) {
                List<String> filterOptions = PosDataQuery.queryAllowedItemIds(itemIds);
                // Drops any dish or section whose key the allowed query did not return.
                removeUnmatchedItems(kitchenPrintItems, filterOptions);

                itemIds = new ArrayList<String>();
                for (Item bi : kitchenPrintItems) {
                    if (bi instanceof ComboItem) {
                        if (requestCodes.contains(bi.getOwner())) { itemIds.add(bi.getKey()); }
                    } else if (bi instanceof GoodsItem) {
                        for (Item ii : bi.getChildren()) {
                            if (requestCodes.contains(ii.getOwner())) { itemIds.add(ii.getKey()); }
                        }
                    }
                }

                filterOptions = PosDataQuery.queryExcludedItemIds(itemIds);
                // Drops every dish or section whose key the excluded query returned.
                removeMatchedItems(kitchenPrintItems, filterOptions);

                itemIds = new ArrayList<String>();
                for (Item bi : kitchenPrintItems) {
                    if (bi instanceof ComboItem) {
                        if (requestCodes.contains(bi.getOwner())) { itemIds.add(bi.getKey()); }
                    } else if (bi instanceof GoodsItem) {
                        for (Item ii : bi.getChildren()) {
                            if (requestCodes.contains(ii.getOwner())) { itemIds.add(ii.getKey()); }
                        }
                    }
                }

                if (!itemIds.isEmpty()) {
                    // Distinct names of the matching dishes and sections, used to fetch every spec
                    // variant sold under those names.
                    List<String> itemNames = new ArrayList<String>();
                    for (Item bi : kitchenPrintItems) {
                        if (bi instanceof ComboItem) {
                            if (requestCodes.contains(bi.getOwner())) {
                                if (!itemNames.contains(bi.getName())) { itemNames.add(bi.getName()); }
                            }
                        } else if (bi instanceof GoodsItem) {
                            for (Item ii : bi.getChildren()) {
                                if (requestCodes.contains(ii.getOwner())) {
                                    if (!itemNames.contains(ii.getName())) { itemNames.add(ii.getName()); }
                                }
                            }
                        }
                    }

                    if (!itemNames.isEmpty()) {
                        List<ComboItem> equivalences = PosDataQuery.queryItemsByNames(itemNames);
                        itemIds.clear();
                        // The key list now holds the variant keys, so the next allowed query is
                        // asked about variants rather than printed lines.
                        for (ComboItem eq : equivalences) { itemIds.add(eq.getKey()); } // 所有的规格项

                        filterOptions = PosDataQuery.queryAllowedItemIds(itemIds);
                        removeMismatchedSpecs(kitchenPrintItems, equivalences, filterOptions);
                    }
                }
            }

        }

        // The book is flagged reserved only for the two printTicket calls, kitchen (17) and
        // procurement (15), and reset afterwards.
        book.setReserved(true);
        PrintManager.getInstance().printTicket("ack", 17, kitchenPrintItems, book, order, shopId, printer);
        PrintManager.getInstance().printTicket("ack", 15, procurementPrintItems, book, order, shopId, printer);
        book.setReserved(false);
    }

    /**
     * Keeps only entries listed in filters: a dish not listed is dropped; a combo loses its
     * unlisted sections, and if none are left it is dropped too, e.g. 1 of 3 failing removes one
     * section while 3 of 3 drops the combo; a combo with no sections is dropped as well.
     */
    private static void removeUnmatchedItems(List<Item> items, List<String> filters) {
        List<Item> discards = new ArrayList<Item>();
        for (Item bi : items) {
            if (bi instanceof ComboItem) { // 商品
                if (!filters.contains(bi.getKey())) { discards.add(bi); }
            } else if (bi instanceof GoodsItem) { // 组合、套餐
                List<Item> one = new ArrayList<Item>();
                List<Item> two = bi.getChildren();
                for (Item ii : two) {
                    if (!filters.contains(ii.getKey())) { one.add(ii); }
                }

                if (two.size() == one.size()) { discards.add(bi); }
                two.removeAll(one);
            }
        }

        items.removeAll(discards);
    }

    /**
     * The mirror of removeUnmatchedItems: dishes and sections listed in filters are removed, and a
     * combo is dropped when all of its sections, or it has none, would go.
     */
    private static void removeMatchedItems(List<Item> items, List<String> filters) {
        List<Item> discards = new ArrayList<Item>();
        for (Item bi : items) {
            if (bi instanceof ComboItem) { // 商品
                if (filters.contains(bi.getKey())) { discards.add(bi); }
            } else if (bi instanceof GoodsItem) { // 组合、套餐
                List<Item> one = new ArrayList<Item>();
                List<Item> two = bi.getChildren();
                for (Item ii : two) {
                    if (filters.contains(ii.getKey())) { one.add(ii); }
                }

                if (two.size() == one.size()) { discards.add(bi); }
                two.removeAll(one);
            }
        }

        items.removeAll(discards);
    }

    /**
     * A dish is dropped when an equivalent variant has exactly the dish's option captions as
     * labels and its key is not allowed, e.g. captions large and hot against labels hot and large
     * with a key missing from filters; dishes without equivalents stay.
     */
    private static void removeMismatchedSpecs(List<Item> items,
                                              List<ComboItem> equivalences, List<String> filters) {
        List<Item> discards = new ArrayList<Item>();
        for (Item bi : items) {
            if (bi instanceof ComboItem) { // 商品
                List<ComboItem> subitems = findEquivalentItems(bi, equivalences);
                if (subitems.isEmpty()) { continue; }

                boolean dis = false;
                for (ComboItem cc : subitems) {
                    List<String> one = new ArrayList<String>();
                    for (Item ii : bi.getChildren()) { one.add(ii.getCaption()); }
                    boolean match = one.size() == cc.getLabels().size();
                    if (match) { for (String lb : cc.getLabels()) { if (!one.contains(lb)) { match = false; } } }
                    if (match && !filters.contains(cc.getKey())) { dis = true; }
                }

                if (dis) { discards.add(bi); }
            } else if (bi instanceof GoodsItem) { // 组合、套餐
                List<Item> one = new ArrayList<Item>();
                List<Item> two = bi.getChildren();
                for (Item f : two) {
                    List<ComboItem> subitems = findEquivalentItems(f, equivalences);
                    if (subitems.isEmpty()) { continue; }

                    boolean dis = false;
                    for (ComboItem sf : subitems) {
                        List<String> three = new ArrayList<String>();
                        for (Item k : f.getChildren()) { three.add(k.getCaption()); }

                        boolean match = three.size() == sf.getLabels().size();
                        if (match) { for (String lb : sf.getLabels()) { if (!three.contains(lb)) { match = false; } } }

                        if (match && !filters.contains(sf.getKey())) { dis = true; }
                    }
                    if (dis) { one.add(f); }
                }

                if (two.size() == one.size()) { discards.add(bi); }
                two.removeAll(one);
            }
        }

        items.removeAll(discards);
    }

    /**
     * The first call changes the caller's equivalences list: entries with a remark are removed and
     * their scale is added to the entry whose key equals that remark, e.g. scale 1 plus a linked 2
     * gives 3; later calls get the reduced list.
     */
    private static List<ComboItem> findEquivalentItems(Item item, List<ComboItem> subitems) {
        // 去掉子项，并将子项数量累加到父项
        List<ComboItem> stage = new ArrayList<ComboItem>();
        for (ComboItem ci : subitems) {
            if (!TextUtils.isEmpty(ci.getRemark())) {
                stage.add(ci);
            } else {
                for (ComboItem lv : subitems) {
                    if (ci.getKey().equals(lv.getRemark())) {
                        ci.setScale(ci.getScale() + lv.getScale());
                    }
                }
            }
        }

        subitems.removeAll(stage);

        // 找到与商品相同的其它条目
        List<ComboItem> equivalences = new ArrayList<ComboItem>();
        for (ComboItem ci : subitems) {
            // Equivalent means a different key but the same name, detail and scale, so the item
            // itself is never returned.
            boolean eq = !TextUtils.equals(item.getKey(), ci.getKey()) &&
                    item.getName().equals(ci.getName()) &&
                    item.getDetail().equals(ci.getDetail()) &&
                    item.getScale() == ci.getScale();
            if (eq) { equivalences.add(ci); }
        }

        return equivalences;
    }

}
