/*
 * Collects a head count, order tags, a remark and an optional booking for one table, then writes a
 * new order for that table as a single batch of database operations and hands the updated table
 * back to the caller. Loading runs on a background executor that reads the intent extras and the
 * shop's tag groups, then posts message 0 (success) or 1 (failure) to a main-thread Handler that
 * fills the lists. Clicking a tag group opens a dialog chosen by the group's level, and the dialog
 * callbacks write into that group's entries or notes before the adapter is refreshed. Confirm and
 * fast-order both parse the head count and start SubmitOrderTask, which builds tag, position,
 * order, staff-performance and booking-update operations, runs them together, and on success
 * returns the table as result 10100.
 */
package cn.dradeno.like3phone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.BookingAdapter;
import cn.dradeno.like3phone.adapter.OrderTagAdapter;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.Section;
import cn.dradeno.like3phone.bean.book.ShelfGroup;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.slot.SlotSchedule;
import cn.dradeno.like3phone.slot.SlotStatus;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.ScrollListView;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.editable.EditTextClickListener;
import cn.dradeno.like3phone.widget.input.EditorDialog;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.input.InputHandler;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.select.MultiSelectDialog;
import cn.dradeno.like3phone.widget.model.Record;
import cn.dradeno.like3phone.widget.model.RecordImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenTableActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        MultiSelectDialog.OnSelectionListener, InputDialog.Callback, InputHandler, EditTextClickListener,
        KeyHandler.CodeListener {

    private Context context;

    private List<ShelfGroup> tagGroups;
    /**
     * Tags attached to the order being built; cleared at the start of each submit, filled by
     * buildTagOperations and handed to buildOrder as the order's reviews.
     */
    private List<Section> selectedTags = new ArrayList<Section>();

    private ScrollListView tagList;

    private CommonEditText headsEdit;

    private LinearLayout remarkLayout;
    private TextView remarkText;
    private TextView titleText;

    private MyKeyboard keyboard;
    private EditKeyHandler keyboardController;

    private OrderTagAdapter tagGroupAdapter;
    private Handler handler;

    private Button fastOrderButton;

    private LoadingDialog loadingDialog;
    private InputDialog numberDialog;
    private EditorDialog remarkDialog;
    private EditorDialog textDialog;

    private FileLogger logger;

    // 加载数据失败
    private boolean loadFailed;

    /**
     * Table being opened, read from the "roomTable" extra; on success its items and remark are
     * updated and it is returned under the "roomtable" key.
     */
    private Order roomTable;

    private BookingAdapter orderAdapter;
    private ScrollListView bookingList;

    private LoadingDialog submitDialog;

    /**
     * Returned to the caller as "openTableAndPlaceOrder"; it is false only when confirm is pressed
     * in normal mode.
     */
    private boolean placeOrderAfterOpen;

    /**
     * When false, submit refuses a table that already has an order at its position.
     */
    private boolean partTable;
    /**
     * Set by the background task and read in onPostExecute to choose which failure toast to show.
     */
    private boolean hasExistingOrder;
    /**
     * From the "normal" extra, defaulting to true; it controls fast-order button visibility, the
     * title text and whether the order type is 11 or 12.
     */
    private boolean normalOrder;
    /**
     * Set when the selected booking needs verification; onPostExecute uses it to show the
     * verification toast instead of the generic error.
     */
    private boolean needVerify;

    /**
     * Bookings from the "tempOrders" extra; may be null, in which case the booking list gets no
     * adapter and no booking can be chosen.
     */
    private List<BookDetail> orders;
    private SlotSchedule timeService;

    /**
     * Position of the last clicked tag group; every dialog callback writes into the group at this
     * index.
     */
    private int selectedIndex;

    /**
     * Parsed from the heads field by the click handlers, which accept only 1 to 99 before starting
     * a submit.
     */
    private int heads;
    private int shopId;

    /**
     * Position row built by the background task; it becomes the first item of the table and is
     * returned to the caller.
     */
    private BookOrder orderPosition;
    /**
     * Booking chosen for this submit, or null for a fresh order; when set, its customer data is
     * copied and its own order row is closed.
     */
    private BookDetail selectedOrder;

    private DeviceInfo staff;

    /**
     * Runs the initial data load off the main thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Guards against starting a second SubmitOrderTask while one is running; it is cleared on
     * every failure path and left set on success because the screen finishes.
     */
    private boolean submitting;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the flags a previous submit may have left set before anything is loaded.
        selectedOrder = null;
        needVerify = false;
        partTable = false;
        loadFailed = false;
        hasExistingOrder = false;
        normalOrder = true;

        logger = new FileLogger("LikePhone.OpenTableActivity");

        View activityView = getLayoutInflater().inflate(R.layout.activity_open_table, null);

        context = this;

        setContentView(activityView);
        bindViews();
        // Runs after bindViews because the background load posts to the handler created there;
        // calling it first would leave that handler null.
        loadData();
        PackageUtil.runInBackground(executor, "LikePhone.OpenTableActivity.ActionListener - show");
    }

    /**
     * Takes the shared slot schedule, which submit later asks for the current timestamp and
     * service time slot.
     */
    private void initTimeService(final int storeId) {
        timeService = AppState.getInstance().getSlotSchedule();
    }

    private void loadData() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading_data));
        // The dialog stays up until the handler receives either message 0 or 1 and dismisses it.
        loadingDialog.show();

        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Every extra is read on the worker thread; a missing bundle or a failed query
                    // throws and is reported as a load failure below.
                    Bundle extras = getIntent().getExtras();
                    normalOrder = extras.getBoolean("normal", true);
                    roomTable = (Order) extras.getSerializable("roomTable");
                    orders = (List<BookDetail>) extras.getSerializable("tempOrders");
                    shopId = extras.getInt("shopId");
                    staff = (DeviceInfo) extras.getSerializable("staff");
                    partTable = extras.getBoolean("partTable");
                    initTimeService(shopId);
                    // The screen checks and fills its own copy; the shared groups stay as loaded.
                    tagGroups = PosDataQuery.loadTagGroups(shopId);
                    // Message 0 tells the main thread that tagGroups and orders are ready to be
                    // shown.
                    handler.sendEmptyMessage(0);
                } catch (Exception ex) {
                    // Once set, confirm and fast-order only repeat the error toast instead of
                    // submitting.
                    loadFailed = true;
                    handler.sendEmptyMessage(1);
                }
            }
        });

    }

    private void bindViews() {
        // A Handler built without a looper attaches to the thread creating it, here the main
        // thread, so view updates from the load run there.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {

                    if (normalOrder) {
                        fastOrderButton.setVisibility(View.VISIBLE);
                    } else {
                        titleText.setText(getResources().getString(R.string.place_order));
                        fastOrderButton.setVisibility(View.GONE);
                    }

                    tagGroupAdapter = new OrderTagAdapter(context, tagGroups);
                    tagList.setAdapter(tagGroupAdapter);

                    // Without bookings the list keeps no adapter, and the booking click listener
                    // is then never reached.
                    if (orders != null) {
                        orderAdapter = new BookingAdapter(context, orders);
                        bookingList.setAdapter(orderAdapter);
                    }

                } else {
                    ToastHelper.showToast(getResources().getString(R.string.load_data_err), OpenTableActivity.this,
                            OpenTableActivity.this.getClass().getCanonicalName());
                }
                // The loading dialog is closed on both success and failure.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };
        ImageView back = (ImageView) findViewById(R.id.iv_back);

        back.setOnClickListener(clickListener);
        ImageView confirm = (ImageView) findViewById(R.id.iv_confirm);
        confirm.setOnClickListener(clickListener);
        fastOrderButton = (Button) findViewById(R.id.btn_fast_order);
        fastOrderButton.setOnClickListener(clickListener);
        headsEdit = (CommonEditText) findViewById(R.id.et_heads);
        headsEdit.setHintText(context.getResources().getString(R.string.no_setting));
        headsEdit.setTextColor(getResources().getColor(R.color.gray_64));
        headsEdit.setTextSize(20);
        headsEdit.setEditMode(false);
        headsEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        headsEdit.setOnItemTouchListener(this);

        tagList = (ScrollListView) findViewById(R.id.lv_tag);
        tagList.setOnItemClickListener(this);

        bookingList = (ScrollListView) findViewById(R.id.booking_list);
        bookingList.setOnItemClickListener(bookingItemListener);

        remarkLayout = (LinearLayout) findViewById(R.id.order_remark_linear);
        remarkLayout.setOnClickListener(clickListener);
        remarkText = (TextView) findViewById(R.id.order_remark);

        titleText = (TextView) findViewById(R.id.title);

        keyboard = (MyKeyboard) findViewById(R.id.my_keyboard);
        List<Key> customKeys = new ArrayList<Key>(3);
        customKeys.add(KeyDefinitions.CLEAR_KEY);
        customKeys.add(KeyDefinitions.CANCEL_KEY);
        customKeys.add(KeyDefinitions.CONFIRM_KEY);
        KeyboardLayouts.showNumpadAndQwerty(keyboard, customKeys, 150001);

        keyboardController = new EditKeyHandler(keyboard);
        keyboardController.setCodeListener(this);
    }

    /**
     * Debounced so a quick double tap on confirm or fast-order does not fire twice.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
            case R.id.iv_back:
                PackageUtil.runInBackground(executor, "LikePhone.OpenTableActivity.ActionListener - dismiss");
                OpenTableActivity.this.finish();
                break;
            case R.id.iv_confirm:
                try {
                    if (loadFailed) {
                        handler.sendEmptyMessage(1);
                        break;
                    } else {
                        // Empty or non-numeric text throws NumberFormatException, which the catch
                        // below turns into opening the keyboard and an integer-input toast.
                        heads = Integer.valueOf(headsEdit.getText());
                    }
                    // Values such as 0 or 120 are rejected; the keyboard is reopened on the heads
                    // field for correction.
                    if (heads < 1 || heads > 99) {
                        showKeyboard();
                        ToastHelper.showToast(context.getResources().getString(R.string.input_integer), context,
                                OpenTableActivity.this.getClass().getCanonicalName());
                        break;
                    }
                    // In non-normal mode the caller goes straight on to placing the order, so the
                    // flag is raised there.
                    if (normalOrder) {
                        placeOrderAfterOpen = false;
                    } else {
                        placeOrderAfterOpen = true;
                    }

                    logger.appendLine("open table");

                    // A second tap while a submit is still running is ignored.
                    if (!submitting) {
                        submitting = true;
                        new SubmitOrderTask().execute();
                    }

                } catch (Exception e) {
                    showKeyboard();
                    ToastHelper.showToast(context.getResources().getString(R.string.input_integer), context,
                            OpenTableActivity.this.getClass().getCanonicalName());
                    break;
                }
                break;

            case R.id.order_remark_linear:

                hideKeyboard();

                if (remarkDialog == null) {
                    remarkDialog = new EditorDialog(context);
                }
                remarkDialog.setHint(context.getResources().getString(R.string.input_order_remark));

                // The dialog opens with the current remark, so editing starts from what was
                // entered before.
                String remark = remarkText.getText().toString();
                remarkDialog.setText(remark);
                // Any remark text is accepted; submit copies it into remarkText, which buildOrder
                // reads as the remark of a new order.
                remarkDialog.setHandler(new InputHandler() {

                    @Override
                    public boolean validate(String input) {
                        boolean flag = true;
                        return flag;
                    }

                    @Override
                    public void submit(String input) {
                        remarkText.setText(input);
                        if (isActivityAlive() && remarkDialog.isShowing()) {
                            remarkDialog.dismiss();
                        }
                    }
                });

                remarkDialog.show();

                break;

            // Same checks as confirm, but the caller is always told to go on to placing the order.
            case R.id.btn_fast_order:
                try {
                    if (loadFailed) {
                        handler.sendEmptyMessage(1);
                        break;
                    } else {
                        heads = Integer.valueOf(headsEdit.getText());
                    }
                    if (heads < 1 || heads > 99) {
                        showKeyboard();
                        ToastHelper.showToast(context.getResources().getString(R.string.input_integer), context,
                                OpenTableActivity.this.getClass().getCanonicalName());
                        break;
                    }

                    placeOrderAfterOpen = true;
                    logger.appendLine("fast open table");

                    if (!submitting) {
                        submitting = true;
                        new SubmitOrderTask().execute();
                    }
                } catch (Exception e) {
                    showKeyboard();
                    ToastHelper.showToast(context.getResources().getString(R.string.input_integer), context,
                            OpenTableActivity.this.getClass().getCanonicalName());
                    break;
                }

                break;

            default:
                break;
            }
        }
    };

    /**
     * Entries that share the clicked booking's summary get the opposite of its available flag and
     * all others are cleared, so tapping a chosen booking again deselects it; submit then uses the
     * flagged entry.
     */
    private AdapterView.OnItemClickListener bookingItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookDetail book = orders.get(position);
            for (BookDetail order : orders) {
                if (book.getSummary().equals(order.getSummary())) {
                    order.setAvailable(!book.getAvailable());
                } else {
                    order.setAvailable(false);
                }
            }
            orderAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Points the custom keyboard at the heads field and makes it editable.
     */
    private void showKeyboard() {
        headsEdit.setHintText("");
        headsEdit.setEditMode(true);
        keyboardController.setTarget(headsEdit);
        keyboard.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a dialog chosen by the group's level: 0 and 1 are tag pickers, 2 is free text, 3 is a
     * number and 4 is a date entered as digits; other levels do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard();
        ShelfGroup tagGroup = tagGroups.get(position);
        selectedIndex = position;
        if (tagGroup.getLevel() == 0 || tagGroup.getLevel() == 1) {
            List<Record> records = new ArrayList<Record>();

            for (Section tag : tagGroup.getEntries()) {
                // The record title is the tag name, which onSelectionChanged later matches to
                // switch entries on or off.
                RecordImpl record = new RecordImpl(tag.getName(), tag.getDescription(), tag.getEnabled(), "");
                records.add(record);
            }
            // The group level is the dialog's mode: 0 pick any, 1 pick one.
            MultiSelectDialog dialog = new MultiSelectDialog(context, records, tagGroup.getLevel());
            dialog.setOnSelectionListener(this);
            dialog.show();
        } else if (tagGroup.getLevel() == 2) {
            if (textDialog == null) {
                textDialog = new EditorDialog(context);
            }
            textDialog.setHint(context.getResources().getString(R.string.input_text));
            textDialog.setText(tagGroup.getNotes());
            // Text input comes back through this activity's validate and submit methods.
            textDialog.setHandler(this);

            textDialog.show();
        } else if (tagGroup.getLevel() == 3 || tagGroup.getLevel() == 4) {

            if (numberDialog == null) {
                numberDialog = new InputDialog(context);
            }

            if (tagGroup.getLevel() == 3) {
                numberDialog.setHint(context.getResources().getString(R.string.input_num));
            } else if (tagGroup.getLevel() == 4) {
                numberDialog.setHint(context.getResources().getString(R.string.input_time));
            }
            // Stored dates keep their yyyy-MM-dd dashes, so they are stripped here to show the
            // bare digits the numeric keypad edits.
            numberDialog.setText(tagGroup.getNotes().replace("-", ""));

            MyKeyboard keyboard = numberDialog.getKeyboard();
            List<Key> customKeys = new ArrayList<Key>();
            customKeys.add(KeyDefinitions.CLEAR_KEY);
            customKeys.add(KeyDefinitions.CANCEL_KEY);
            customKeys.add(KeyDefinitions.CONFIRM_KEY);
            KeyboardLayouts.showNumpad(keyboard, customKeys);
            // The confirmed value comes back through onEnter.
            numberDialog.setListener(this);
            numberDialog.show();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSelectionChanged(List<? extends Record> records) {
        int index = 0;
        List<Section> itemList = new ArrayList<Section>();
        // Only the entries of the group whose dialog was confirmed are switched.
        for (ShelfGroup tagGroup : tagGroups) {
            if (tagGroup.getEntries() != null && tagGroup == tagGroups.get(selectedIndex)) {
                itemList.addAll(tagGroup.getEntries());
            }
        }

        // Every entry of the group is switched off first, so entries with no matching record stay
        // off.
        for (Section item : itemList) {
            item.setEnabled(false);
        }

        while (index < records.size()) {
            for (Section item : itemList) {
                // Records are matched to entries by name, and each match takes the record's
                // checked state.
                if (item.getName().equals(records.get(index).getTitle())) {
                    item.setEnabled(records.get(index).isChecked());
                }
            }
            index++;
        }

        // Redraws the group list so the new tag states show.
        tagGroupAdapter.notifyDataSetChanged();

    }

    /**
     * Shared by the free-text dialog; text longer than 128 characters is refused with a toast.
     */
    @Override
    public boolean validate(final String text) {
        boolean flag = true;
        if (text.length() > 128) {
            flag = false;
            ToastHelper.showToast(R.string.input_length_error, context, getClass().getCanonicalName());

            return flag;
        }
        return flag;
    }

    @Override
    public void submit(String text) {
        // Stores the text as the notes of the clicked group; buildTagOperations turns non-empty
        // notes into a tag row.
        tagGroups.get(selectedIndex).setNotes(text);
        tagGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEnter(CommonEditText source) {
        String text = source.getText();
        // A number must parse as an int; for example "12" is stored, while "" or "3000000000"
        // shows an error and keeps the dialog open.
        if (tagGroups.get(selectedIndex).getLevel() == 3) {
            try {
                Integer.parseInt(text);
            } catch (NumberFormatException e) {
                ToastHelper.showToast(R.string.input_number_error, context, getClass().getCanonicalName());
                return;
            }

            if (text.length() > 128) {
                ToastHelper.showToast(R.string.input_number_error, context, getClass().getCanonicalName());
                return;
            }
            tagGroups.get(selectedIndex).setNotes(text);

        } else if (tagGroups.get(selectedIndex).getLevel() == 4) {
            // An empty entry clears the date notes, so no date tag is written.
            StringBuffer sb = new StringBuffer();
            if (text.isEmpty()) {
                sb.append("");
            } else {
                try {
                    Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    ToastHelper.showToast(R.string.input_time_error, context, getClass().getCanonicalName());
                    return;
                }

                // Exactly eight digits are needed, split 4-2-2 with dashes; for example "12345678"
                // is stored as "1234-56-78".
                if (text.length() == 8) {
                    sb.append(text.substring(0, 4)).append("-").append(text.substring(4, 6)).append("-").append(text.substring(6));
                } else {
                    ToastHelper.showToast(R.string.input_time_error, context, getClass().getCanonicalName());
                    return;
                }
            }

            tagGroups.get(selectedIndex).setNotes(sb.toString());
        }
        tagGroupAdapter.notifyDataSetChanged();

        // The dialog is closed only after a value was accepted; every error path returns early and
        // leaves it open.
        if (numberDialog != null && numberDialog.isShowing() && isActivityAlive()) {
            numberDialog.dismiss();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Builds the order_position row linking the new order to the table, numbering it against the
     * orders already at that position.
     */
    private BookOrder buildPosition(String orderId) {
        BookOrder position = new BookOrder();
        position.setName(RandomStrings.randomString());
        position.setCount(shopId);
        position.setCode(orderId);
        position.setLabel(roomTable.getLabel());

        String pos = roomTable.getRemark();
        // Counts the orders already at the table and adds one for the new order.
        int sequences = PosDataQuery.countPositionOrders(roomTable.getLabel());
        sequences++;

        // A booked order and the first order at a table both keep the table's plain name with
        // sequence 1.
        if (selectedOrder != null) {
            position.setDetail(pos);
            position.setQuantity(1);
        } else if (sequences == 0 || sequences == 1) {
            position.setDetail(pos);
            position.setQuantity(1);
        } else {
            // With two existing orders and remark "A1", sequences is 3, so the row gets sequence 3
            // and name "A1-2".
            position.setQuantity(sequences);
            sequences--;
            position.setDetail(pos + "-" + sequences);
        }
        return position;
    }

    /**
     * Builds the in-memory order whose getters SubmitOrderTask maps onto the orders table: summary
     * is the id, rank the shop, total the order type, year the heads, volume and height the time,
     * copies the slot, and author, publisher and code the customer name, mobile and remark.
     */
    private BookDetail buildOrder(BookDetail order, int timeSlot, long openTableTime, String orderId) {
        BookDetail detail = new BookDetail();
        detail.setSummary(orderId);
        detail.setRank(shopId);

        if (normalOrder) {
            detail.setTotal(11);
        } else {
            detail.setTotal(12);
        }

        detail.setDepth(11);

        detail.setYear(heads);
        detail.setReviews(selectedTags);

        // The time arrives in seconds and is stored in both the create time and the order date.
        detail.setVolume((int) openTableTime);
        detail.setHeight((int) openTableTime);

        detail.setPageCount(10);

        if (order == null) {
            // A new order asks MemberOper for an order number, retrying twice when it returns
            // null.
            String num = MemberOper.applyForOrderNumber();
            detail.setNote(num);

            detail.setCopies(timeSlot);
            detail.setAuthor("");
            detail.setPublisher("");
            detail.setCode(remarkText.getText().toString());

            if (detail.getNote() == null) {
                detail.setNote(MemberOper.applyForOrderNumber());
            }
            if (detail.getNote() == null) {
                detail.setNote(MemberOper.applyForOrderNumber());
            }

            // Null or empty numbers end up as "", so for a new order the later null check in the
            // task always passes.
            if (TextUtils.isEmpty(detail.getNote())) {
                detail.setNote("");
            }

        } else {
            // A booked order keeps the booking's number, slot, customer name, mobile and remark
            // instead of the screen's remark.
            detail.setNote(order.getNote());

            detail.setCopies(order.getCopies());
            detail.setAuthor(order.getAuthor());
            detail.setPublisher(order.getPublisher());
            detail.setCode(order.getCode());
        }

        return detail;
    }

    /**
     * Appends tag insert operations for every group to the given list and returns that same list,
     * recording each written tag in selectedTags.
     */
    private List<DbOperation> buildTagOperations(List<DbOperation> orders, String orderId) {

        if (tagGroups != null) {
            for (ShelfGroup item : tagGroups) {

                // Picker groups only link existing tags: each enabled entry becomes a tagging row
                // with the tag's name as tag_id and the order as target.
                if (item.getLevel() == 0 || item.getLevel() == 1) {
                    for (Section tag : item.getEntries()) {
                        if (tag.getEnabled()) {
                            selectedTags.add(tag);

                            DbOperation.Builder tagging = new DbOperation.Builder(DbOperation.OpType.INSERT);

                            tagging.setTable("tagging");
                            tagging.put("id", RandomStrings.randomString());
                            tagging.put("shop_id", Integer.valueOf(shopId));
                            tagging.put("tag_id", tag.getName());
                            tagging.put("target_id", orderId);
                            tagging.put("target_type", Integer.valueOf(2));

                            orders.add(tagging.build());
                        }
                    }
                } else {

                    // Value groups with non-empty notes create a new tag row holding the value and
                    // a tagging row linking it to the order.
                    if (!item.getNotes().isEmpty()) {
                        String tagId = RandomStrings.randomString();
                        String taggingId = RandomStrings.randomString();

                        Section tag = new Section();
                        tag.setName(tagId);

                        // The in-memory tag keeps the group level, the tagging id and the group
                        // name so the order's reviews reflect the written rows.
                        tag.setOrder(item.getLevel());
                        tag.setHint(taggingId);
                        tag.setSlug(item.getName());

                        DbOperation.Builder tagging = new DbOperation.Builder(DbOperation.OpType.INSERT);

                        tagging.setTable("tag");
                        tagging.put("id", tagId);
                        tagging.put("shop_id", Integer.valueOf(shopId));
                        tagging.put("tag_group_id", item.getName());

                        if (item.getLevel() == 2) {
                            tagging.put("value_text", item.getNotes());
                            tag.setUrl(item.getNotes());
                        } else if (item.getLevel() == 3) {
                            tagging.put("value_number", item.getNotes());
                            // Number notes come from onEnter, which only accepts text that parses
                            // as an int.
                            tag.setDistance(Double.valueOf(item.getNotes()));
                        } else if (item.getLevel() == 4) {
                            tagging.put("value_date", item.getNotes());
                            // 日期以 yyyy-MM-dd 保存，转为数字前去掉分隔符
                            tag.setMinutes(Integer.parseInt(item.getNotes().replace("-", "")));
                        }

                        orders.add(tagging.build());

                        // Links the new value tag to the order, with the same target type as the
                        // picker tags.
                        DbOperation.Builder tagAndOrder = new DbOperation.Builder(DbOperation.OpType.INSERT);

                        tagAndOrder.setTable("tagging");
                        tagAndOrder.put("id", taggingId);
                        tagAndOrder.put("shop_id", Integer.valueOf(shopId));
                        tagAndOrder.put("tag_id", tagId);
                        tagAndOrder.put("target_id", orderId);
                        tagAndOrder.put("target_type", Integer.valueOf(2));

                        orders.add(tagAndOrder.build());

                        selectedTags.add(tag);
                    }
                }
            }
        }
        return orders;
    }

    @Override
    public void onTextClick(CommonEditText source) {
        headsEdit.setHintText("");
        headsEdit.setEditMode(true);
        keyboardController.setTarget(headsEdit);
        keyboard.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the keyboard and detaches it from the heads field so key presses stop editing it.
     */
    private void hideKeyboard() {
        keyboard.setVisibility(View.GONE);
        headsEdit.setEditMode(false);
        keyboardController.setTarget(null);
    }

    /**
     * Checked before dismissing dialogs so nothing is dismissed after the screen has started
     * finishing.
     */
    private boolean isActivityAlive() {
        if (this != null && !isFinishing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCode(MyKeyboard source, int code) {
        // Key code 2 closes the keyboard with the same steps as hideKeyboard; other codes are left
        // to the edit handler.
        if (code == 2) {

            keyboard.setVisibility(View.GONE);
            headsEdit.setEditMode(false);
            keyboardController.setTarget(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen without setting a result, so the caller gets no updated table.
        PackageUtil.runInBackground(executor, "LikePhone.OpenTableActivity.ActionListener - dismiss");
        OpenTableActivity.this.finish();
        super.onBackPressed();
    }

    /**
     * Submits the new order: onPreExecute and onPostExecute run on the main thread, doInBackground
     * on a worker thread.
     */
    private class SubmitOrderTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            if (submitDialog == null) {
                // The dialog is created once and reused for later submits from this screen.
                submitDialog = new LoadingDialog(context, context.getResources().getString(R.string.is_start_room));
            }
            submitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Resets per-attempt state so flags from a failed try do not leak, and so tags are not
            // added twice when a submit is retried.
            selectedOrder = null;
            needVerify = false;
            hasExistingOrder = false;
            selectedTags.clear();
            try {
                // The click handlers already limit heads to 1 to 99, so this only catches values
                // set some other way.
                if (heads < 0 || heads > 100) {
                    return false;
                } else if (orders != null) {
                    logger.appendLine("ordersList is not null and size = " + orders.size());
                    // If several bookings are flagged, the last one in the list is used.
                    for (BookDetail order : orders) {
                        if (order.getAvailable() == true) {
                            selectedOrder = order;
                        }
                    }
                }

                // A type-10 booking whose subtitle matches this fixed code is not opened here; the
                // post step shows the verification toast.
                if (selectedOrder != null && selectedOrder.getTotal() == 10 && "rJX8tbL8".equals(selectedOrder.getSubtitle())) {
                    needVerify = true;
                    submitting = false;
                    return false;
                } else {
                    // 非拼桌时，桌台已有订单则不能开台
                    if (!partTable) {
                        // Only a shared table may take a second order; otherwise an existing order
                        // at the label stops the submit.
                        boolean isOpen = OrderChecker.hasOrderAtPosition(roomTable.getLabel());
                        if (isOpen) {
                            hasExistingOrder = true;
                            submitting = false;
                            return false;
                        }
                    }
                }

                List<DbOperation> dbOpers = new ArrayList<DbOperation>();

                // One id ties all rows together: the tagging targets, the position's orders_id and
                // the order's own id.
                String orderId = RandomStrings.randomString();
                // Tags are built first because buildOrder stores selectedTags, which this call
                // fills.
                buildTagOperations(dbOpers, orderId);

                orderPosition = buildPosition(orderId);

                DbOperation orderPositionOper = new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                        .put("id", orderPosition.getName()).put("orders_id", orderPosition.getCode())
                        .put("shop_id", Integer.valueOf(orderPosition.getCount())).put("position_name", orderPosition.getDetail())
                        .put("position_id", orderPosition.getLabel())
                        .put("sequences", Integer.valueOf(orderPosition.getQuantity())).build();
                dbOpers.add(orderPositionOper);

                // The timestamp is in milliseconds and is divided down to seconds, so 5,000 ms
                // becomes 5.
                SlotStatus status = timeService.getCurrentStatus();
                long timeNow = status.getTimestamp() / 1000;
                int timeSlot = status.getSlotId();
                BookDetail order = buildOrder(selectedOrder, timeSlot, timeNow, orderId);

                // A booked order whose number is null makes the submit fail without writing
                // anything.
                if (order != null && order.getNote() != null) {
                    DbOperation orderOper = new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("orders")
                            .put("id", order.getSummary())
                            .put("shop_id", Integer.valueOf(order.getRank())).put("order_num", order.getNote())
                            .put("order_type", Integer.valueOf(order.getTotal()))
                            .put("order_src", Integer.valueOf(order.getDepth()))
                            .put("order_sub_src", Build.SERIAL).put("client_id", "pos+:" + Build.SERIAL)
                            .put("heads", Integer.valueOf(order.getYear()))
                            .put("create_time", Integer.valueOf(order.getVolume()))
                            .put("order_date", Integer.valueOf(order.getHeight()))
                            .put("service_time_slot", Integer.valueOf(order.getCopies()))
                            .put("cust_name", order.getAuthor()).put("mobile", order.getPublisher())
                            .put("remark", order.getCode()).put("status", Integer.valueOf(order.getPageCount())).build();

                    dbOpers.add(orderOper);

                    // Credits the opening to the staff member passed in the "staff" extra, timed
                    // with the order's create time.
                    DbOperation.Builder performanceOper = new DbOperation.Builder(DbOperation.OpType.INSERT);
                    performanceOper.setTable("staff_performance");
                    performanceOper.put("id", RandomStrings.randomString());
                    performanceOper.put("shop_id", Integer.valueOf(shopId));
                    performanceOper.put("type", Integer.valueOf(11));
                    performanceOper.put("object_id", order.getSummary());
                    performanceOper.put("staff_id", staff.getHostname());
                    performanceOper.put("staff_num", staff.getModel());
                    performanceOper.put("staff_name", staff.getSerial());
                    performanceOper.put("op_time", Integer.valueOf(order.getVolume()));
                    dbOpers.add(performanceOper.build());

                    // When a booking was used, its own order row is moved to status 99 in the same
                    // batch.
                    if (selectedOrder != null) {
                        DbOperation.Builder oper = new DbOperation.Builder(DbOperation.OpType.UPDATE);
                        oper.setTable("orders").addTarget(selectedOrder.getSummary());
                        oper.put("status", Integer.valueOf(99));
                        dbOpers.add(oper.build());
                    }

                    // Attaches the order to the position so onPostExecute and the caller can reach
                    // it.
                    orderPosition.setOption(order);
                    logger.appendLine("order_position.id = " + orderPosition.getName() + ", order_position.name = " + orderPosition.getDetail()
                            + ", order_position.sequences = " + orderPosition.getQuantity());
                    logger.appendLine("order.id = " + order.getSummary() + ", order.num = " + order.getNote() + ", heads = " + order.getYear());
                    logger.writeLog();
                    // All rows go to the database in one call, and its result becomes the task's
                    // result.
                    return MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), dbOpers);
                } else {
                    return false;
                }
            } catch (Exception e) {
                submitting = false;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (submitDialog != null && isActivityAlive() && submitDialog.isShowing()) {
                submitDialog.dismiss();
            }

            // Failure clears the guard so the user can submit again, and picks the toast from the
            // flags set in the background.
            if (!result) {
                submitting = false;
                if (needVerify) {
                    ToastHelper.showToast(R.string.koubei_order_need_verify, OpenTableActivity.this,
                            OpenTableActivity.this.getClass().getCanonicalName());
                } else if (hasExistingOrder) {
                    ToastHelper.showToast(R.string.open_table_fail_exist_order, OpenTableActivity.this,
                            OpenTableActivity.this.getClass().getCanonicalName());
                } else {
                    ToastHelper.showToast(R.string.error_query, OpenTableActivity.this,
                            OpenTableActivity.this.getClass().getCanonicalName());
                }
            } else {

                List<BookOrder> removeOrders = new ArrayList<BookOrder>();

                // Removes table items whose order is the booking that was just used, since that
                // order row was closed.
                for (BookOrder item : roomTable.getItems()) {
                    BookDetail order = item.getOption();
                    if (order != null && selectedOrder != null && order.getSummary().equals(selectedOrder.getSummary())) {
                        removeOrders.add(item);
                    }
                }
                roomTable.getItems().removeAll(removeOrders);

                // The new position goes first in the table's items and the table takes its name
                // from the position.
                roomTable.getItems().add(0, orderPosition);
                roomTable.setCap(3);
                roomTable.setRemark(orderPosition.getDetail());

                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("roomtable", roomTable);
                bundle.putSerializable("orderPosition", orderPosition);
                bundle.putBoolean("openTableAndPlaceOrder", placeOrderAfterOpen);

                intent.putExtras(bundle);
                // Result code 10100 carries the updated table, the new position and the
                // place-order flag back to the caller.
                setResult(10100, intent);
                OpenTableActivity.this.finish();
            }
        }

    }
}
