package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.dialog.BundleEditDialog;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderSync;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.SpecPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        OrderGoodsAdapter.OrderGoodsListener, SpecPopup.OnPopupItemClickListener {

    private static int idSeed = 1;
    private double discount = 0.0d;
    private List<Filter> cartItems = new ArrayList();
    private int selectedIndex;
    private Order roomTable = new Order();

    private class Entry {
        String code = null;
        String id;
        String label;
        String note = null;
        double amount = 0.0;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private ExecutorService executor = Executors.newCachedThreadPool();
    private OrderGoodsAdapter adapter;
    private AppState appConfig;
    private TextView callUpButton;
    private TextView totalText;
    private TextView amountText2;
    private TextView tableNameText;
    private TextView guestCountText;
    private TextView openTimeText;
    private List<Listing> categoryItems = new ArrayList();
    private Map<String, Entry> itemCache = new HashMap();
    private FileLogger logger;
    private LoadingDialog progressDialog;
    private boolean hasError = false;
    private BookDetail order;
    private List<UserSession> userSessions = new ArrayList();
    private List<Item> orderItems = new ArrayList();
    private String orderId2;
    private Item pendingItem;
    private DeviceInfo staff;
    private static int businessDayStart;
    private int shopId;
    private List<Listing> categories = new ArrayList();

    private void mergeDuplicateItems(int level, List<Item> orderItems2) {
        if (orderItems2 != null) {
            // Merging runs only when the mergeFlag setting is "1" and the level is 0, 100 or 101;
            // a null list is left untouched.
            if (appConfig.getSettings().mergeFlag.equals("1") && (level == 0 || level == 100 || level == 101)) {
                List<Item> doomed = new ArrayList();
                for (Item selfData : orderItems2) {
                    for (Item data : orderItems2) {
                        // Pairs qualify for merging only when both are level 10 or 20, are
                        // distinct objects, and share height, name and caption; an item already
                        // marked for removal is never used as the survivor, though it can still
                        // absorb into another survivor in this pass.
                        if (!(doomed.contains(selfData) || !(selfData.getLevel() == 10 || selfData.getLevel() == 20) || !(data.getLevel() == 10 || data.getLevel() == 20) || selfData == data || selfData.getHeight() != data.getHeight() || !selfData.getName().equals(data.getName()) || !selfData.getCaption().equals(data.getCaption()))) {
                            boolean test = false;
                            // Tags, quantity and detail must also match exactly; any difference
                            // keeps the two lines separate.
                            if (selfData.getTags().equals(data.getTags()) && selfData.getQuantity() == data.getQuantity() && selfData.getDetail().equals(data.getDetail())) {
                                test = true;
                            }
                            // For the all-zeros name, print names must also agree when both are
                            // present; if either is null the earlier match stands.
                            if (test && selfData.getName().equals("0000000000000000")) {
                                String crs1 = selfData.getPrintName();
                                String crs2 = data.getPrintName();
                                Log.i("gavinfu", "temp food 3 data1 = " + crs1 + ", data2 = " + crs2);
                                if (!(crs1 == null || crs2 == null)) {
                                    test = crs1.equals(crs2);
                                }
                            }
                            if (test) {
                                // The survivor accumulates the other's scale, for example 2 plus 1
                                // gives 3, and its children are set to the same new total so they
                                // stay in step with their parent.
                                selfData.setScale(selfData.getScale() + data.getScale());
                                for (Item orderItem : selfData.getChildren()) {
                                    orderItem.setScale(selfData.getScale());
                                }
                                doomed.add(data);
                            }
                        }
                    }
                }
                // Removal is deferred until both loops finish so the lists being iterated are not
                // modified mid-iteration.
                orderItems2.removeAll(doomed);
            }
        }
    }

    private void updateTotal() {
        // The total is recomputed from scratch on every call, so calls can repeat without
        // drifting.
        this.discount = 0.0d;
        int quantity = this.orderItems.size();
        for (Item orderItem : this.orderItems) {
            // Checked items are left out of the sum, while the count shown still includes every
            // item in the list.
            if (!orderItem.isChecked()) {
                // Each line adds height times scale; for example 12.5 with scale 2 adds 25.00.
                this.discount += NumberHelper.multiply2(orderItem.getHeight(), orderItem.getScale());
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("共").append(quantity).append("项").append("  总计").append(NumberHelper.formatTwoDecimals(this.discount));
        this.totalText.setText(sb.toString());
    }

    private void prepareItemOptions(final Item cartItem){
        // Tags are rebuilt from the level-42 children on every call, so stale tags from an earlier
        // edit never survive.
        cartItem.getTags().clear();
        int level=cartItem.getLevel();

        if(level == 20 || level ==10){

            for (Item child : cartItem.getChildren()) {
                if (child.getLevel() == 42) {
                    cartItem.getTags().add(child.getCaption());
                }
            }
            // The all-zeros name takes a separate path: a spec popup is built from the item's own
            // length and caption instead of a catalog lookup.
            if (cartItem.getName().equals("0000000000000000")) {
                Listing product = new Listing();
                product.setPrice(cartItem.getLength());
                Bundle2 combos = new Bundle2();
                combos.setQuantity(100);
                combos.setTitle(cartItem.getCaption());
                showSpecPopup(combos, product, cartItem, idSeed);
            } else {
                String productComboName = "";

                // Every listing is hidden first; only the copy that matches this item is made
                // visible again further down.
                for (Listing data: categoryItems) {
                    data.setVisible(false);
                    if (data.getName2().equals(cartItem.getName())) {
                        productComboName = data.getSummary();
                    }
                }
                // Copies are taken so that selecting filters in the popup does not change the
                // shared categoryItems entries.
                List<Listing> listings = new ArrayList();
                for (Listing data : categoryItems) {
                    if (data.getSummary().equals(productComboName)) {
                        listings.add(data.copy());
                    }
                }
                categories.clear();
                categories.addAll(listings);
                for (Listing product : categories) {
                    if (product.getName2().equals(cartItem.getName())) {
                        product.setVisible(true);
                        for (Filter copy : cartItems) {
                            if (copy.getId().equals(cartItem.getExtra())) {
                                for (Listable listitem : copy.getItems()) {
                                    if (listitem.getType() == 20 || listitem.getType() == 10){
                                        // A bundle matches when the caption begins with its name
                                        // followed by "/"; a name that only shares a prefix does
                                        // not match.
                                        if (cartItem.getCaption().startsWith(listitem.getName() + "/")) {

                                            // pendingItem records which cart item the popup is
                                            // editing, for use when the popup reports back.
                                            pendingItem = cartItem;
                                            List<String> tags = cartItem.getTags();
                                            List<Quote> filters = product.getFilters();
                                            // All filters are cleared before the current tags are
                                            // marked, so the selections match this item's tags
                                            // exactly.
                                            for (Quote filter : filters) {
                                                filter.setSelected(false);
                                            }
                                            for (Quote filter : filters) {
                                                for (String tag : tags) {
                                                    if (filter.getSource().equals(tag)) {
                                                        filter.setSelected(true);
                                                    }
                                                }
                                            }
                                            showSpecPopup((Bundle2) listitem, product, cartItem, idSeed);
                                        }

                                    }


                                }
                            }
                        }
                    }
                }
            }

        }else if(level == 30){
            for(Filter copy: cartItems){
                if(copy.getId().equals(cartItem.getExtra())){
                    if(copy.getType()==30){
                        for(Listable product: copy.getItems()){
                            if (cartItem.getName().equals(product.getId())) {

                                BundleEditDialog dialog = new BundleEditDialog( this, cartItem, product, product.getOptions(), categoryItems);
                                dialog.setListener(new BundleEditDialog.BundleEditListener() {

                                    @Override
                                    public void onBundleEdited() {
                                        refreshItemList();
                                        updateTotal();
                                    }

                                    @Override
                                    public void onOrderChanged(Listable product) {
                                        // selectedIndex must still point at the edited level-30
                                        // entry when this callback runs; the entry is swapped for
                                        // the refreshed one with the same key.
                                        orderItems.get(selectedIndex).getChildren().clear();
                                        String taskId = orderItems.get(selectedIndex).getKey();
                                        List<GoodsItem> allOrderItems = ((Product) product).getExtras();
                                        for (GoodsItem orderItem2 : allOrderItems) {
                                            if (orderItem2.getLevel() == 30 && orderItem2.getKey().equals(taskId)) {
                                                orderItems.remove(selectedIndex);
                                                orderItems.add(selectedIndex, orderItem2);
                                            }
                                        }
                                        // The tree is rebuilt in two passes: level-41 children
                                        // owned by the entry first, then the level-42 nodes owned
                                        // by each of them.
                                        List<Item> plamTasks = new ArrayList();
                                        for (GoodsItem orderItem3 : allOrderItems) {
                                            if (orderItem3.getLevel() == 41 && orderItem3.getOwner().equals(taskId)) {
                                                orderItem3.getChildren().clear();
                                                plamTasks.add(orderItem3);
                                            }
                                        }
                                        for (GoodsItem orderItem4 : allOrderItems) {
                                            for (Item task : plamTasks) {
                                                if (orderItem4.getLevel() == 42 && orderItem4.getOwner().equals(task.getKey())) {
                                                    task.getChildren().add(orderItem4);
                                                }
                                            }
                                        }
                                        orderItems.get(selectedIndex).getChildren().addAll(plamTasks);
                                        refreshItemList();
                                        updateTotal();
                                    }

                                    @Override
                                    public void onBundleRemoved(Item cartItem) {
                                        // This does the same cleanup as onDeleteItem but removes
                                        // by object identity instead of by index.
                                        List<Listable> listitems = new ArrayList();
                                        for (Filter itemGroup : cartItems) {
                                            listitems.addAll(itemGroup.getItems());
                                        }
                                        for (Listable listitem : listitems) {
                                            if (listitem.getType() == 30) {
                                                Product combo = (Product) listitem;
                                                List<GoodsItem> flattenItems = combo.getExtras();
                                                List<GoodsItem> planNodes = new ArrayList();
                                                List<GoodsItem> remainItems = new ArrayList();
                                                for (GoodsItem goodsItem : flattenItems) {
                                                    if (goodsItem.getKey().equals(cartItem.getKey())) {
                                                        remainItems.add(goodsItem);
                                                        // Each matching entry lowers the combo's discount
                                                        // counter by one, which keeps the count equal to the
                                                        // entries left.
                                                        combo.setDiscount(combo.getDiscount() - 1.0d);
                                                    } else if (goodsItem.getOwner().equals(cartItem.getKey())) {
                                                        planNodes.add(goodsItem);
                                                        remainItems.add(goodsItem);
                                                    }
                                                }
                                                // Grandchildren are collected in a second pass
                                                // because their owners are known only after the
                                                // first pass has found planNodes.
                                                for (GoodsItem goodsItem2 : flattenItems) {
                                                    for (GoodsItem planNode : planNodes) {
                                                        if (goodsItem2.getOwner().equals(planNode.getKey())) {
                                                            remainItems.add(goodsItem2);
                                                        }
                                                    }
                                                }
                                                // All collected nodes are removed in one call after
                                                // iteration so the list is never modified while
                                                // being looped over.
                                                flattenItems.removeAll(remainItems);
                                            } else {
                                                Bundle2 combo2 = (Bundle2) listitem;
                                                List<ComboItem> combos = combo2.getReference();
                                                List<ComboItem> removeCombos = new ArrayList();
                                                for (ComboItem combo : combos) {
                                                    if (combo.getKey().equals(cartItem.getKey())) {
                                                        removeCombos.add(combo);
                                                        combo2.setDiscount(combo2.getDiscount() - 1.0d);
                                                    }
                                                }
                                                combos.removeAll(removeCombos);
                                            }
                                        }
                                        orderItems.remove(cartItem);
                                        refreshItemList();
                                        updateTotal();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onDeleteItem(final int cartItemIndex) {
        // The index must be valid for orderItems; an index out of range throws before any catalog
        // state changes.
        final Item cartItem = (Item) this.orderItems.get(cartItemIndex);


                List<Listable> listitems = new ArrayList();
                for (Filter itemGroup : this.cartItems) {
                    listitems.addAll(itemGroup.getItems());
                }
                // Every listable across all groups is scrubbed, because the item's key may appear
                // in any combo or bundle.
                for (Listable listitem : listitems) {
                    List<GoodsItem> flattenItems;
                    if (listitem.getType() == 30) {
                        Product combo = (Product) listitem;
                        flattenItems = combo.getExtras();
                        List<GoodsItem> planNodes = new ArrayList();
                        List<GoodsItem> remainItems = new ArrayList();
                        for (GoodsItem goodsItem : flattenItems) {
                            if (goodsItem.getKey().equals(cartItem.getKey())) {
                                remainItems.add(goodsItem);
                                combo.setDiscount(combo.getDiscount() - 1.0d);
                            } else if (goodsItem.getOwner().equals(cartItem.getKey())) {
                                planNodes.add(goodsItem);
                                remainItems.add(goodsItem);
                            }
                        }
                        for (GoodsItem goodsItem2 : flattenItems) {
                            for (GoodsItem planNode : planNodes) {
                                if (goodsItem2.getOwner().equals(planNode.getKey())) {
                                    remainItems.add(goodsItem2);
                                }
                            }
                        }
                        flattenItems.removeAll(remainItems);
                    } else {
                        Bundle2 combo2 = (Bundle2) listitem;
                        List<ComboItem> combos = combo2.getReference();
                        List<ComboItem> removeCombos = new ArrayList();
                        for (ComboItem combo : combos) {
                            if (combo.getKey().equals(cartItem.getKey())) {
                                removeCombos.add(combo);
                                combo2.setDiscount(combo2.getDiscount() - 1.0d);
                            }
                        }
                        combos.removeAll(removeCombos);
                    }
                }
                // The row is removed only after the catalog structures are cleaned, so nothing
                // refers to the item once it is gone.
                this.orderItems.remove(cartItemIndex);
                refreshItemList();
                updateTotal();

    }

    @Override
    public void onReturnItem(final Item cartItem) {

        double total = 0.0;
        for (Item orderItem : orderItems) {
            // Scales of rows whose parent key is this item's key are folded into it, so the return
            // screen sees the combined quantity.
            if (cartItem != orderItem && cartItem.getKey().equals(orderItem.getParentKey())) {
                total += orderItem.getScale();
            }
        }
        // This changes the passed item's scale in place before it is sent to the return screen.
        cartItem.setScale(cartItem.getScale() + total);
        Intent intent = new Intent(this, ReturnItemActivity.class);
        Bundle bundle=new Bundle();
        // The item is passed as Serializable, so the return screen receives a copy and changes
        // there do not reach this instance.
        bundle.putSerializable("orderItemSupport", (Serializable) cartItem);
        bundle. putSerializable("reasons", (Serializable) AppState.getInstance().getReasons());
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    private void quickReturnItem(final Item cartItem) {
        logger.appendLine("-------------------------");
        logger.appendLine("quick return food");
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.returning));
        progressDialog.show();
        executor.execute(new Runnable() {

            @Override
            public void run() {

                Message msg = handler.obtainMessage();

                try {
                    // If the order sequence check fails, msg.what is set to 2021 and nothing is
                    // written to the database.
                    if (!OrderChecker.isOrderSequenceValid(order)) {
                        msg.what = 2021;
                    } else {

                        msg.what = 14005;
                        boolean saved = false;
                        List<Item> list = new ArrayList();
                        list.add(cartItem);
                        // Requests are built while scales are still positive, and the scales are
                        // negated only afterwards, so the requests and the local items hold
                        // opposite signs.
                        List<DbOperation> opers = OrderSync.buildOrderRequests(order, shopId, list, staff, businessDayStart, categoryItems, logger);
                        for (Item item : list) {
                            item.setScale(-item.getScale());
                        }
                        // An empty request list leaves saved false, and that is then reported as
                        // failure with code 2015.
                        if (!opers.isEmpty()) {
                            saved = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);

                            if (saved) {


                                OrderChecker.fillOrderSource(order);
                                // A change notice goes out only when the order contains a type-12
                                // item, and only after a successful write.
                                if (OrderChecker.hasTypeTwelveItem(order)) {
                                    NotifyUtil.notifyOrderSessionChange(order.getSubtitle(), order.getChapters(), null, order.getSummary(), order.getTitle(), shopId);
                                }

                            }
                        }
                        logger.appendLine("result = " + saved);
                        if (saved) {
                            Response2 response = AppState.getInstance().getBoardInfo();

                            // If the board info is missing, printing is skipped and only logged;
                            // the return itself still counts as successful.
                            if (response.getData() == null) {
                                logger.appendLine("return foods print MemberOper.boardInfo getData is null");
                            } else {
                                BoardInfo displayShow = MessagePackHelper.unpack(new MessagePack(), response.getData(), new SessionTemplate());

                                // A print failure is caught here so it cannot turn a saved return
                                // into a reported failure.
                                try {


                                    List<Item> items = new ArrayList();
                                    items.add(cartItem);
                                    OrderSync.printAcks(roomTable, shopId, order, displayShow.getName(), items);
                                } catch (Exception e) {
                                    logger.appendException(e);
                                }
                            }
                        } else {
                            hasError = true;
                            msg.what = 2015;
                        }
                    }
                } catch (Exception e) {
                    logger.appendException(e);
                    hasError = true;
                    msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "退菜失败");
                    msg.what = 2015;
                } finally {
                    logger.writeLog();
                    msg.sendToTarget();
                }
            }

        });
    }

    private void placeOrder() {
        logger.appendLine("doCharse");
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.place_order_ing));
        progressDialog.show();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Message msg = handler.obtainMessage();

                try {
                    if (!OrderChecker.isOrderSequenceValid(order)) {
                        msg.what = 2021;
                    } else {
                        // Returns 2005 when submission succeeds and 2006 when it fails; an
                        // exception is reported separately as 11010.
                        if (submitAppendedItems(orderItems)) {
                            msg.what = 2005;
                        } else {
                            msg.what = 2006;
                        }
                    }
                } catch (Exception e) {
                    hasError = true;
                    // A separate logger is created here, so the exception is recorded apart from
                    // the activity's own log.
                    FileLogger fileLogger = new FileLogger("LikePhone.OrderDetailActivity.Exception");
                    fileLogger.appendLine("doCharse");
                    fileLogger.appendException(e);
                    fileLogger.writeLog();
                    msg.what = 11010;
                    msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "追单失败");
                } finally {
                    // The message is always sent, so the handler can close the loading dialog on
                    // every outcome.
                    msg.sendToTarget();
                }
            }

        });
    }

}
