package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.widget.popup.ListPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        OrderGoodsAdapter.OrderGoodsListener, ListPopup.OnPopupItemClickListener {

    private BookDetail order;
    private DeviceInfo staff;
    private int shopId;
    private List<Item> orderItems = new ArrayList<Item>();
    private TextView printButton;
    private TextView callUpButton;
    private TextView tvStatus;
    private TextView amountText2;
    private TextView totalText;
    private FileLogger logger;
    private AppState appConfig;
    private int groupSeq; // item在同一订单里的顺序
    private Order roomTable = new Order();
    private List<Filter> cartItems = new ArrayList<Filter>();
    private List<AppSettings> menuItems;

    /**
     * Holds an id and label given at construction. Code and note start as null and amount starts
     * at 0.0 until they are set.
     */
    private class Entry {
        String id;
        String label;
        String code = null;
        String note = null;
        double amount = 0.0;
        Entry(String pId,String pName){
            this.id = pId;
            this.label = pName;
        } 
    }
    
    /**
     * 记录变更增加item
     */
    private boolean submitAppendedItems(List<Item> items) {
        boolean result = false;
        int orderPayMode = appConfig.getConfirmMode();
        // 计算商品总价
        double totalPrice = 0.0;
        for (Item item : items) {
            // Each item adds height × scale to the running total, for example height 12.5 and
            // scale 2 add 25.0. The level check does not change the amount.
            totalPrice = item.getLevel() == 20 ? NumberHelper.multiply(item.getHeight(), item.getScale()) + totalPrice
                    : NumberHelper.multiply(item.getHeight(), item.getScale()) + totalPrice;
        }
        // 子账单ID
        String subOrderId = RandomStrings.randomString();
        BookOrder newBookOrder = new BookOrder();
        newBookOrder.setName(subOrderId);
        newBookOrder.setRank(shopId);
        newBookOrder.setNote(order.getSummary());
        newBookOrder.setPrice(totalPrice);
        newBookOrder.setCost(totalPrice);
        // A count of 20 marks this sub-order as appended. reopenOrderDetail later looks for
        // chapters with a count of 20.
        newBookOrder.setCount(20);
        // The creation time is whole seconds since the epoch, not milliseconds. The same value is
        // written as one_order.create_time below.
        newBookOrder.setStock((int) (System.currentTimeMillis() / 1000L));
        newBookOrder.getItems().addAll(items);
        newBookOrder.setSpec(staff);

        // 更新后的账单信息
        order.setCover(staff);
        // totalPrice already holds the new sub-order's total. This loop adds the cost of every
        // existing chapter to it. The new chapter is added only after the loop, so it is not
        // counted twice. For example, existing costs 30 and 20 plus a new total of 25 give 75.
        for (BookOrder goods : order.getChapters()) {
            totalPrice += goods.getCost();
        }
        // 账单总计
        order.setRating(totalPrice);
        order.setPrice(totalPrice);
        // The new sub-order is attached to the in-memory order before the database write. It stays
        // attached even if the transaction fails.
        order.getChapters().add(newBookOrder);
        // database transaction
        List<DbOperation> transOpers = new ArrayList<DbOperation>();
        // Stock updates are queued first, and only in confirm mode 1. In other modes no stock rows
        // are touched.
        if (orderPayMode == 1) {
            // 更新库存
            List<BookOrder> popGoodsList = new ArrayList<BookOrder>();
            popGoodsList.add(newBookOrder);
            buildStockUpdates(popGoodsList, transOpers);
        }
        // This runs before the transaction executes, so it does not depend on the database result.
        onItemsSaved();
        // update orders
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(order.getSummary()).put("amount", order.getPrice())
                .put("total", order.getRating())
                .build());
        logger.appendLine("orders.id = " + order.getSummary()
                + ", orders.total = " + order.getRating());
        // insert one_order
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", subOrderId)
                .put("shop_id", shopId)
                .put("order_id", order.getSummary())
                .put("total", newBookOrder.getPrice())
                .put("receivable", newBookOrder.getCost())
                .put("order_src", 11)
                .put("order_sub_src", Build.SERIAL)
                .put("client_id", "pos+:" + Build.SERIAL)
                .put("create_time", newBookOrder.getStock())
                .put("status", orderPayMode == 1 ? 30 : 20)
                .build());
        // 记录日志
        logger.appendLine("one_order.id = " + newBookOrder.getName()
                + ", one_order.status = " + (orderPayMode == 1 ? 30 : 20)
                + ", one_order.total = " + newBookOrder.getPrice());
        // 服务员操作记录表
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                .put("id", RandomStrings.randomString())
                .put("shop_id", shopId)
                .put("type", 21)
                .put("object_id", subOrderId)
                .put("staff_id", staff.getHostname())
                .put("staff_num", staff.getModel())
                .put("staff_name", staff.getSerial())
                .put("op_time", System.currentTimeMillis() / 1000L)
                .build());
        // Confirm mode 1 records a second staff operation of type 22 for the same sub-order, next
        // to the type 21 row above.
        if (orderPayMode == 1) {
            // 服务员操作记录表
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                    .put("id", RandomStrings.randomString())
                    .put("shop_id", shopId)
                    .put("type", 22)
                    .put("object_id", subOrderId)
                    .put("staff_id", staff.getHostname())
                    .put("staff_num", staff.getModel())
                    .put("staff_name", staff.getSerial())
                    .put("op_time", System.currentTimeMillis() / 1000L)
                    .build());
        }
        // insert order_item
        for (Item item : items) {
            // groupSeq is a field, not a local. Top-level items keep numbering on from earlier
            // appends in this activity. Because it is incremented first, the first item gets the
            // previous value plus one.
            groupSeq++;
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                    .put("id", item.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", subOrderId)
                    .put("types", item.getLevel())
                    .put("item_id", item.getName())
                    .put("item_name", item.getCaption())
                    .put("category_name", item.getExtra())
                    .put("code", item.getTitle() == null ? "" : item.getTitle())
                    .put("cost", item.getWeight())
                    .put("price", item.getLength())
                    .put("display_price", item.getHeight())
                    .put("final_price", item.getWidth())
                    .put("surcharge_price", item.getOffset())
                    .put("unit", item.getPriority())
                    .put("division_id", item.getNote() == null ? "" : item.getNote())
                    .put("counts", item.getScale())
                    .put("serve_on_call", item.getQuantity())
                    .put("remark", item.getDetail())
                    .put("data", item.getPrintName() == null ? "" : item.getPrintName())
                    .put("group_seq", groupSeq)
                    .build());
            // 记录日志
            logger.appendLine("order_item.id = " + item.getKey()
                    + "code = " + item.getTitle()
                    + ", types = " + item.getLevel()
                    + ", display_price = " + item.getHeight()
                    + ", serve_on_call = " + item.getQuantity());
            // Child sequence numbers restart for each top-level item and begin at 1.
            int groupSeq2 = 0;
            // Children reference their parent through parent_id taken from getComment(). All
            // levels share the one_order_id of this sub-order.
            for (Item targetItem : item.getChildren()) {
                groupSeq2++;
                transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                        .put("id", targetItem.getKey())
                        .put("shop_id", shopId)
                        .put("parent_id", targetItem.getComment())
                        .put("one_order_id", subOrderId)
                        .put("types", targetItem.getLevel())
                        .put("item_id", targetItem.getName())
                        .put("item_name", targetItem.getCaption())
                        .put("category_name", targetItem.getExtra())
                        .put("code", targetItem.getTitle() == null ? "" : targetItem.getTitle())
                        .put("cost", targetItem.getWeight())
                        .put("price", targetItem.getLength())
                        .put("display_price", targetItem.getHeight())
                        .put("final_price", targetItem.getWidth())
                        .put("surcharge_price", targetItem.getOffset())
                        .put("unit", targetItem.getPriority())
                        .put("counts", targetItem.getScale())
                        .put("division_id", targetItem.getNote() == null ? "" : targetItem.getNote())
                        .put("serve_on_call", targetItem.getQuantity())
                        .put("remark", targetItem.getDetail())
                        .put("group_seq", groupSeq2)
                        .build());
                // 记录日志
                logger.appendLine("affiliate order_item.id = " + targetItem.getKey()
                        + ", code = " + targetItem.getTitle()
                        + ", types = " + targetItem.getLevel()
                        + ", display_price = " + targetItem.getHeight()
                        + ", serve_on_call = " + targetItem.getQuantity());
                // childItems
                for (Item childItem : targetItem.getChildren()) {
                    // Grandchild rows are written without group_seq, division_id or data. Their
                    // code comes from the top-level item, not from the grandchild.
                    transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                            .put("id", childItem.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", childItem.getComment())
                            .put("one_order_id", subOrderId)
                            .put("types", childItem.getLevel())
                            .put("item_id", childItem.getName())
                            .put("item_name", childItem.getCaption())
                            .put("category_name", childItem.getExtra())
                            .put("code", item.getTitle() == null ? "" : item.getTitle())
                            .put("cost", childItem.getWeight())
                            .put("price", childItem.getLength())
                            .put("display_price", childItem.getHeight())
                            .put("final_price", childItem.getWidth())
                            .put("surcharge_price", childItem.getOffset())
                            .put("unit", childItem.getPriority())
                            .put("counts", childItem.getScale())
                            .put("serve_on_call", childItem.getQuantity())
                            .put("remark", childItem.getDetail())
                            .build());
                    // 记录日志
                    logger.appendLine("affiliate order_item.id = " + childItem.getKey()
                            + "code = " + childItem.getTitle()
                            + ", types = " + childItem.getLevel()
                            + ", display_price = " + childItem.getHeight()
                            + ", serve_on_call = " + childItem.getQuantity());
                }
            }
        }
        // The orders update is always queued, so the list is never empty at this point. All rows
        // are committed together through one call.
        if (!transOpers.isEmpty()) {
            result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), transOpers);
            // The cache is cleared, notifications are sent and printing happens only after the
            // transaction reports success. On failure, the in-memory order keeps the new chapter
            // and totals.
            if (result) {
                // clear cached order and order items
                clearOrderCache();
                OrderChecker.fillOrderSource(order);
                // Append notifications go out only when the order has a type-twelve item, as
                // decided by OrderChecker after it fills in the order source.
                if (OrderChecker.hasTypeTwelveItem(order)) {
                    List<BookOrder> popGoodsList = new ArrayList<BookOrder>();
                    popGoodsList.add(newBookOrder);
                    boolean notifyOk = NotifyUtil.notifyOrderAppend(order.getSubtitle(),popGoodsList,order.getSummary(),order.getTitle(),shopId);
                    // This reads the confirm mode again from appConfig instead of using
                    // orderPayMode. Order confirmation also requires the append notification to
                    // have succeeded.
                    if (appConfig.getConfirmMode() == 1 && notifyOk) {
                        String printers[] = {"", ""};
                        NotifyUtil.notifyConfirmOrders(order,order.getSubtitle(),newBookOrder.getName(),printers,shopId);
                    }
                }
                // print after Database Operations ok
                if (orderPayMode == 1) {
                    // Printing happens only after the database operations succeed, and only in
                    // confirm mode 1.
                    printOrder();
                }
            }
        }
        // 记录日志
        logger.appendLine("result = " + result);
        // The log is written whether or not the transaction succeeded. The last line records the
        // result.
        logger.writeLog();
        return result;
    }

    /**
     * 更新订单
     */
    private boolean submitOrderUpdate(BookDetail order, BookOrder subOrder, List<Item> items, int orderPayMode) {
        //事务处理
        List<DbOperation> transOpers = new ArrayList<DbOperation>();
        // The single-element list is built unconditionally, but it is used only for stock updates
        // in mode 1.
        List<BookOrder> popGoodsList = new ArrayList<BookOrder>();
        popGoodsList.add(subOrder);
        // As in the append path, stock updates lead the transaction only in confirm mode 1.
        if (orderPayMode == 1) {
            // 更新库存
            buildStockUpdates(popGoodsList, transOpers);
        }
        // update orders
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(order.getSummary()).put("amount", order.getPrice())
                .put("total", order.getRating())
                .build());
        logger.appendLine("orders.id = " + order.getSummary()
                + ", orders.total = " + order.getRating());
        // insert one_order
        String subOrderId = subOrder.getName();
        // The one_order.order_id comes from subOrder.getNote(), so the caller must put the parent
        // order id there.
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", subOrderId)
                .put("shop_id", shopId)
                .put("order_id", subOrder.getNote())
                .put("total", subOrder.getPrice())
                .put("receivable", subOrder.getCost())
                .put("order_src", 11)
                .put("order_sub_src", Build.SERIAL)
                .put("client_id", "pos+:" + Build.SERIAL)
                .put("create_time", subOrder.getStock())
                .put("status", orderPayMode == 1 ? 30 : 20)
                .build());
        // 记录日志
        logger.appendLine("one_order.id = " + subOrder.getName()
                + ", one_order.status\uff0b = " + (orderPayMode == 1 ? 30 : 20)
                + ", one_order.total = " + subOrder.getPrice());
        // 服务员操作记录表
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                .put("id", RandomStrings.randomString())
                .put("shop_id", shopId)
                .put("type", 21)
                .put("object_id", subOrderId)
                .put("staff_id", staff.getHostname())
                .put("staff_num", staff.getModel())
                .put("staff_name", staff.getSerial())
                .put("op_time", order.getVolume())
                .build());
        if (orderPayMode == 1) {
            // 服务员操作记录表
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                    .put("id", RandomStrings.randomString())
                    .put("shop_id", shopId)
                    .put("type", 22)
                    .put("object_id", subOrderId)
                    .put("staff_id", staff.getHostname())
                    .put("staff_num", staff.getModel())
                    .put("staff_name", staff.getSerial())
                    .put("op_time", System.currentTimeMillis() / 1000L)
                    .build());
        }
        // insert order_item
        for (Item oItem : items) {
            // This increments the same groupSeq field as the append path, so both paths share one
            // sequence per activity.
            groupSeq++;
            Log.i("jdoe", "temp food 4 data = " + oItem.getPrintName());
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                    .put("id", oItem.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", subOrderId)
                    .put("types", oItem.getLevel())
                    .put("item_id", oItem.getName())
                    .put("item_name", oItem.getCaption())
                    .put("category_name", oItem.getExtra())
                    .put("code", oItem.getTitle() == null ? "" : oItem.getTitle())
                    .put("cost", oItem.getWeight())
                    .put("price", oItem.getLength())
                    .put("display_price", oItem.getHeight())
                    .put("final_price", oItem.getWidth())
                    .put("surcharge_price", oItem.getOffset())
                    .put("unit", oItem.getPriority())
                    .put("division_id", oItem.getNote() == null ? "" : oItem.getNote())
                    .put("counts", oItem.getScale())
                    .put("serve_on_call", oItem.getQuantity())
                    .put("remark", oItem.getDetail())
                    .put("data", oItem.getPrintName() == null ? "" : oItem.getPrintName())
                    .put("group_seq", groupSeq)
                    .build());
            // 记录日志
            logger.appendLine("order_item.id = " + oItem.getKey()
                    + "code = " + oItem.getTitle()
                    + ", types = " + oItem.getLevel()
                    + ", display_price = " + oItem.getHeight());
            // Here child sequence numbers start at 0, because the increment comes after each
            // insert.
            int groupSeq2 = 0;
            for (Item childItem : oItem.getChildren()) {
                transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                        .put("id", childItem.getKey())
                        .put("shop_id", shopId)
                        .put("code", childItem.getTitle() == null ? "" : childItem.getTitle())
                        .put("parent_id", childItem.getComment())
                        .put("one_order_id", subOrderId)
                        .put("types", childItem.getLevel())
                        .put("item_id", childItem.getName())
                        .put("item_name", childItem.getCaption())
                        .put("category_name", childItem.getExtra())
                        .put("code", childItem.getTitle() == null ? "" : childItem.getTitle())
                        .put("cost", childItem.getWeight())
                        .put("price", childItem.getLength())
                        .put("display_price", childItem.getHeight())
                        .put("final_price", childItem.getWidth())
                        .put("surcharge_price", childItem.getOffset())
                        .put("unit", childItem.getPriority())
                        .put("division_id", childItem.getNote() == null ? "" : childItem.getNote())
                        .put("counts", childItem.getScale())
                        .put("serve_on_call", childItem.getQuantity())
                        .put("remark", childItem.getDetail())
                        .put("group_seq", groupSeq2)
                        .build());
                groupSeq2++;
                // 记录日志
                logger.appendLine("affiliate order_item.id = " + childItem.getKey()
                        + "code = " + childItem.getTitle()
                        + ", types = " + childItem.getLevel()
                        + ", display_price = " + childItem.getHeight()
                        + ", serve_on_call = " + childItem.getQuantity());
                // childItems
                for (Item childItem2 : childItem.getChildren()) {
                    // Grandchildren again carry no group_seq. Their code is taken from the
                    // top-level item oItem.
                    transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                            .put("id", childItem2.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", childItem2.getComment())
                            .put("one_order_id", subOrderId)
                            .put("types", childItem2.getLevel())
                            .put("item_id", childItem2.getName())
                            .put("item_name", childItem2.getCaption())
                            .put("category_name", childItem2.getExtra())
                            .put("code", oItem.getTitle() == null ? "" : oItem.getTitle())
                            .put("cost", childItem2.getWeight())
                            .put("price", childItem2.getLength())
                            .put("display_price", childItem2.getHeight())
                            .put("final_price", childItem2.getWidth())
                            .put("surcharge_price", childItem2.getOffset())
                            .put("unit", childItem2.getPriority())
                            .put("counts", childItem2.getScale())
                            .put("serve_on_call", childItem2.getQuantity())
                            .put("remark", childItem2.getDetail())
                            .build());
                    // 记录日志
                    logger.appendLine("affiliate order_item.id = " + childItem2.getKey()
                            + "code = " + childItem2.getTitle()
                            + ", types = " + childItem2.getLevel()
                            + ", display_price = " + childItem2.getHeight()
                            + ", serve_on_call = " + childItem2.getQuantity());
                }
            }
        }
        // False is returned both when the transaction fails and when it does not run. Unlike the
        // append path, this method never prints.
        boolean updateOk = false;
        if (!transOpers.isEmpty()) {
            updateOk = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(),transOpers);
            if (updateOk) {
                // clear cached order and order items
                clearOrderCache();
                // After the write, notifications use the field this.order, not the order
                // parameter.
                OrderChecker.fillOrderSource(this.order);
                if (OrderChecker.hasTypeTwelveItem(this.order)) {
                    List<BookOrder> goodsList = new ArrayList<BookOrder>();
                    goodsList.add(subOrder);
                    boolean notifyOk = NotifyUtil.notifyOrderAppend(this.order.getSubtitle(),goodsList,this.order.getSummary(),this.order.getTitle(),shopId);
                    if (appConfig.getConfirmMode() == 1 && notifyOk) {
                        String printers[] = {"", ""};
                        NotifyUtil.notifyConfirmOrders(this.order,this.order.getSubtitle(),subOrder.getName(),printers,shopId);
                    }
                }
            }
        }
        return updateOk;
    }

    /**
     * The cache is keyed by the order summary. Both maps lose that key whether or not an entry was
     * present.
     */
    private void clearOrderCache(){
        String subOrderId = order.getSummary();
        String ordernum = order.getNote();
        AppState state = AppState.getInstance();
        Map<String,BookDetail> orderMap = state.getOrderedItems();
        Map<String,List<Item>> goodsMap = state.getLookup();
        BookDetail orderCache = orderMap.get(subOrderId);
        List<Item> goodsList = goodsMap.get(subOrderId);
        // The cached items are written to a separate log file only when both the order and a
        // non-empty item list are cached, so the contents can be traced before removal.
        if ((orderCache != null) && (goodsList != null && !goodsList.isEmpty())) {
            FileLogger fileLog = new FileLogger("LikePhone.OrderDetailActivity.ClearCacheFoods");
            fileLog.appendLine("orderCache order.id = " + subOrderId + ", order.order_num = " + ordernum);
            for (Item food : goodsList) {
                fileLog.appendLine("OrderItemSupport: id = " + food.getKey()
                        + "types = " + food.getLevel()
                        + ", item_id = " + food.getName()
                        + ", item_name = " + food.getCaption()
                        + ", parent_id = " + food.getComment()
                        + ", serveOnCall = " + food.getQuantity()
                        + ", remark = " + food.getDetail()
                        + ", counts = " + food.getScale()
                        + ", displayPrice = " + food.getHeight());
            }
            fileLog.writeLog();
        }
        // clear caches
        state.getOrderedItems().remove(subOrderId);
        state.getLookup().remove(subOrderId);
    }
    
    /**
     * Reopens OrderDetailActivity as a new order with the items of the sub order of count 20.
     */
    private void reopenOrderDetail() {
        List<Item> targetOrderItems = new ArrayList<Item>();
        String targetOrderId = "";
        // If several chapters have a count of 20, the last one wins. If none does, the id stays ""
        // and only items whose memo is "" are selected.
        for (BookOrder goods : order.getChapters()) {
            targetOrderId = goods.getCount() == 20 ? goods.getName() : targetOrderId;
        }
        for (Item orderItem : orderItems) {
            // For combo items, the tags are replaced with the captions of children at level 42.
            // Other children are ignored.
            if (orderItem instanceof ComboItem) {
                List<String> tags = new ArrayList<String>();
                for (Item item : orderItem.getChildren()) {
                    if (item.getLevel() == 42) {
                        tags.add(item.getCaption());
                    }
                }
                orderItem.setTags(tags);
            }
        }
        for (Item orderItem : orderItems) {
            // Every item must have a non-null memo, because equals is called on it.
            if (orderItem.getMemo().equals(targetOrderId)) {
                targetOrderItems.add(orderItem);
            }
        }
        cacheOrderItems(targetOrderItems);
        Intent intent = new Intent(this,OrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("status", 100);
        bundle.putInt("shop_id", shopId);
        bundle.putString("staff_num", staff.getModel());
        bundle.putString("roomtable_id", roomTable.getLabel());
        intent.putExtra("roomtable",roomTable);
        intent.putExtra("originalOrderItems", (Serializable)targetOrderItems);
        intent.putExtras(bundle);
        startActivityForResult(intent, 100);
    }

    /**
     * Caches the given order items under the current order id.
     * 
     * @param appendedItem
     *            items to be cached
     */
    private void cacheOrderItems(List<Item> appendedItem) {
        // This replaces any list already cached under the same order summary.
        AppState.getInstance().getExtraItems().put(order.getSummary(), appendedItem);
    }

    private void callUp(){
        String callType = "doCallUp";
        saveOrderItems(callType);
    }
}
