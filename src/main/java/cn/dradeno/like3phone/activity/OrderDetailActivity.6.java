package cn.dradeno.like3phone.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OptionAdapter;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.adapter.SpecAdapter;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.OrderChanges;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyData;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.widget.MyLinearLayoutManager;
import cn.dradeno.like3phone.widget.NoScrollGridView;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener {

    private double quantity;
    private int dishIndex;
    /**规格窗口*/
    private PopupWindow popupWindow;

    private int groupSeq;


    private class Entry {
        String id;
        String label;
        String code = null;
        String note = null;
        double amount = 0.00;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }

    }

    private LoadingDialog progressDialog;

    private FileLogger logger;

    private Bundle2 currentGroup;

    private List<Listing> categories = new ArrayList<>();

    private List<UserSession> userSessions = new ArrayList<>();
    private List<Quote> currentDishes = new ArrayList<>();

    private Item pendingDish;
    private int shopId;
    private CheckBox callUpCheck;


    private Map<String, List<PrinterConfig>> itemsByCategory = new LinkedHashMap<>();

    private List<Item> orderItems = new ArrayList<>();

    private OrderGoodsAdapter adapter;

    private Order order;

    private int status;

    private TextView titleView;
    private TextView subtitleView;
    private TextView summaryView;


    private List<DbOperation> buildDbOperations() {
        List<DbOperation> ops = new ArrayList<>();
        List<GoodsBase> orders = order.getChapters();
        String goodsId = "";
        for(GoodsBase goodsDetail : orders) {
            // Only a disabled chapter whose count is 20 is rewritten from the edited items; its
            // name becomes goodsId, which the one_order delete and every inserted order_item below
            // use. If several chapters match, the last one wins goodsId; if none match, goodsId
            // stays "".
            if(!goodsDetail.isEnabled() && goodsDetail.getCount() == 20) {
                goodsDetail.setLimit(NotifyData.OP_TYPE_EDIT);
                goodsId = goodsDetail.getName();
                goodsDetail.setItems(orderItems);

                //更新group
                double allgroup = 0;
                for (Item item : orderItems) {
                    // A line's value is display price (height) times count (scale), rounded by
                    // multiply2. For example, 12.5 times 2 gives 25.0, and the chapter's price and
                    // cost both become the sum over orderItems.
                    double groupvalue = NumberHelper.multiply2(item.getHeight(), item.getScale());
                    allgroup += groupvalue;
                }
                goodsDetail.setPrice(allgroup);
                goodsDetail.setCost(allgroup);

                //更新order
                double allvalue = 0;
                // The order total is recomputed over every chapter, not just the edited one. The
                // edited chapter already holds orderItems from setItems above, so its new lines
                // are counted here.
                for (GoodsBase subgood : order.getChapters()) {
                    for (Item item : subgood.getItems()) {
                        double typevalue = NumberHelper.multiply2(item.getHeight(), item.getScale());
                        allvalue += typevalue;
                    }
                }

                DbOperation upOrder = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                        .setTable("orders")
                        .addTarget(order.getSummary())
                        .put("amount", allvalue)
                        .put("total", allvalue)
                        .build();
                ops.add(upOrder);
                logger.appendLine("update orders.id = " + order.getSummary() + ", total = " + allvalue);

                DbOperation upDetailOrder = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                        .setTable("one_order")
                        .addTarget(goodsDetail.getName())
                        .put("total", allgroup)
                        .put("receivable", allgroup)
                        .build();
                ops.add(upDetailOrder);
                logger.appendLine("update one_order.id = " + goodsDetail.getName() + ", total = " + allgroup);
                //更新order
                order.setRating(allvalue);
            }
        }
        // 原有明细的 id
        List<Item> items = (List<Item>) AppState.getInstance().getItemsByKey().get(order.getSummary());
        List<String> removeIds = new ArrayList<>();
        if(items != null) {
            for(Item item : items) {
                removeIds.add(item.getKey());
            }
        }

        List<String> leftIds = new ArrayList<>();
        // An edited line that kept an old key is given a fresh key so that its INSERT cannot
        // collide with the row being marked deleted. The children's comment field holds the parent
        // key, so it is reset to the new parent key at each level.
        for(Item item : orderItems) {
            if(removeIds.contains(item.getKey())) {
                // 更新id避免冲突
                leftIds.add(item.getKey());
                // 一级物件
                item.setKey(RandomStrings.randomString());
                // Children are rekeyed only when their top-level item was rekeyed; this walks two
                // levels below the top item, matching the three levels inserted later.
                for(Item subItem : item.getChildren()) {
                    subItem.setKey(RandomStrings.randomString());
                    subItem.setComment(item.getKey());
                    for(Item subItem2 : subItem.getChildren()) {
                        subItem2.setComment(subItem.getKey());
                        subItem2.setKey(RandomStrings.randomString());
                    }
                }
            }
        }

        // 原有明细标记为删除
        Iterator<String> it = removeIds.iterator();
        while(it.hasNext()) {
            String id = it.next();
            DbOperation op = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("order_item")
                    .addTarget(id)
                    .put("deleted", 1)
                    .build();
            ops.add(op);
        }

        // With no lines left, the one_order row itself is soft-deleted as well; this runs after
        // the per-item deletes.
        if(orderItems.size() == 0) {
            DbOperation delDetail = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("one_order")
                    .addTarget(goodsId)
                    .put("deleted", 1)
                    .build();
            ops.add(delDetail);
        }
        // 重新插入全部明细
        for(Item item : orderItems) {
            // groupSeq is a field and is never reset in this method, so top-level sequence numbers
            // keep rising across repeated calls. Child rows instead number from 1 within each
            // parent.
            groupSeq++;
            // 一级 order_item
            DbOperation addOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                    .setTable("order_item")
                    .put("id", item.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", goodsId)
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
                    .put("counts", item.getScale())
                    .put("serve_on_call", item.getQuantity())
                    .put("remark", item.getDetail())
                    .put("data", item.getPrintName() == null ? "" : item.getPrintName())
                    .put("group_seq", groupSeq)
                    .build();
            ops.add(addOrderItem);
            logger.appendLine("addOrderItems "
                    + " order_item.id = " + item.getKey()
                    + ", order_item.one_order_id = " + goodsId
                    + ", order_item.types = " + item.getLevel()
                    + ", order_item.item_id = " + item.getName()
                    + ", order_item.item_name = " + item.getCaption()
                    + ", order_item.code = " + item.getTitle()
                    + ", order_item.display_price = " + item.getHeight()
            );

            //二级
            int groupIndex2 = 0;
            for (Item subItem : item.getChildren()) {
                // Second-level group_seq restarts at 1 for every top-level item; third-level rows
                // carry no group_seq.
                groupIndex2++;
                DbOperation addSubOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                        .setTable("order_item")
                        .put("id", subItem.getKey())
                        .put("shop_id", shopId)
                        .put("parent_id", subItem.getComment())
                        .put("one_order_id", goodsId)
                        .put("types", subItem.getLevel())
                        .put("item_id", subItem.getName())
                        .put("item_name", subItem.getCaption())
                        .put("category_name", subItem.getExtra())
                        .put("code", item.getTitle() == null ? "" : item.getTitle())
                        .put("cost", subItem.getWeight())
                        .put("price", subItem.getLength())
                        .put("display_price", subItem.getHeight())
                        .put("final_price", subItem.getWidth())
                        .put("surcharge_price", subItem.getOffset())
                        .put("unit", subItem.getPriority())
                        .put("counts", subItem.getScale())
                        .put("serve_on_call", subItem.getQuantity())
                        .put("remark", subItem.getDetail())
                        .put("group_seq", groupIndex2)
                        .build();
                ops.add(addSubOrderItem);
                logger.appendLine("addOrderItems "
                        + " order_item.id = " + subItem.getKey()
                        + ", order_item.one_order_id = " + goodsId
                        + ", order_item.types = " + subItem.getLevel()
                        + ", order_item.item_id = " + subItem.getName()
                        + ", order_item.item_name = " + subItem.getCaption()
                        + ", order_item.code = " + subItem.getTitle()
                        + ", order_item.display_price = " + subItem.getHeight()
                );
                // 三级
                for (Item subsubItem : subItem.getChildren()) {
                    DbOperation addSubsubOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                            .setTable("order_item")
                            .put("id", subsubItem.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", subsubItem.getComment())
                            .put("one_order_id", goodsId)
                            .put("types", subsubItem.getLevel())
                            .put("item_id", subsubItem.getName())
                            .put("item_name", subsubItem.getCaption())
                            .put("category_name", subsubItem.getExtra())
                            .put("code", subsubItem.getTitle() == null ? "" : subsubItem.getTitle())
                            .put("cost", subsubItem.getWeight())
                            .put("price", subsubItem.getLength())
                            .put("display_price", subsubItem.getHeight())
                            .put("final_price", subsubItem.getWidth())
                            .put("surcharge_price", subsubItem.getOffset())
                            .put("unit", subsubItem.getPriority())
                            .put("counts", subsubItem.getScale())
                            .put("serve_on_call", subsubItem.getQuantity())
                            .put("remark", subsubItem.getDetail())
                            .build();
                    ops.add(addSubsubOrderItem);
                    logger.appendLine("addOrderItems "
                            + " order_item.id = " + subsubItem.getKey()
                            + ", order_item.one_order_id = " + goodsId
                            + ", order_item.types = " + subsubItem.getLevel()
                            + ", order_item.item_id = " + subsubItem.getName()
                            + ", order_item.item_name = " + subsubItem.getCaption()
                            + ", order_item.code = " + subsubItem.getTitle()
                            + ", order_item.display_price = " + subsubItem.getHeight()
                    );
                }
            }
        }
        // The list holds the order and one_order updates first, then the old-item deletes, then
        // the inserts in parent-before-child order.
        return ops;
    }

    /**
     * 关台
     */
    private void callUp() {
       if (progressDialog == null){
           progressDialog = new LoadingDialog(this);
       }
       progressDialog.setMessage(getResources().getString(R.string.closeing_roomtable));
       progressDialog.show();

       // The database work runs off the UI thread; the result goes back only as a handler message:
       // 2021 means the sequence check failed, 2000 means there is nothing to close, 2001 means
       // the close succeeded, 2002 means execution failed, and 11010 means an exception, with text
       // in obj.
       new Thread(){
           @Override
           public void run() {
               Message message = handler.obtainMessage();
               try {
                   if(!OrderChecker.isOrderSequenceValid(order)) {
                       message.what = 2021;
                   } else {
                       List<DbOperation> closeOrderOps = new ArrayList<>();
                       closeOrderOps.addAll(OrderChanges.buildCloseOrder(order));
                       if (closeOrderOps.isEmpty()) {
                           message.what = 2000;
                       } else {
                           boolean execResult = MemberOper.execDBOpersOnMaster2(
                                   DatabaseManager.getInstance().getDatabase(),
                                   closeOrderOps
                           );
                           if(execResult) {
                               // The source is filled and the notification sent only after a
                               // successful write, and only for orders holding a type-12 item.
                               OrderChecker.fillOrderSource(order);
                               if(OrderChecker.hasTypeTwelveItem(order)) {
                                   NotifyUtil.notifyCloseOrder(order, order.getSubtitle());
                               }
                           }
                           if(execResult) {
                               message.what = 2001;
                           } else {
                               message.what = 2002;
                           }
                       }
                   }
               } catch (Exception e) {
                   message.what = 11010;
                   message.obj = getResources()
                           .getString(R.string.order_detail_exec_db_fail, "关台失败");
               } finally {
                   // This sits in finally so the dialog owner always gets exactly one message,
                   // even after an exception.
                   message.sendToTarget();
               }
           }
       }.start();
    }

    private long lastClickTime;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are handled only when status is 0, 100 or 101; any other status leaves the list
        // read-only.
        if(status != 0 && status != 100 && status != 101) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // 一秒内的重复点击忽略
        if(curTime - lastClickTime >= 1000) {
            logger.appendLine("onItemClick lastClickTime = " + lastClickTime + ", curTime = " + curTime);
            lastClickTime = curTime;
            selectedIndex = position;
            // selectedIndex is stored before the lookup, so it changes even if prepareItemOptions
            // throws.
            Item orderDetail = orderItems.get(position);
            try {
                prepareItemOptions(orderDetail);
            } catch (Exception e) {
                logger.appendException(e);
            }
            logger.writeLog();
        }
    }

    private int selectedIndex;

    private TextView nameText;

    private TextView amountText;
    private TextView emptyText;

    private RecyclerView categoryList;

    private TextView numText;

    private LinearLayout dishListLayout;

    private TextView remarkText;

    private RelativeLayout bottomBar;

    private OptionAdapter dishListAdapter;

    private SpecAdapter categoryAdapter;

    /**
     * When indexInOrder is 1, the popup edits pendingDish; addItemToGoods checks the same flag to
     * replace that line's entries instead of adding beside them.
     */
    private void showSpecPopup(Bundle2 goodsSet, Listing categoryGroup, Item selectedItem, int indexInOrder) {
        pendingDish = selectedItem;
        dishIndex = indexInOrder;

        currentDishes.clear();

        currentGroup = goodsSet;

        View view = View.inflate(this, R.layout.goods_spec_option, null);
        // The popup is focusable and fills the parent, so it takes input until it is dismissed.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation(findViewById(R.id.mRelativeLayout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        nameText = (TextView) view.findViewById(R.id.tv_name);

        emptyText = (TextView) view.findViewById(R.id.empty_view);
        emptyText.setOnClickListener(clickListener2);

        Button removeButton = (Button) view.findViewById(R.id.btn_remove);
        Button subtractButton = (Button) view.findViewById(R.id.num_subtract);
        Button addButton = (Button) view.findViewById(R.id.num_add);
        numText = (TextView) view.findViewById(R.id.num);

        categoryList = (RecyclerView) view.findViewById(R.id.lv_spec);
        categoryAdapter = new SpecAdapter(OrderDetailActivity.this, categories);
        categoryAdapter.setCallback(categorySelectListener);
        categoryList.swapAdapter(categoryAdapter, true);
        categoryList.setOnClickListener(clickListener);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryList.setLayoutManager(linearLayoutManager);

        callUpCheck = (CheckBox) view.findViewById(R.id.call_up);

        bottomBar = (RelativeLayout) view.findViewById(R.id.remark_layout);
        bottomBar.setOnClickListener(clickListener2);
        remarkText = (TextView) view.findViewById(R.id.remark);

        amountText = (TextView) view.findViewById(R.id.verify);
        amountText.setOnClickListener(clickListener2);

        currentDishes.addAll(categoryGroup.getFilters());

        dishListLayout = (LinearLayout) view.findViewById(R.id.option_linear);
        if(categoryGroup.getFilters().isEmpty()){
            dishListLayout.setVisibility(View.GONE);
        }
        NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.option_gridview);
        dishListAdapter = new OptionAdapter(this, currentDishes);
        gridView.setAdapter(dishListAdapter);
        gridView.setOnItemClickListener(itemClickListener);

        double allValue  = 0;

        // The header price is the sum of the options that are preselected or have choice type 1,
        // plus the group's own rating. For example, options of 2 and 3 with a rating of 10 show
        // "(15.0)". When editing, the line's stored display price is shown instead.
        for(Quote dish : categoryGroup.getFilters()) {
            if (dish.getChoiceType() == 1 ||
                    dish.isChecked()) {
                allValue += dish.getPrice();
            }
        }
        allValue += categoryGroup.getRating();
        if(dishIndex == 1){
            allValue = selectedItem.getHeight();
        }
        // A total of zero or less shows the bare title, with no price in brackets.
        if(allValue > 0){
            nameText.setText(goodsSet.getTitle() + "(" + allValue + ")");
        } else {
            nameText.setText(goodsSet.getTitle());
        }
        quantity = selectedItem.getScale();
        removeButton.setOnClickListener(clickListener2);
        subtractButton.setOnClickListener(clickListener2);
        addButton.setOnClickListener(clickListener2);
        numText.setOnClickListener(clickListener2);
        // A quantity of 1 on an item means its checkbox is ticked; createOrderDetail and
        // addItemToGoods write 1 or 0 back.
        callUpCheck.setChecked(selectedItem.getQuantity() == 1);
        remarkText.setText(selectedItem.getDetail());
        quantity = selectedItem.getScale();
        numText.setText(NumberHelper.formatTrimmed(selectedItem.getScale()));

    }

    /**
     * 生成一条订单明细，并带上当前的备注和叫起设置
     */
    private ComboItem createOrderDetail(String name, double value, String printCategoryId, String printerName) {
        ComboItem item = null;
        String orderDetailId = RandomStrings.randomString();
        ComboItem orderDetail = new ComboItem();
        orderDetail.setKey(orderDetailId);
        orderDetail.setRank(shopId);
        // A level-20 line with an all-zero item name is the kind buildDbOperations keys chapters
        // on, where it checks count 20.
        orderDetail.setLevel(20);
        orderDetail.setName("0000000000000000");
        orderDetail.setCaption(name);
        orderDetail.setScale(quantity);
        orderDetail.setLength(value);
        orderDetail.setHeight(value);
        orderDetail.setWidth(value);
        item = orderDetail;

        orderDetail.setPrintName(printerName);
        if(remarkText != null) {
            orderDetail.setDetail(remarkText.getText().toString());
        }
        if(callUpCheck != null) {
            orderDetail.setQuantity(callUpCheck.isChecked() ? 1 : 0);
        }
        remarkText = null;
        callUpCheck = null;
        quantity = 1;
        return item;
    }

    private void addItemToGoods(Bundle2 goods, Listing spec) {
        // 编辑时先移除原有明细及其子项
        if(dishIndex==1){
            String keySelected = pendingDish.getKey();
            pendingDish.getHeight();
            List<ComboItem> subitem = goods.getReference();
            List<ComboItem> removeList = new ArrayList<>();
            removeList.addAll(subitem);
            for(ComboItem sub : removeList){
                // Here getComment() must be non-null on every reference entry, or equals throws.
                if(sub.getComment().equals(keySelected)||sub.getKey().equals(keySelected)){
                    subitem.remove(sub);
                }
            }
        }
        String orderDetailId = RandomStrings.randomString();
        ComboItem orderDetail = new ComboItem();
        orderDetail.setKey(orderDetailId);
        orderDetail.setRank(shopId);
        orderDetail.setMemo("");
        orderDetail.setLevel(goods.getQuantity());
        orderDetail.setName(spec.getName2());
        orderDetail.setCaption(goods.getTitle() + "/" + spec.getLabel());
        orderDetail.setScale(quantity);
        orderDetail.setWeight(spec.getCost());
        orderDetail.setLength(spec.getRating());
        orderDetail.setHeight(spec.getRating());
        orderDetail.setWidth(spec.getRating());
        orderDetail.setTitle(spec.getCategory());
        orderDetail.setCategoryId(goods.getCategoryId());
        orderDetail.setCode(goods.getDescription());
        orderDetail.setExtra(goods.getThumbnail());
        orderDetail.setAlias(goods.getTitle());
        orderDetail.setNote(spec.getSizeLabel());

        if(remarkText != null) {
            orderDetail.setDetail(remarkText.getText().toString());
        }

        if(callUpCheck != null) {
            orderDetail.setQuantity(callUpCheck.isChecked() ? 1 : 0);
        }

        remarkText = null;
        callUpCheck = null;

        // The parent line is added before its options so that children follow their parent in the
        // list.
        goods.getReference().add(orderDetail);
        double allValue = goods.getDiscount();
        goods.setDiscount(allValue);

        // 每个勾选的选项生成一条子明细
        List<String> selectes = new ArrayList<>();
        double allvalue = 0;
        // Each checked option becomes a level-42 child linked by comment to the new line, with the
        // same count. Option prices add to the line's surcharge (offset) and its display price.
        // For example, a rating of 20 with options of 2 and 3 gives offset 5 and height 25.
        for(Quote dish : currentDishes) {
            if(dish.isChecked()) {
                selectes.add(dish.getSource());
                allvalue += dish.getPrice();

                ComboItem selectOrderDetail = new ComboItem();
                selectOrderDetail.setKey(RandomStrings.randomString());
                selectOrderDetail.setRank(shopId);
                selectOrderDetail.setMemo("");
                selectOrderDetail.setLevel(42);
                selectOrderDetail.setComment(orderDetailId);
                selectOrderDetail.setName(dish.getOptionId());
                selectOrderDetail.setCaption(dish.getSource());
                selectOrderDetail.setLength(dish.getPrice());
                selectOrderDetail.setScale(quantity);
                goods.getReference().add(selectOrderDetail);

            }
        }
        // quantity is reset only after the children copy it, so they share the parent's count.
        quantity = 1;
        orderDetail.setOffset(allvalue);
        orderDetail.getTags().addAll(selectes);

        orderDetail.setHeight(orderDetail.getHeight() + allvalue);
    }

    /**
     * An option counts as default only when it is checked, its group has at least one
     * choice-type-1 member, and no other option in that group is checked. An empty group name
     * never sets belongGroupSelectable.
     */
    private boolean isDefaultOption(Quote thisDish, List<Quote> currentDishes) {
        boolean isDefault = false;
        boolean belongGroupSelectable = false;
        boolean otherHasSameGroup = false;
        String dishGroup = thisDish.getGroup();
        if(!TextUtils.isEmpty(dishGroup)) {
            for(Quote dish : currentDishes) {
                // Every option here must have a non-null group, or equals throws.
                if(dish.getGroup().equals(dishGroup) && dish.getChoiceType() == 1) {
                    belongGroupSelectable = true;
                }
            }
        }

        for(Quote dish : currentDishes) {
            if(thisDish != dish
                    && dish.getGroup().equals(dishGroup)
                    && dish.isChecked()) {
                otherHasSameGroup = true;
            }
        }
        if(belongGroupSelectable && !otherHasSameGroup && thisDish.isChecked()) {
            isDefault = true;
        }

        return isDefault;
    }

}
