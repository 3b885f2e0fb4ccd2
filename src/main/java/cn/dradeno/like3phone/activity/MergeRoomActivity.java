/*
 * Moves an order from one room to other rooms (change, type 4) or merges rooms and their orders
 * (any other type), then prints a table ticket. onCreate loads rooms and area groups on a
 * background thread. The main-thread handler then drops the source room, builds the views and
 * shows the first area. Area tabs filter the grid, and grid taps mark rooms as picked. Confirm
 * runs MergeTask, which writes the database changes, sets the activity result and prints. A failed
 * print is stashed in the pending fields, and onActivityResult retries it after ErrorPrintActivity
 * returns.
 */
package cn.dradeno.like3phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.AreaAdapter2;
import cn.dradeno.like3phone.adapter.MergeRoomAdapter;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.TableData;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.OrderChanges;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ShopConfigLoader;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.MyLinearLayoutManager;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

/**
 * Implements AreaAdapter2.AreaClickListener so area tab taps arrive in onItemClick3.
 */
public class MergeRoomActivity extends BaseActivity implements AreaAdapter2.AreaClickListener {
    private TextView titleView;
    private GridView gridView;
    private RecyclerView recyclerView;
    private int type;
    private int shopId;
    private AreaAdapter2 horAdapter;
    /**
     * Area groups shown as tabs; each group is matched to rooms by comparing its name with the
     * room title.
     */
    private List<DeviceConfig> roomGroups = new ArrayList<DeviceConfig>();
    /**
     * Loaded rooms minus the source room; every grid list and the final selection are drawn from
     * here.
     */
    private List<Order> allRooms = new ArrayList<Order>();
    private List<Order> sourceRooms = new ArrayList<Order>();
    /**
     * Backing list of the grid adapter; it is cleared and refilled in place, never reassigned, so
     * notifyDataSetChanged picks up each new filter.
     */
    private List<Order> displayRooms = new ArrayList<Order>();
    // every copy of an occupied room shown so far, one per order, picked or not
    private List<Order> copies = new ArrayList<Order>();
    private MergeRoomAdapter gridAdapter;
    private Order sourceRoom = new Order();
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main thread at construction, so the UI work below runs there no matter which
     * thread sent the message.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (isActivityAlive()) {
                    loadingDialog.dismiss();
                }
            }
            // 11002 marks a load failure whose hint string rides in obj; any other what value is
            // the success path.
            if (msg.what == 11002) {
                String hint = (String) msg.obj;
                ToastHelper.showToast(hint, MergeRoomActivity.this, MergeRoomActivity.this.getClass().getCanonicalName());
            } else {
                logger.appendLine("end load data " + System.currentTimeMillis() / 1000);
                logger.writeLog();
                // Rooms are matched on label, so the source room itself never appears as a target.
                Iterator<Order> iterator = sourceRooms.iterator();
                Order r = null;
                while(iterator.hasNext()) {
                    r = iterator.next();
                    if(!r.getLabel().equals(sourceRoom.getLabel())) {
                        allRooms.add(r);
                    }
                }
                initViews();
                refreshData();
            }
        }
    };
    /**
     * A value of 1 means single choice: a tap clears every other pick; any other value toggles
     * picks independently.
     */
    private int choiceMode;
    private LoadingDialog progressDialog;
    private ProgressDialog loadingDialog;
    private FileLogger logger;
    private AppState dataManager;
    private DeviceInfo printSettings;
    //record the printer state for error handler
    private int pendingPrintType;
    private BookDetail pendingOrder;
    private TableData pendingTableData;
    private BoardInfo pendingBoardInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge_room_activity);
        logger = new FileLogger("LikePhone.MergeRoomActivity");
        Bundle bundle = getIntent().getExtras();
        // Intent extras: type selects change (4) or merge, shop_id scopes the load, roomtable is
        // the room the action starts from.
        type = bundle.getInt("type");
        shopId = bundle.getInt("shop_id");
        sourceRoom = (Order) bundle.getSerializable("roomtable");
        choiceMode = bundle.getInt("key_choice_mode");

            dataManager = AppState.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading_data));
        loadingDialog.show();
        logger.appendLine("start load data " + System.currentTimeMillis() / 1000);
        // Loading runs off the main thread; both outcomes post a single message to handler, which
        // dismisses loadingDialog.
        executor.execute(new Runnable() {
            @Override
            public void run () {
                Message message = handler.obtainMessage();
                try {
                    printSettings = dataManager.getDeviceInfo();
                    ShopConfigLoader.loadShopConfigs(sourceRooms, roomGroups, shopId, logger);
                    List<Order> removeList = new ArrayList<Order>();
                    List<DeviceConfig> removeGroups = new ArrayList<DeviceConfig>();
                    List<String> removeNames = new ArrayList<String>();
                    for (Order room : sourceRooms) {
                        // Rooms with limit 1 are dropped, and their titles are collected so the
                        // matching area groups can be dropped as well.
                        if (room.getLimit() == 1) {
                            removeList.add(room);
                            removeNames.add(room.getTitle());
                        }
                    }
                    sourceRooms.removeAll(removeList);
                    // Removes a group whenever any limit-1 room shares its name. Example: one
                    // limit-1 room titled "Hall" removes the group "Hall" even if other rooms
                    // titled "Hall" remain in sourceRooms.
                    for (DeviceConfig groupInfo : roomGroups) {
                        if (removeNames.contains(groupInfo.getName())) {
                            removeGroups.add(groupInfo);
                        }
                    }
                    roomGroups.removeAll(removeGroups);
                    message.sendToTarget();
                } catch (Exception e) {
                    String hint = getResources().getString(R.string.load_data_err);
                    FileLogger loger = new FileLogger("LikePhone.MergeRoomActivity");
                    loger.appendException(e);
                    loger.writeLog();
                    message.what = 11002;
                    message.obj = hint;
                    message.sendToTarget();
                }
            }
        });
        PackageUtil.runInBackground(executor, "LikePhone.MergeRoomActivity.ActionListener - show");
    }

    private void initViews() {
        ImageView backImg = (ImageView) findViewById(R.id.merge_back);
        backImg.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.merge_title);
        ImageView confirmImg = (ImageView) findViewById(R.id.merge_confirm);
        confirmImg.setOnClickListener(clickListener);
        gridView = (GridView) findViewById(R.id.merge_grid);
        gridView.setOnItemClickListener(itemClickListener);
        recyclerView = (RecyclerView) findViewById(R.id.merge_hor_list);
        recyclerView.setOnClickListener(clickListener);
        MyLinearLayoutManager layoutManager =new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }


    private void refreshData() {
        // Type 4 titles the screen with wait_room and logs a room change; any other type is logged
        // as a merge.
        if (type == 4) {
            titleView.setText(R.string.wait_room);
            logger.appendLine("action type = change room");
        } else {
            titleView.setText(R.string.merge_room);
            logger.appendLine("action type = merge room");
        }
        DeviceConfig temp = null;
        int i = 0;
        // Only the first group starts selected, and temp is that group; with no groups, temp stays
        // null and the grid stays as it was.
        for (DeviceConfig config : roomGroups) {
            if (i == 0) {
                temp = config;
                config.setEnabled(true);
            } else {
                config.setEnabled(false);
            }
            i++;
        }
        if (temp != null) {
            displayRooms.clear();
            for (Order room : allRooms) {
                if (type == 4) {
                    // For a change, only empty rooms with cap 0 in the first area are offered.
                    if (room.getCap() == 0 && room.getTitle().equals(temp.getName()) && room.getItems().isEmpty()) {
                        displayRooms.add(room);
                    }
                } else {
                    // For a merge, an occupied room appears once per order, each copy labeled with
                    // that order's detail as its remark. Example: a room with two orders gives two
                    // grid cells.
                    if (room.getTitle().equals(temp.getName()) && room.getCap() != 1) {
                        List<BookOrder> orders = room.getItems();
                        if (orders.isEmpty()) {
                            displayRooms.add(room);
                        } else {
                            for (BookOrder order : orders) {
                                Order r = room.copy();
                                r.setRemark(order.getDetail());
                                displayRooms.add(keep(r));
                            }
                        }
                    }
                }
            }
        }
        refreshHorList();
        refreshGrid();
    }
    /**
     * Debounced so a quick double tap on confirm does not start two MergeTasks.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.merge_back:
                    PackageUtil.runInBackground(executor, "LikePhone.MergeRoomActivity.ActionListener - dismiss");
                    finish();
                    break;
                case R.id.merge_confirm:
                    new MergeTask().execute();
                    break;
            }
        }
    };
    /**
     * Shows the tapped area. This filter differs from refreshData's: rooms with cap 1 are always
     * skipped, and for type 4 an occupied room with cap 2 is offered too.
     */
    @Override
    public void onItemClick3(View view, int position) {
        for (DeviceConfig config : roomGroups) {
            config.setEnabled(false);
        }
        DeviceConfig temp = roomGroups.get(position);
        temp.setEnabled(true);
        displayRooms.clear();
        for (Order room : allRooms) {
            if (room.getCap() != 1) {
                if (room.getTitle().equals(roomGroups.get(position).getName())) {
                    if (type == 4) {
                        if (room.getItems().isEmpty() || room.getCap() == 2) {
                            displayRooms.add(room);
                        }
                    } else {
                        if (room.getTitle().equals(temp.getName())) {
                            List<BookOrder> orders = room.getItems();
                            if (orders.isEmpty()) {
                                displayRooms.add(room);
                            } else {
                                for (BookOrder order : orders) {
                                    Order r = room.copy();
                                    r.setRemark(order.getDetail());
                                    displayRooms.add(keep(r));
                                }
                            }
                        }
                    }
                }
            }
        }
        refreshHorList();
        refreshGrid();
    }

    /**
     * The copy of an occupied room shown for one of its orders stays the same object from tab to
     * tab, so a pick made on it is kept when the area changes.
     */
    private Order keep(Order copy) {
        for (Order kept : copies) {
            if (kept.getLabel().equals(copy.getLabel()) && kept.getRemark().equals(copy.getRemark())) {
                return kept;
            }
        }
        copies.add(copy);
        return copy;
    }

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped cell maps to displayRooms by position, which holds because the grid
            // adapter is backed by that same list.
            Order temp = displayRooms.get(position);
            int orderNum = 1;
            // Single choice clears both the rooms and the per-order copies, since a pick can live
            // on either kind of object.
            if (1 == choiceMode) {
                for (Order order : allRooms) {
                    order.setEnabled(false);
                }
                for (Order order : copies) {
                    order.setEnabled(false);
                }
                temp.setEnabled(true);
            } else {
                temp.setEnabled(!temp.isEnabled());
                // Multi choice counts only the picks in the area now shown, so picks made in other
                // areas are not included.
                orderNum = 0;
                for (Order order : displayRooms) {
                    if (order.isEnabled()) {
                        orderNum++;
                    }
                }
            }
            // The count is stored on the area group whose name matches the tapped room's title.
            for (DeviceConfig deviceConfig : roomGroups) {
                if (temp.getTitle().equals(deviceConfig.getName())) {
                    deviceConfig.setPriority(orderNum);
                }
            }
            refreshHorList();
            refreshGrid();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the ErrorPrintActivity opened after a failed print. The retry runs on the
        // executor and the activity finishes whatever the result code, even if printing fails
        // again.
        switch (requestCode) {
            case 0: {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PrintManager.getInstance().printTable(pendingPrintType,pendingOrder,
                                    pendingTableData,shopId,pendingBoardInfo.getBoardId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
                break;
            }
        }
    }

    /**
     * Runs the merge or change off the main thread. The result drives the toast or the print in
     * onPostExecute.
     */
    protected class MergeTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * The first order of the source room whose option total is 11 or 12; the task fails when
         * there is none.
         */
        private BookOrder targetOrder = null;
        private List<Order> selectedRooms = new ArrayList<Order>();
        /**
         * Position names the target order had before the change; roomIds starts as a copy and is
         * then edited into the new set.
         */
        private List<String> oldNames = new ArrayList<String>();
        private List<String> roomIds = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(Boolean... args) {
            List<BookOrder> targetOrders = new ArrayList<BookOrder>();
            for (Order order : allRooms) {
                // An occupied room is shown as one copy per order: a chosen copy chooses its room.
                boolean chosen = order.isEnabled();
                // Copies are checked across all areas, so a copy picked in an area that is not
                // shown still selects its room.
                for (Order shown : copies) {
                    chosen |= shown.isEnabled() && shown.getLabel().equals(order.getLabel());
                }
                if (chosen) {
                    selectedRooms.add(order);
                }
            }
            for (BookOrder order : sourceRoom.getItems()) {
                if (order.getOption() != null && (order.getOption().getTotal() == 11 || order.getOption().getTotal() == 12)) {
                    targetOrder = order;
                    break;
                }
            }
            // Returns false with nothing picked or no target order, before any database work is
            // done.
            if (selectedRooms.isEmpty()) {
                return false;
            }
            if (targetOrder == null) {
                return false;
            }
            targetOrders.add(targetOrder);
            try {
                oldNames = PosDataQuery.loadOrderPositionNames(targetOrder.getOption().getSummary());
                roomIds.addAll(oldNames);
            } catch (Exception e) {
                return false;
            }
            List<DbOperation> dbOpers = new ArrayList<DbOperation>();
            if (type != 4) {
                BookDetail oOrder = targetOrder.getOption();
                int oYear = oOrder.getYear();
                List<GoodsBase> childOrders = new ArrayList<GoodsBase>();
                for (Order room : selectedRooms) {
                    // An empty room gets a new order position row under a random id, and its
                    // remark is added to the room ids.
                    if (room.getItems().isEmpty()) {
                        if (!roomIds.contains(room.getRemark())) {
                            roomIds.add(room.getRemark());
                        }
                        String orderPositionId = RandomStrings.randomString();
                        logger.appendLine("order_position.id = " + orderPositionId);
                        dbOpers.addAll(OrderChanges.buildInsertPosition(
                                room, oOrder, shopId, orderPositionId));
                    } else {
                        // Gathers the remarks of every picked copy across all rooms. Only orders
                        // whose detail is among them are merged.
                        List<String> selectedIds = new ArrayList<String>();
                        for (Order displayRoom : copies) {
                            if (displayRoom.isEnabled()) {
                                if (!roomIds.contains(displayRoom.getRemark())) {
                                    roomIds.add(displayRoom.getRemark());
                                }
                                selectedIds.add(displayRoom.getRemark());
                            }
                        }
                        for (BookOrder displayOrder : room.getItems()) {
                            // The target's own position in this room is deleted, and its name is
                            // dropped from roomIds.
                            if (displayOrder.getCode().equals(targetOrder.getCode())) {
                                roomIds.remove(targetOrder.getDetail());
                                DbOperation op = OrderChanges.buildPositionDelete(targetOrder);
                                if (op != null) {
                                    dbOpers.add(op);
                                }
                            } else {
                                if (selectedIds.contains(displayOrder.getDetail())) {
                                    // Years add up on the target order. Example: target year 3
                                    // plus a merged order of year 2 gives 5, and the next merged
                                    // order adds to 5. childOrders also grows across orders, so
                                    // each totals call gets every chapter merged so far.
                                    oYear += displayOrder.getOption().getYear();
                                    oOrder.setYear(oYear);
                                    childOrders.addAll(displayOrder.getOption().getChapters());
                                    logger.appendLine("merge order_position.id = " + displayOrder.getName() + ", order.id = " + displayOrder.getCode());
                                    try {
                                        dbOpers.addAll(OrderChanges.buildOrderTotals(childOrders, displayOrder, oOrder));
                                    } catch (Exception e) {
                                        // A failure while building totals aborts the whole task
                                        // before anything is executed.
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Collects every order in the loaded rooms that shares the target's code, so the
                // position change also covers those rows.
                for (Order o : allRooms) {
                    List<BookOrder> oos = o.getItems();
                    for (BookOrder temp : oos) {
                        if (targetOrder.getCode().equals(temp.getCode())) {
                            targetOrders.add(temp);
                        }
                    }
                }
                List<BookOrder> orders = new ArrayList<BookOrder>();
                // One new order per picked room is built from the room and the target order, and
                // logged below.
                for (Order room : selectedRooms) {
                    orders.add(BookOrder.createFrom(room, targetOrder));
                }
                logger.appendLine("old order_position.id = " + targetOrder.getName());
                for (BookOrder order : orders) {
                    logger.appendLine("new order_position.id = " + order.getName() + ", order_position.name = " +
                            order.getDetail() + ", order.id = " + order.getCode());

                }
                dbOpers.addAll(OrderChanges.buildPositionChanges(orders, targetOrders, shopId));
            }
            // All collected operations are handed to execDBOpersOnMaster2 in one call; its boolean
            // result is the task result.
            boolean result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), dbOpers);
            if (result) {
                if (type == 4) {
                    BookDetail orderDetail = targetOrder.getOption();
                    try {
                        // A failure to fill the order source is only logged; the notify check
                        // below still runs.
                        OrderChecker.fillOrderSource(orderDetail);
                    } catch (Exception e) {
                        logger.appendException(e);
                    }
                    boolean hasTakeOut = OrderChecker.hasTypeTwelveItem(orderDetail);
                    if (hasTakeOut) {
                        NotifyUtil.notifyRoomTableOrder(orderDetail, orderDetail.getSubtitle(), selectedRooms);
                    }
                }
            }
            logger.writeLog();
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once per activity and reused when confirm is pressed again.
            if (progressDialog == null) {
                String message = MergeRoomActivity.this.type == 4 ?
                        getResources().getString(R.string.change_table_please) :
                        getResources().getString(R.string.merge_table_please);
                logger.appendLine("in operation ");
                progressDialog = new LoadingDialog(MergeRoomActivity.this, message);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (isActivityAlive()) {
                    progressDialog.dismiss();
                }
            }
            // On failure the activity stays open so the user can adjust the picks and confirm
            // again.
            if (!result) {
                ToastHelper.showToast(type == 4 ?
                        R.string.change_table_please :
                        R.string.merge_table_please, MergeRoomActivity.this, MergeRoomActivity.this.getClass().getCanonicalName());
            } else {
                final TableData tableData = new TableData();
                OrderData orderData = new OrderData();
                orderData.setOrderNum(targetOrder.getOption().getNote());
                orderData.setPrinter(printSettings.getSerial());
                Intent data = getIntent();
                // For a change, the new rooms are the picked rooms' remarks joined by commas.
                // Example: "A1" and "B2" give "A1,B2", and the emptiness check keeps a comma from
                // leading. Result code 4 goes to the caller.
                if (type == 4) {
                    StringBuffer buffer = new StringBuffer();
                    for (Order r : selectedRooms) {
                        if (!buffer.toString().isEmpty()) {
                            buffer.append(",");
                        }
                        buffer.append(r.getRemark());
                    }
                    orderData.setOldRoomTab(sourceRoom.getRemark());
                    orderData.setRoomTable(buffer.toString());
                    setResult(4, data);
                } else {
                    // For a merge, the printed room list is roomIds after the edits above and the
                    // old list is the names loaded before them. Result code 1 goes to the caller.
                    StringBuffer idBuffer = new StringBuffer();
                    for (String roomId : roomIds) {
                        if (!idBuffer.toString().isEmpty()) {
                            idBuffer.append(",");
                        }
                        idBuffer.append(roomId);
                    }
                    StringBuffer oldIdBuffer = new StringBuffer();
                    for (String name : oldNames) {
                        if (!oldIdBuffer.toString().isEmpty()) {
                            oldIdBuffer.append(",");
                        }
                        oldIdBuffer.append(name);
                    }
                    orderData.setOldRoomTab(oldIdBuffer.toString());
                    orderData.setRoomTable(idBuffer.toString());
                    setResult(1, data);
                }
                orderData.setPrintTime(TimeUtil.formatDateTime(System.currentTimeMillis()));
                tableData.setOrderData(orderData);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 31 is used for a change and 32 for a merge.
                        int printType = type == 4 ? 31 : 32;
                        Response2 response = AppState.getInstance()
                                .getBoardInfo();
                        // With no board data nothing is printed and the activity is not finished;
                        // only a log line is written.
                        if (response.getData()==null) {
                            logger.appendLine("merge room MemberOper.boardInfo getData is null");
                            logger.writeLog();
                        } else {
                            BoardInfo boardInfo = MessagePackHelper.unpack(new MessagePack(),response.getData(), new SessionTemplate());
                            try {
                                PrintManager.getInstance().printTable(printType,targetOrder.getOption(),tableData,shopId,boardInfo.getBoardId());
                                // The activity finishes only after a successful print; a failure
                                // goes through ErrorPrintActivity instead.
                                finish();
                            } catch (Exception e) {
                                // Stashes the exact arguments so the retry in onActivityResult
                                // repeats this call.
                                pendingPrintType = printType;
                                pendingOrder = targetOrder.getOption();
                                pendingTableData = (tableData);
                                pendingBoardInfo = boardInfo;
                                FileLogger logger = new FileLogger(
                                        "LikePhone.MergeRoomActivity.PrintError");
                                logger.appendException(e);
                                logger.writeLog();
                                final Intent intent = new Intent(MergeRoomActivity.this,
                                        ErrorPrintActivity.class);
                                intent.putExtra("hint", getResources()
                                        .getString(R.string.print_err));
                                intent.putExtra("buttonHint", getResources()
                                        .getString(R.string.print_again));
                                // Request code 0 is what onActivityResult matches to run the
                                // retry.
                                startActivityForResult(intent, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    private void refreshHorList() {
        // The first call creates the tab adapter over roomGroups; later calls only notify it,
        // since groups are changed in place.
        if (horAdapter == null) {
            horAdapter = new AreaAdapter2(this, roomGroups);
            horAdapter.setOnItemClickListener(this);
            recyclerView.swapAdapter(horAdapter, true);
        } else {
            try {
                horAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // If notifying throws, the list is scrolled to its last tab instead.
                recyclerView.scrollToPosition(horAdapter.getItemCount()-1);
            }
        }
    }

    private void refreshGrid() {
        if (gridAdapter == null) {
            gridAdapter = new MergeRoomAdapter(this, displayRooms);
            gridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }
    private boolean isActivityAlive() {
        // this is never null inside an instance method, so the result depends only on isFinishing.
        return (this != null && !isFinishing());
    }

    @Override
    public void onBackPressed() {
        // Runs the same background helper as the back icon before closing.
        PackageUtil.runInBackground(executor, "LikePhone.MergeRoomActivity.ActionListener - dismiss");
        finish();
        super.onBackPressed();
    }
}
