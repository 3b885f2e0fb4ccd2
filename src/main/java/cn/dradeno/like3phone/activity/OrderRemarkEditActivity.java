/*
 * Lets the user edit an order's head count, free-text remark and tag values, then saves them to
 * the database in one batch. onCreate reads the shop id and serialized order from the intent and
 * starts a background load of the shelf groups and the order's saved tags. When the load finishes,
 * the handler copies the saved tags onto the groups and binds the list. List clicks open a dialog
 * chosen by the group level, and the dialog callbacks write back into the group at selectedIndex.
 * Confirm runs SaveTask, which returns the updated order to the caller.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderTagAdapter;
import cn.dradeno.like3phone.bean.book.BookDetail;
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
import cn.dradeno.like3phone.notify.NotifyUtil;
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
import cn.dradeno.like3phone.widget.keyboard.KeyboardTarget;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.select.MultiSelectDialog;
import cn.dradeno.like3phone.widget.model.Record;
import cn.dradeno.like3phone.widget.model.RecordImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 编辑订单页面
 *
 */
public class OrderRemarkEditActivity extends BaseActivity implements AdapterView.OnItemClickListener, MultiSelectDialog.OnSelectionListener, InputDialog.Callback, InputHandler,
        EditTextClickListener, KeyHandler.CodeListener {
    /**
     * Heads field; it only accepts key input after onTextClick switches it to edit mode and binds
     * it to keyHandler.
     */
    private CommonEditText headsEdit;
    private MyKeyboard keyboard;
    private EditKeyHandler keyHandler;
    private ScrollListView tagList;
    /**
     * Set by loadGroups on the executor thread and read on the main thread once message 0 arrives;
     * list positions index straight into it.
     */
    private List<ShelfGroup> groups;
    /**
     * The order being edited; its reviews hold the saved tag sections, and their hints are tagging
     * row ids.
     */
    private BookDetail orderDetail;
    private OrderTagAdapter tagAdapter;
    private int shopId;
    /**
     * Sections built by addInsertOps during a save; on success onSaved makes them the order's
     * reviews.
     */
    private List<Section> newSections = new ArrayList<Section>();
    private InputDialog inputDialog;
    private LoadingDialog loadingDialog;
    private EditorDialog textDialog;
    /**
     * Position of the last clicked group; onSelectionChanged, onEnter and submit all write into
     * groups.get(selectedIndex).
     */
    private int selectedIndex;
    private LinearLayout remarkLayout;
    private TextView remarkText;
    private EditorDialog remarkDialog;
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Parsed head count, set on confirm before SaveTask starts and read again in doInBackground.
     */
    private int heads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_order_remark);
        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a null check, so the caller must always pass both "shop_id"
        // and "orders".
        shopId = bundle.getInt("shop_id");
        orderDetail = (BookDetail) bundle.getSerializable("orders");
        initViews();
        // Views are set up first because the load ends by posting to the handler, which fills
        // tagList and headsEdit.
        loadGroups();
        PackageUtil.runInBackground(executor, "LikePhone.OrderRemarkEditActivity.ActionListener - show");
    }

    private void loadGroups() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Any exception here, including one from loading the order's tags after the groups
                // were already fetched, leaves groups as an empty list.
                try {
                    groups = AppState.getInstance().getShelfGroups();
                    // the order's saved tags, with their tagging ids (the table map's order has none)
                    orderDetail.setReviews(PosDataQuery.loadOrder(orderDetail.getSummary()).getReviews());
                } catch (Exception e) {
                    groups = new ArrayList<>();
                }
                // Message 0 moves the rest of the setup onto the main thread, where the adapter
                // and views are bound.
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.iv_confirm)).setOnClickListener(clickListener);
        headsEdit = (CommonEditText) findViewById(R.id.et_heads);
        // The field starts read-only; a tap reaches onTextClick through the item-touch listener
        // set below.
        headsEdit.setTextColor(getResources().getColor(R.color.gray_64));
        headsEdit.setEditMode(false);
        headsEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        headsEdit.setOnItemTouchListener(this);
        keyboard = (MyKeyboard) findViewById(R.id.my_keyboard);
        // The custom keyboard gets clear, cancel and confirm keys; confirm and cancel arrive as
        // codes in onCode.
        List<Key> keyList = new ArrayList<Key>(3);
        keyList.add(KeyDefinitions.CLEAR_KEY);
        keyList.add(KeyDefinitions.CANCEL_KEY);
        keyList.add(KeyDefinitions.CONFIRM_KEY);
        KeyboardLayouts.showNumpadAndQwerty(keyboard, keyList, 150001);
        // keyHandler sends key presses to whichever target is set; onTextClick sets it and
        // hideKeyboard clears it.
        keyHandler = new EditKeyHandler(keyboard);
        keyHandler.setCodeListener(this);
        tagList = (ScrollListView) findViewById(R.id.lv_tag);
        tagList.setOnItemClickListener(this);
        remarkLayout = (LinearLayout) findViewById(R.id.order_remark_linear);
        remarkLayout.setOnClickListener(clickListener);
        remarkText = (TextView) findViewById(R.id.order_remark);
    }

    @Override
    public void onBackPressed() {
        // The background call runs before finish() so it is issued even though the activity then
        // closes.
        PackageUtil.runInBackground(executor, "LikePhone.OrderRemarkEditActivity.ActionListener - dismiss");
        finish();
        super.onBackPressed();
    }

    /**
     * 单击事件监听器
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View view) {
            // The listener is debounced, so fast repeated taps on confirm should not start a
            // second SaveTask.
            switch (view.getId()) {
                case R.id.iv_back:
                    PackageUtil.runInBackground(executor, "LikePhone.OrderRemarkEditActivity.ActionListener - dismiss");
                    finish();
                    break;
                case R.id.iv_confirm:
                    // The remark and parsed year are written to orderDetail before the range
                    // check, so they stay on it even when the toast is shown and nothing is saved.
                    try {
                        orderDetail.setCode(remarkText.getText().toString());
                        orderDetail.setYear(Integer.parseInt(headsEdit.getText().toString()));
                        heads = Integer.valueOf(headsEdit.getText());
                        // Only 1 to 99 is saved: "0" and "100" toast, and non-numeric text such as
                        // "abc" throws NumberFormatException and shows the same toast through the
                        // catch.
                        if (heads >= 1 && heads <= 99) {
                            new SaveTask().execute();
                        } else {
                            ToastHelper.showToast(getResources().getString(R.string.input_integer), OrderRemarkEditActivity.this, OrderRemarkEditActivity.this.getClass().getCanonicalName());
                        }

                    } catch (Exception e) {
                        ToastHelper.showToast(getResources().getString(R.string.input_integer), OrderRemarkEditActivity.this, OrderRemarkEditActivity.this.getClass().getCanonicalName());
                    }
                    break;
                case R.id.order_remark_linear:
                    hideKeyboard();
                    // The remark dialog is created once and reused; hint, text and handler are set
                    // again on every open.
                    if (remarkDialog == null) {
                        remarkDialog = new EditorDialog(OrderRemarkEditActivity.this);
                    }
                    remarkDialog.setHint(getResources().getString(R.string.input_order_remark));
                    String remark = remarkText.getText().toString();
                    remarkDialog.setText(remark);
                    remarkDialog.setHandler(new InputHandler() {

                        // Any remark is accepted here, unlike the shelf-group text dialog, which
                        // calls validate and caps input at 128 characters.
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void submit(String input) {
                            remarkText.setText(input);
                            // The dialog is dismissed only while it is showing and the activity is
                            // not finishing.
                            if (remarkDialog != null && (remarkDialog.isShowing() && OrderRemarkEditActivity.this.isAlive())) {
                                remarkDialog.dismiss();
                            }
                        }

                    });
                    remarkDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 修改订单保存数据操作
     *
     */
    private class SaveTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Copy of the order's tags taken before the save clears them, so onSaved can restore them
         * if the write fails.
         */
        private List<Section> oldReviews;

        @Override
        protected void onPreExecute() {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(OrderRemarkEditActivity.this, getResources().getString(R.string.order_remark_ing));
            }
            // Shown on the main thread before doInBackground; onSaved dismisses it whatever the
            // result.
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            oldReviews = new ArrayList<Section>(orderDetail.getReviews());
            // newSections is cleared so a retry after a failed save does not carry over sections
            // from the earlier attempt.
            newSections.clear();
            // Confirm only starts the task for 1 to 99, so this wider 0 to 100 check always passes
            // when reached from there.
            if (heads >= 0 && heads <= 100) {
                // The order update comes first, then soft deletes of the old taggings, then the
                // new tag and tagging inserts, all passed to one database call.
                List<DbOperation> ops = new ArrayList<DbOperation>();
                DbOperation.Builder op = new DbOperation.Builder(DbOperation.OpType.UPDATE);
                op.setTable("orders");
                op.addTarget(orderDetail.getSummary());
                op.put("heads", orderDetail.getYear());
                op.put("remark", orderDetail.getCode());
                ops.add(op.build());
                addDeleteOps(ops, orderDetail.getReviews());
                // The reviews are cleared once their delete ops are built; the new sections are
                // attached in onSaved on the main thread.
                orderDetail.getReviews().clear();
                addInsertOps(ops, orderDetail.getSummary());
                result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), ops);
                if (result) {
                    try {
                        // A failure while filling the order source is only logged to a file; the
                        // save still counts as successful.
                        OrderChecker.fillOrderSource(orderDetail);
                    } catch (Exception e) {
                        FileLogger logger = new FileLogger("OrderRemarkEditActivityERR");
                        logger.appendException(e);
                        logger.writeLog();
                    }
                    // The change notification goes out only for orders that OrderChecker reports
                    // as holding a type-twelve item.
                    if (OrderChecker.hasTypeTwelveItem(orderDetail)) {
                        NotifyUtil.notifyOrderInfoChange(orderDetail.getSubtitle(), orderDetail, shopId);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaved(result);
        }

        /**
         * Runs on the main thread through onPostExecute, so it may touch views and finish the
         * activity.
         */
        protected void onSaved(Boolean isSuccess) {
            if (loadingDialog != null && (loadingDialog.isShowing() && isAlive())) {
                loadingDialog.dismiss();
            }
            // This runs whether or not the save succeeded; after a failure the order's review
            // list gets its old sections back.
            orderDetail.getReviews().clear();
            // On success the reviews become the freshly inserted sections, whose hints are the new
            // tagging ids, so the next edit of this order soft-deletes the right rows.
            orderDetail.getReviews().addAll(isSuccess ? newSections : oldReviews);
            if (!isSuccess) {
                ToastHelper.showToast(getResources().getString(R.string.edit_order_remark_fail), OrderRemarkEditActivity.this, OrderRemarkEditActivity.this.getClass().getCanonicalName());
            } else {
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("orders", orderDetail);
                intent.putExtras(bundle);
                // The updated order goes back to the caller under the "orders" extra with result
                // code 14006; on failure the activity stays open for another try.
                setResult(14006, intent);
                finish();
            }
        }

    }

    /**
     * Each existing tag section becomes an UPDATE of its tagging row (id = section hint) setting
     * deleted to 1, so rows are soft-deleted and not removed; the same list is returned.
     */
    private List<DbOperation> addDeleteOps(List<DbOperation> ops, List<Section> secs) {
        for (Section s : secs) {
            DbOperation.Builder op = new DbOperation.Builder(DbOperation.OpType.UPDATE);
            op.setTable("tagging");
            op.addTarget(s.getHint());
            op.put("deleted", 1);
            ops.add(op.build());
        }

        return ops;
    }

    /**
     * Builds INSERT ops for the current group state and records a matching section in newSections
     * for each tagging row.
     */
    private List<DbOperation> addInsertOps(List<DbOperation> ops, String orderId) {
        DbOperation.Builder op;

        // 属性
        for (ShelfGroup item : groups) {
            // Level 0 and 1 groups link existing tags: each enabled entry gets only a tagging row
            // whose tag_id is the entry's name.
            if (item.getLevel() == 0 || item.getLevel() == 1) {
                for (Section info : item.getEntries()) {
                    if (info.getEnabled()) {
                        // A new random tagging id is written into the shared entry's hint, so the
                        // section added to newSections carries the id of the row being inserted.
                        info.setHint(RandomStrings.randomString());
                        newSections.add(info);
                        op = new DbOperation.Builder(DbOperation.OpType.INSERT);
                        op.setTable("tagging");
                        op.put("id", info.getHint());
                        op.put("shop_id", shopId);
                        op.put("tag_id", info.getName());
                        op.put("target_id", orderId);
                        op.put("target_type", 2);
                        ops.add(op.build());
                    }
                }
            } else {
                // Other levels store a value: a group with non-empty notes gets a new tag row plus
                // a tagging row linking it to the order, and an empty group gets nothing.
                if (!item.getNotes().isEmpty()) {
                    String tagId = RandomStrings.randomString();
                    String id = RandomStrings.randomString();
                    Section info = new Section();
                    info.setName(tagId);
                    // The group level is kept in the section's order, and the group name in its
                    // slug, which the handler later matches against group names.
                    info.setOrder(item.getLevel());
                    info.setHint(id);
                    info.setSlug(item.getName());
                    op = new DbOperation.Builder(DbOperation.OpType.INSERT);
                    op.setTable("tag");
                    op.put("id", tagId);
                    op.put("shop_id", shopId);
                    op.put("tag_group_id", item.getName());
                    // The value column follows the level: 2 text, 3 number, 4 date; any other
                    // level still gets a tag row, with no value column set.
                    if (item.getLevel() == 2) {
                        op.put("value_text", item.getNotes());
                        info.setUrl(item.getNotes());
                    } else if (item.getLevel() == 3) {
                        op.put("value_number", item.getNotes());
                        // Double.valueOf runs before the ops reach the database, so notes that are
                        // not a number throw out of doInBackground.
                        info.setDistance(Double.valueOf(item.getNotes()));
                    } else if (item.getLevel() == 4) {
                        op.put("value_date", item.getNotes());
                        // dates are kept as yyyy-MM-dd, the numeric form has no dashes
                        info.setMinutes(Integer.parseInt(item.getNotes().replace("-", "")));
                    }

                    ops.add(op.build());
                    op = new DbOperation.Builder(DbOperation.OpType.INSERT);
                    op.setTable("tagging");
                    op.put("id", id);
                    op.put("shop_id", shopId);
                    op.put("tag_id", tagId);
                    op.put("target_id", orderId);
                    op.put("target_type", 2);
                    ops.add(op.build());
                    // The section gets the random tag id as its name and the tagging id as its
                    // hint, mirroring the two rows inserted for it.
                    newSections.add(info);
                }
            }

        }
        return ops;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSelectionChanged(List<? extends Record> selections) {
        // Collects only the entries of the group opened in onItemClick; groups with null entries
        // are skipped.
        List<Section> shelfItems = new ArrayList<Section>();
        for (ShelfGroup item : groups) {
            if (item.getEntries() != null) {
                // Only the clicked group's entries are switched.
                if (item == groups.get(selectedIndex)) {
                    shelfItems.addAll(item.getEntries());
                }
            }
        }
        // Everything is cleared first, so an entry missing from the selections ends up disabled.
        for (Section item : shelfItems) {
            item.setEnabled(false);
        }
        for (int i = 0; i < selections.size(); i++) {
            for (Section item : shelfItems) {
                // Selections are matched to entries by entry name, the same value passed as the
                // record title in onItemClick.
                if (item.getName().equals(selections.get(i).getTitle())) {
                    item.setEnabled(selections.get(i).isChecked());
                }
            }
        }
        tagAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean validate(String input) {
        // Handler check for the text dialog: up to 128 characters is accepted, and longer input
        // shows a toast and is rejected.
        if (input.length() <= 128) {
            return true;
        }
        ToastHelper.showToast(R.string.input_length_error, OrderRemarkEditActivity.this, getClass().getCanonicalName());
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard();
        ShelfGroup item = groups.get(position);
        // Stored before the dialog opens because the dialog callbacks only see the input, not the
        // group.
        selectedIndex = position;
        if (item.getLevel() == 0 || item.getLevel() == 1) {
            List<Record> records = new ArrayList<Record>();
            for (Section info : item.getEntries()) {
                // Each record carries the entry name as title, its description and its current
                // enabled state, so the dialog opens with the saved choices ticked.
                RecordImpl record = new RecordImpl(info.getName(), info.getDescription(), info.getEnabled(), "");
                records.add(record);
            }
            MultiSelectDialog multiSelectDialog = new MultiSelectDialog(this, records, item.getLevel());
            multiSelectDialog.setOnSelectionListener(this);
            multiSelectDialog.show();
        } else if (item.getLevel() == 2) {
            if (textDialog == null) {
                textDialog = new EditorDialog(this);
            }
            textDialog.setHint(getResources().getString(R.string.input_text));
            textDialog.setText(item.getNotes());
            textDialog.setHandler(this);
            textDialog.show();
        } else if (item.getLevel() == 3 || item.getLevel() == 4) {
            if (inputDialog == null) {
                inputDialog = new InputDialog(this);
            }
            if (item.getLevel() == 3) {
                inputDialog.setHint(getResources().getString(R.string.input_num));
            } else if (item.getLevel() == 4) {
                inputDialog.setHint(getResources().getString(R.string.input_time));
            }
            // Dates are edited as plain digits: notes "1234-56-78" show as 12345678, and onEnter
            // adds the dashes back.
            inputDialog.setText(item.getNotes().replace("-", ""));
            MyKeyboard keyboard = inputDialog.getKeyboard();
            List<Key> keyList = new ArrayList<Key>();
            keyList.add(KeyDefinitions.CLEAR_KEY);
            keyList.add(KeyDefinitions.CANCEL_KEY);
            keyList.add(KeyDefinitions.CONFIRM_KEY);
            KeyboardLayouts.showNumpad(keyboard, keyList);
            inputDialog.setListener(this);
            inputDialog.show();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onEnter(CommonEditText target) {
        String input = target.getText();
        // The level of the group opened last decides how the typed digits are checked and stored.
        if (groups.get(selectedIndex).getLevel() == 3) {
            try {
                // The value must parse as an int, so empty input, or a number above the int range,
                // is rejected with the number error.
                Integer.parseInt(input);
                if (input.length() > 128) {
                    ToastHelper.showToast(R.string.input_number_error, OrderRemarkEditActivity.this, getClass().getCanonicalName());
                    return;
                }
            } catch (NumberFormatException ex) {
                ToastHelper.showToast(R.string.input_number_error, OrderRemarkEditActivity.this, getClass().getCanonicalName());
                return;
            }
            groups.get(selectedIndex).setNotes(input);
        } else if (groups.get(selectedIndex).getLevel() == 4) {
            StringBuffer sb = new StringBuffer();
            // An empty date clears the group's value, so addInsertOps writes no tag for it.
            if (input.isEmpty()) {
                sb.append("");
            } else {
                try {
                    Integer.parseInt(input);
                } catch (NumberFormatException ex) {
                    ToastHelper.showToast(R.string.input_time_error, OrderRemarkEditActivity.this, getClass().getCanonicalName());
                    return;
                }
                // Only exactly 8 digits are accepted and split 4-2-2, for example "12345678"
                // becomes "1234-56-78"; the digits are not checked as a real calendar date.
                if (input.length() == 8) {
                    sb.append(input.substring(0, 4)).append("-").append(input.substring(4, 6)).append("-").append(input.substring(6));
                } else {
                    ToastHelper.showToast(R.string.input_time_error, OrderRemarkEditActivity.this, getClass().getCanonicalName());
                    return;
                }
            }
            groups.get(selectedIndex).setNotes(sb.toString());
        }
        tagAdapter.notifyDataSetChanged();
        // The dialog closes only after a value is accepted; the early returns leave it open for
        // correction.
        if (inputDialog != null && (inputDialog.isShowing() && isAlive())) {
            inputDialog.dismiss();
        }
    }

    private boolean isAlive() {
        // Only isFinishing() decides here, since this is never null inside an instance method.
        return this != null && !isFinishing();
    }

    @Override
    public void onTextClick(CommonEditText target) {
        // Tapping the heads field makes it editable and points the custom keyboard at it until
        // hideKeyboard undoes both.
        headsEdit.setEditMode(true);
        keyHandler.setTarget(headsEdit);
        keyboard.setVisibility(View.VISIBLE);
    }

    @Override
    public void submit(String input) {
        // Callback from the text dialog after validate passes; it stores the text as the selected
        // group's notes and refreshes the list.
        groups.get(selectedIndex).setNotes(input);
        tagAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The order's tag sections loaded in loadGroups; entries are matched to them
                    // by name.
                    List<Section> shelfItems = orderDetail.getReviews();
                    List<Section> groupItems = new ArrayList<Section>();
                    // The groups are the app's shared copy: what an earlier order left in them
                    // goes first.
                    for (ShelfGroup item : groups) {
                        item.setNotes("");
                        for (Section info : item.getEntries()) {
                            info.setEnabled(false);
                        }
                        groupItems.addAll(item.getEntries());
                    }
                    // Each saved tag enables the group entry with the same name and copies its
                    // description, value fields and order onto it.
                    for (Section item : shelfItems) {
                        for (Section info : groupItems) {
                            if (item.getName().equals(info.getName())) {
                                info.setDescription(item.getDescription());
                                info.setMinutes(item.getMinutes());
                                info.setDistance(item.getDistance());
                                info.setUrl(item.getUrl());
                                info.setEnabled(true);
                                info.setOrder(item.getOrder());
                            }
                        }
                    }
                    // A level 2 to 4 group shows the value of the order's tag of that group (text,
                    // number, or the date as yyyy-MM-dd), as addInsertOps writes it back.
                    for (ShelfGroup item : groups) {
                        for (Section info : shelfItems) {
                            // Only groups at level 2 or above take a value, from the saved section
                            // whose slug equals the group name.
                            if (item.getLevel() >= 2 && item.getName().equals(info.getSlug())) {
                                int date = info.getMinutes();
                                // Level 3 casts the stored double to long, so 12.7 shows as "12";
                                // minutes 12345678 splits by division into "1234-56-78".
                                item.setNotes(item.getLevel() == 2 ? info.getUrl() : item.getLevel() == 3 ? String.valueOf((long) info.getDistance())
                                        : String.format(Locale.US, "%04d-%02d-%02d", date / 10000, date / 100 % 100, date % 100));
                            }
                        }
                    }
                    // A new adapter is built on each load over the same groups list, which the
                    // dialog callbacks later change in place.
                    tagAdapter = new OrderTagAdapter(OrderRemarkEditActivity.this, groups);
                    tagList.setAdapter(tagAdapter);
                    headsEdit.setText(String.valueOf(orderDetail.getYear()));
                    // The remark view keeps its layout text unless the order has a non-empty
                    // remark.
                    if (orderDetail.getCode() != null && !orderDetail.getCode().isEmpty()) {
                        remarkText.setText(orderDetail.getCode());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCode(MyKeyboard keyboard, int code) {
        switch (code) {
            // Code 2 from the custom keyboard hides it; all other codes are ignored here.
            case 2:
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    /**
     * Undoes onTextClick: hides the keyboard, makes the heads field read-only again and detaches
     * the key handler so further keys go nowhere.
     */
    private void hideKeyboard() {
        keyboard.setVisibility(View.GONE);
        headsEdit.setEditMode(false);
        keyHandler.setTarget((KeyboardTarget) null);
    }

}
