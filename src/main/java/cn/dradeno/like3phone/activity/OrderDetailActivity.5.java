package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.Business;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookItem;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.EmptyItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener {

    private boolean autoRefresh = true;// 是否允許操作

    private int shopId;

    private int status;

    private String orderId;

    private OrderGoodsAdapter goodsAdapter;
    private BookOrder order;

    private Business roomTableInfo = new Business();

    private Business memberInfo;

    private DeviceInfo staff;

    private List<Filter> cartGroupList = new ArrayList<Filter>();

    private ListPopupMenu moreMenuPopup;

    /** 优惠 */
    private double discount = 0.0;

    private TextView titleText;
    private TextView tableText;
    private TextView guestText;
    private TextView amountText;
    private TextView discountText;
    private TextView staffText;

    private LoadingDialog progressDialog;

    private ExecutorService executor = Executors.newCachedThreadPool();

    private Map<String, Entry> itemCache = new HashMap<String, Entry>();

    private List<UserSession> mergeRoomInfos = new ArrayList<UserSession>();

    private AppState appConfig;

    private FileLogger logger;

    private boolean allowExchange;

    private boolean allowEdit = true;

    private boolean hasError = false;

    private static int businessDayStart;


    private List<AppSettings> menuItems;

    private List<BookItem> orderItems = new ArrayList<BookItem>();

    private class Entry {

        String id;

        String label;

        String code = null;

        String note = null;

        double amount = 0.0;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }

    }

    /**
     * Detaches every current order item from the cart options, then empties the list. Each
     * option's discount drops by 1.0 for each entry it loses, so an option linked twice to the
     * same key loses 2.0.
     */
    private void cancelPendingItems() {
        List<Listable> options = new ArrayList<Listable>();

        // Options from all groups are flattened first so that each order item is checked against
        // every option once.
        for (Filter group : cartGroupList) {
            options.addAll(group.getOptions());
        }


        for (BookItem item : orderItems) {
            for (Listable option : options) {
                // Only limit 30 is treated as a Product. Every other limit is cast to Bundle2, so
                // an option of any third kind would fail the cast here.
                if (option.getLimit() == 30) {
                    Product product = (Product) option;
                    List<GoodsItem> extras = product.getExtras();
                    // Matches are collected first and removed after the loop, because removing
                    // from the list while iterating over it would throw
                    // ConcurrentModificationException.
                    List<GoodsItem> tmpExtras = new ArrayList<GoodsItem>();
                    for (GoodsItem extra : extras) {

                        if (extra.getKey().equals(item.getKey())) {
                            tmpExtras.add(extra);
                            product.setDiscount(product.getDiscount() - 1.0);
                        }
                    }
                    extras.removeAll(tmpExtras);
                } else {
                    Bundle2 bundle = (Bundle2) option;
                    List<ComboItem> reference = bundle.getReference();
                    List<ComboItem> tmpRef = new ArrayList<ComboItem>();
                    for (ComboItem ref : reference) {
                        if (ref.getKey().equals(item.getKey())) {
                            tmpRef.add(ref);
                            bundle.setDiscount(bundle.getDiscount() - 1.0);
                        }
                    }
                    reference.removeAll(tmpRef);
                }
            }
        }
        // Clearing happens after the unlinking loop because that loop reads the items' keys.
        orderItems.clear();
        refreshItemList();
        updateTotal();
    }

    private void openRemarkPage() {
        Intent page = new Intent(this, RemarkActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("reasons", (Serializable) menuItems);
        page.putExtras(args);
        startActivityForResult(page, 0);
    }

    private void addSeparatorItem() {
        // A separator (level 1) is added only when the list is not empty and its last row is not
        // already a separator, so two separators never sit next to each other.
        if (!orderItems.isEmpty()&&orderItems.get(orderItems.size() - 1).getLevel()!=1) {
            EmptyItem emptyItem = new EmptyItem();
            emptyItem.setLevel(1);
            orderItems.add(emptyItem);
            refreshItemList();
        }
    }
    /**
     *挂单
     */
    private void hangOrder() {
        saveOrderItems("doHangAndPlaceOrder");
    }


    /*
    * 设置并台信息
    * */
    private void openMergeRoomInfos() {

        Intent intent = new Intent(OrderDetailActivity.this,
                SectionCheTaiActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mergeroominfos",(Serializable) mergeRoomInfos);
        intent.putExtras(bundle);
        startActivityForResult(intent, 80);
    }

    private void openTemporaryDish() {
        Intent page = new Intent(OrderDetailActivity.this,
                TemporaryDishActivity.class);
        page.putExtra("shop_id", shopId);
        startActivityForResult(page, 0);
    }


    /*
     * 下单操作
     */
    private void placeOrder2() {
        // Places the current items as a new chapter of the order on a background thread. The
        // result reaches the handler as 2003 (done), 2004 (not done), 2021 (invalid sequence) or
        // 11010 (exception).
        logger.appendLine("do place");
        progressDialog = new LoadingDialog(OrderDetailActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.placeing));
        progressDialog.show();


        executor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        // This is the chapter's status when it was not printed. It is overwritten
                        // with 30 when batchId is 1.
                        int currentStatus = 20;

                        Message msg = handler.obtainMessage();
                        try {
                            // Returning here still runs the finally block, so the handler always
                            // gets exactly one message, here with 2021.
                            if (!OrderChecker.isOrderSequenceValid(order)) {
                                msg.what = 2021;
                                return;
                            }

                            int batchId = appConfig.getPageCount();
                            // When editing is not allowed, batchId is forced to 1. Only batch 1 is
                            // printed right after a successful submit.
                            if (!allowEdit) {
                                batchId = 1;
                            }

                            order.setRating(discount);
                            order.setPrice(discount);
                            GoodsBase goods = new GoodsBase();
                            goods.setName(RandomStrings.randomString());
                            goods.setPrice(discount);
                            goods.setNote(order.getSummary());
                            goods.setCount(20);
                            goods.setCost(discount);
                            // Stored as whole epoch seconds, for example 1700000000123 ms becomes
                            // 1700000000.
                            goods.setStock((int) (System.currentTimeMillis() / 1000L));
                            goods.setSpec(staff);
                            order.setCover(staff);
                            goods.getItems().addAll(orderItems);
                            order.getChapters().add(goods);

                            // Runs before the database submit, so it has already run even when the
                            // submit fails.
                            onItemsSaved();
                            boolean done = submitOrderUpdate(order, goods, orderItems, batchId);
                            if (batchId == 1 && done) {
                                printOrder();
                            }
                            // Set after the submit, so this status only affects the in-memory
                            // chapter and the log line below.
                            goods.setCount(batchId == 1 ? 30 : currentStatus);
                            logger.appendLine("order.total = " + order.getRating());
                            logger.appendLine("one_order.id = " + goods.getName() + ", one_order.status = " + goods.getCount() + ", one_order.total = " + goods.getPrice());
                            logger.appendLine("do place result = " + done);
                            if (done) {
                                msg.what = 2003;
                            } else {
                                msg.what = 2004;
                            }

                        } catch (Exception e) {
                            // The finally block still sends 11010 with the text, and writes the
                            // log.
                            hasError = true;
                            msg.what = 11010;
                            msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "下单失败");
                            return;
                        } finally {
                            msg.sendToTarget();
                            logger.writeLog();
                        }
                    }
                }
        );
    }


    /**
     * 打开退菜页面
     */
    private void openReturnFood() {

        // autoRefresh acts as a permission flag. Without it, only a toast is shown.
        if (!autoRefresh) {
            ToastHelper.showToast(R.string.staff_no_power, this, getClass().getCanonicalName());
            return;
        }
        List<GoodsBase> chapters = order.getChapters();
        List<String> oneOrderIds = new ArrayList<String>();
        for (GoodsBase goodsBase : chapters) {
            // Chapters with status 90 are left out, and so are their items, which are matched
            // through the memo.
            if (goodsBase.getCount() != 90) {
                oneOrderIds.add(goodsBase.getName());
            }
        }
        List<BookItem> mOrderItems=new ArrayList<BookItem>();

        for (BookItem item:orderItems) {
            if (oneOrderIds.contains(item.getMemo())) {
                // Levels 20 and 10 are copied as ComboItem and level 30 as GoodsItem. Any other
                // level is dropped. Copies are used so that changing scales below leaves
                // orderItems untouched.
                if (item.getLevel()==20||item.getLevel()==10) mOrderItems.add(new ComboItem().copyOf(item));
                else if (item.getLevel()==30) mOrderItems.add(new GoodsItem().copyOf(item));
            }
        }

        List<BookItem> tmpOrderItems=new ArrayList<BookItem>();
        // Adds up the scales of items that carry a remark, keyed by that remark. Such rows refer
        // to an earlier item by key, for example returns of -1 and -2 against key K give K → -3.
        Map<String,Double> scaleMap=new HashMap<String, Double>();
        for (BookItem item:mOrderItems) {
            if (!item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getRemark())) scaleMap.put(item.getRemark(),item.getScale()+scaleMap.get(item.getRemark()));
                else scaleMap.put(item.getRemark(),item.getScale());
            }
        }

        for (BookItem item:mOrderItems) {
            if (item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getKey())) {
                    // The remark total is netted into the item it points at. Scale 3 with K → -3
                    // gives 0 and the item is skipped. Scale 3 with -1 gives 2 and the item is
                    // passed on. Rows that carry a remark are never passed on themselves.
                    if (scaleMap.get(item.getKey())+item.getScale() ==0.0) continue;
                    item.setScale(item.getScale()+scaleMap.get(item.getKey()));
                    tmpOrderItems.add(item);
                }
                else tmpOrderItems.add(item);
            }
        }
        Intent page = new Intent(OrderDetailActivity.this, ReturnFoodActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("orders", order);
        args.putSerializable("staff", staff);
        args.putSerializable("shopId", shopId);
        args.putSerializable("orderItemSupports", (Serializable) tmpOrderItems);
        args.putSerializable("roomTable", roomTableInfo);
        page.putExtras(args);
        startActivityForResult(page, 0);

    }

    /**逐菜操作
     */
    private void openPushOrHangFood() {

        // Builds the list for the push or hold screen. It uses all items, with no chapter filter,
        // converted the same way as for returns.
        List<BookItem> mOrderItems=new ArrayList<BookItem>();

        for (BookItem item:orderItems) {
            if (item.getLevel()==20||item.getLevel()==10) mOrderItems.add(new ComboItem().copyOf(item));
            else if (item.getLevel()==30) mOrderItems.add(new GoodsItem().copyOf(item));
        }

        List<BookItem> tmpOrderItems=new ArrayList<BookItem>();
        Map<String,Double> scaleMap=new HashMap<String, Double>();
        for (BookItem item:mOrderItems) {
            if (!item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getRemark())) scaleMap.put(item.getRemark(),item.getScale()+scaleMap.get(item.getRemark()));
                else scaleMap.put(item.getRemark(),item.getScale());
            }
        }

        for (BookItem item:mOrderItems) {
            // Only items with quantity 0 and no remark are considered. Their scale is netted
            // against remark rows the same way as in openReturnFood.
            if (item.getQuantity()==0&&item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getKey()))  {
                    if (scaleMap.get(item.getKey())+item.getScale() ==0.0) continue;
                    item.setScale(item.getScale()+scaleMap.get(item.getKey()));
                    tmpOrderItems.add(item);
                }
                else {
                    // A level-30 item with no remark rows contributes only its children that have
                    // quantity 0, not itself.
                    if (item.getLevel()==30) {
                        for (BookItem item2:item.getChildren() ) {
                            if (item2.getQuantity()==0) tmpOrderItems.add(item2);
                        }
                    }
                    else tmpOrderItems.add(item);
                }
            }
        }
        List<BookItem> tmpOrderItems2=new ArrayList<BookItem>();
        // Every level-30 entry left is replaced by all of its children, so the screen receives no
        // level-30 rows.
        for (BookItem item:tmpOrderItems) {
            if (item.getLevel()==30) {
                tmpOrderItems2.addAll(item.getChildren());
            }
            else tmpOrderItems2.add(item);
        }
        Intent page = new Intent(OrderDetailActivity.this, PushorHangFoodActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("orderItemSupports", (Serializable) tmpOrderItems2);
        args.putSerializable("shopId", shopId);
        args.putSerializable("roomTable", roomTableInfo);
        args.putSerializable("type",34);
        args.putSerializable("mOrders", order);
        args.putSerializable("title", getResources().getString(R.string.dun_food));
        args.putSerializable("staff", staff);
        page.putExtras(args);
        startActivity(page);
    }


    private void openMergeRoom() {

        // The popup is dismissed only while the activity is alive, so dismiss is not called on a
        // window whose activity has gone away.
        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, MergeRoomActivity.class);
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putInt("shop_id", shopId);
        args.putSerializable("roomtable", roomTableInfo);
        page.putExtras(args);
        // Request code 40. openMergeRoomChoice uses 20 and the merged-table info screen uses 80,
        // so results can be told apart.
        startActivityForResult(page, 40);
    }

    private void openMergeRoomChoice(int type) {

        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, MergeRoomActivity.class);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        args.putInt("shop_id", shopId);
        args.putSerializable("roomtable", roomTableInfo);
        args.putInt("key_choice_mode", type);
        page.putExtras(args);
        startActivityForResult(page, 20);
    }

    private void openTable() {
        // The member info is preferred when present, and the table info is used otherwise.
        Business room = memberInfo == null ? roomTableInfo : memberInfo;
        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, OpenTableActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("roomTable", room);
        args.putSerializable("staff", staff);
        args.putInt("shopId", shopId);
        args.putBoolean("partTable", true);
        page.putExtras(args);
        startActivityForResult(page, 0);
    }

    private void clearItemDetails() {
        for (Filter group : cartGroupList) {
            for (Listable option : group.getOptions()) {
                // Every option's discount is reset. Extras are cleared only for limit 30 and
                // references only for limit 20.
                option.setDiscount(0.0);
                if (option.getLimit() == 30) {
                    Product product = (Product) option;
                    product.getExtras().clear();
                } else if (option.getLimit() == 20) {
                    Bundle2 bundle = (Bundle2) option;
                    bundle.getReference().clear();
                }
            }
        }
    }
    /**
     * 确认订单
     */
    private void confirmOrder() {
        progressDialog = new LoadingDialog(OrderDetailActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.confirming));
        progressDialog.show();
        executor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        try {

                            // Confirms the unconfirmed chapters on a background thread. The
                            // finally block always clears the order cache and sends exactly one
                            // message.
                            boolean isOrderValid = OrderChecker.isOrderSequenceValid(order);
                            List<GoodsBase> goodsBases = order.getChapters();
                            int lastStatus=0;
                            // Only the last chapter's status counts here. When it is 30, the whole
                            // confirmation is rejected with 2021.
                            for (GoodsBase goodsBase:goodsBases) {
                                lastStatus=goodsBase.getCount();
                            }
                            if (lastStatus==30) isOrderValid=false;
                            boolean result = false;
                            boolean hasPartConfirmFail = false;
                            // The notify step runs only for orders with a valid sequence whose
                            // status is not 100, and only when the order has a type-twelve item.
                            if (isOrderValid && 100 != status) {
                                OrderChecker.fillOrderSource(order);
                                if (OrderChecker.hasTypeTwelveItem(order)) {
                                    StringBuilder builder = new StringBuilder();
                                    for (GoodsBase goods : order.getChapters()) {
                                        if (goods.getCount() == 20) {
                                            builder.append(goods.getName()).append(",");
                                        }
                                    }
                                    // Drops the trailing comma, so "a,b," becomes "a,b".
                                    if (builder.length() > 1) {
                                        builder.delete(builder.length() - 1, builder.length());
                                    }
                                    // recall[1] is read after the call to detect a partial
                                    // confirmation failure.
                                    String[] recall = new String[]{"", ""};
                                    boolean passed = NotifyUtil.notifyConfirmOrders(order, order.getSubtitle(), builder.toString(), recall, shopId);
                                    // A failed notify aborts only special orders. Other orders go
                                    // on to the database update.
                                    if (isSpecialOrder() && !passed) {
                                        msg.what = 11010;
                                        msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "确认订单失败");
                                        return;
                                    }
                                    hasPartConfirmFail = "part_one_order_confirm_fail".equals(recall[1]);
                                }
                            }
                            if (isOrderValid) {
                                // Status 100 takes its own path. Duplicate items are merged and
                                // applied in one batch, and the method returns without the
                                // per-chapter update below.
                                if (status == 100) {
                                    mergeDuplicateItems(100, orderItems);
                                    List<DbOperation> operations = buildDbOperations();
                                    if (!operations.isEmpty()) {
                                        // The session-change notice is sent only when the batch
                                        // succeeded.
                                        result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), operations);
                                        if (result) {
                                            OrderChecker.fillOrderSource(order);
                                            if (OrderChecker.hasTypeTwelveItem(order)) {
                                                NotifyUtil.notifyOrderSessionChange(order.getSubtitle(), order.getChapters(), null,
                                                        order.getSummary(), order.getTitle(), shopId);
                                            }
                                        }
                                    }
                                    logger.appendLine("result = " + result);
                                    logger.writeLog();
                                    if (result) {
                                        msg.what = 2007;
                                    } else {
                                        msg.what = 2008;
                                    }
                                    return;
                                }
                                //普通订单确认
                                logger.appendLine("do confirm order");
                                List<GoodsBase> goodsList = order.getChapters();
                                List<GoodsBase> targetGoodsList = new ArrayList<GoodsBase>();
                                List<DbOperation> dbOperationList = new ArrayList<DbOperation>();
                                //筛选出所有未确认的订单
                                for (GoodsBase goods : goodsList) {
                                    // A chapter is a target only when it is not enabled and has
                                    // status 20. Each target gets a status update to 30 plus a
                                    // staff_performance row of type 22.
                                    if (goods.isEnabled() || goods.getCount() != 20) {
                                        continue;
                                    }
                                    logger.appendLine("one_order.id = " + goods.getName());
                                    targetGoodsList.add(goods);
                                    DbOperation dbOperation = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                                            .setTable("one_order")
                                            .addTarget(goods.getName())
                                            .put("status", Integer.valueOf(30))
                                            .build();
                                    dbOperationList.add(dbOperation);
                                    String performanceId = RandomStrings.randomString();
                                    dbOperation = new DbOperation.Builder(DbOperation.OpType.INSERT)
                                            .setTable("staff_performance")
                                            .put("id", performanceId)
                                            .put("shop_id", Integer.valueOf(shopId))
                                            .put("type", "22")
                                            .put("object_id", goods.getName())
                                            .put("staff_id", staff.getHostname())
                                            .put("staff_num", staff.getModel())
                                            .put("staff_name", staff.getSerial())
                                            .put("op_time", Long.valueOf(System.currentTimeMillis() / 1000L))
                                            .build();
                                    dbOperationList.add(dbOperation);
                                    logger.appendLine("staff_performance.id = " + performanceId);
                                }
                                // The item operations are added to the same list so that all of
                                // them run in one execDBOpersOnMaster2 call.
                                addOrderItemOperations(targetGoodsList, dbOperationList);
                                onItemsSaved();
                                // With no target chapters and an empty operation list, result
                                // stays false and the handler gets 2010.
                                if (!dbOperationList.isEmpty()) {
                                    result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), dbOperationList);
                                }
                                if (result) {
                                    printOrder();
                                    // The in-memory status moves to 30 only after the database
                                    // accepted the batch, so a failure leaves the chapters as they
                                    // were.
                                    for (GoodsBase goods : goodsList) {
                                        if (!goods.isEnabled() && goods.getCount() == 20) {
                                            goods.setCount(30);
                                        }
                                    }
                                }
                                logger.appendLine("result = " + result + ", hasPartConfirmFail = " + hasPartConfirmFail);
                                // A partial confirm failure reported by the notify step takes
                                // precedence over the database result.
                                if (hasPartConfirmFail) {
                                    msg.what = 11011;
                                } else if (result) {
                                    msg.what = 2009;
                                } else {
                                    msg.what = 2010;
                                }
                            } else {
                                msg.what = 2021;
                            }
                        } catch (Exception e) {
                            hasError = true;
                            logger.appendLine("doCharse");
                            logger.appendException(e);
                            msg.what = 11010;
                            msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "确认订单失败");
                            return;
                        } finally {
                            clearOrderCache();
                            msg.sendToTarget();
                            logger.writeLog();
                        }
                    }
                }
        );
    }
}
