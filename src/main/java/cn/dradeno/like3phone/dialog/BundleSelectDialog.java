/*
 * A dialog for composing one combo bundle out of its groups and writing the result into the
 * Product's extras as a flat list of order entries. The constructor copies the variants into
 * groups and, when selectedIndex is not -1, restores earlier remarks and counts onto them.
 * BundleAdapter then renders one row per group, and OptionCallback handles taps on those rows. A
 * tap either swaps the item in a slot through a MultiSelectDialog, or opens the showOptions popup
 * for options, remark and call-up. Confirm checks isSelectionComplete, and submitOrder then
 * replaces the edited entries with buildOrderItems output before notifying the OnConfirmListener.
 */
package cn.dradeno.like3phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.BundleItemAdapter;
import cn.dradeno.like3phone.adapter.BundleItemAdapter.OnBundleClickListener;
import cn.dradeno.like3phone.adapter.OptionAdapter;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.NoScrollGridView;
import cn.dradeno.like3phone.widget.select.MultiSelectDialog;
import cn.dradeno.like3phone.widget.select.MultiSelectDialog.OnSelectionListener;
import cn.dradeno.like3phone.widget.input.EditorDialog;
import cn.dradeno.like3phone.widget.input.InputHandler;
import cn.dradeno.like3phone.widget.model.Record;
import cn.dradeno.like3phone.widget.model.RecordImpl;

import java.util.ArrayList;
import java.util.List;

public class BundleSelectDialog extends Dialog implements View.OnClickListener {

    private ImageView confirmButton;
    private ImageView backButton;
    /**
     * Cast to Product in the constructor (when selectedIndex is not -1) and in submitOrder, so it
     * must be a Product in those paths.
     */
    private Listable bundle;
    private TextView nameView;
    private ListView bundleList;
    private BundleAdapter adapter;
    /**
     * Holds the results of variant.copy() rather than the caller's variants, and all edits in this
     * dialog go to these copies.
     */
    private List<Variant> groups = new ArrayList<Variant>();
    private Context context;
    /**
     * The quote list of the open popup. showOptions sets it, and optionClickListener indexes it by
     * grid position.
     */
    private List<Quote> options = new ArrayList<Quote>();

    /**
     * 103 takes the edit path: it reuses order.getKey() as the root key and removes the
     * selectedIndex-th bundle before re-adding it. 102 increments the product discount on submit.
     */
    private int mode;
    /**
     * Index among the level-30 roots in the product extras. A value of -1 skips the restore step
     * in the constructor.
     */
    private int selectedIndex;

    public BundleSelectDialog(Context context, List<Variant> variants, Listable bundle, int mode, int selectedIndex, Item order) {
        super(context, R.style.dialog);
        this.context = context;
        this.bundle = bundle;
        this.mode = mode;
        this.selectedIndex = selectedIndex;
        this.order = order;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dialog_bundle_select, null);

        // Each Variant is copied, so the selection state below never touches the passed variants.
        for (Variant variant : variants) {
            groups.add(variant.copy());
        }

        // When editing, remarks and counts already stored on the edited bundle's level-41 extras
        // are copied back onto the attributes, of every section, whose note matches the extra's
        // name. selectedIndex counts combo instances (level-30 roots), not sections.
        if (selectedIndex != -1) {

            List<CartLine> attributes = new ArrayList<CartLine>();
            for (Variant group : groups) {
                attributes.addAll(group.getAttributes());
            }

            List<GoodsItem> goods = ((Product) bundle).getExtras();

            for (CartLine the : attributes) {

                // Starts at -1, so the first level-30 root raises it to 0. With extras [root, a,
                // root, b] and selectedIndex 1, only b can match.
                int total = -1;

                for (GoodsItem item : goods) {

                    if (item.getLevel() == 30) {

                        ++total;
                    }

                    if (total == selectedIndex && the.getNote().equals(item.getName()) && item.getLevel() == 41) {

                        the.setComment(item.getDetail());
                        the.setCount(item.getQuantity());
                    }
                }
            }
        }

        nameView = (TextView) view.findViewById(R.id.bundle_name);
        nameView.setText(bundle.getTitle());

        backButton = view.findViewById(R.id.back); // 返回按钮
        backButton.setOnClickListener(this);
        confirmButton = view.findViewById(R.id.confirm); // 提交按钮
        confirmButton.setOnClickListener(this);

        bundleList = (ListView) view.findViewById(R.id.bundle_list);
        adapter = new BundleAdapter();
        bundleList.setAdapter(adapter);

        // The view is attached last, after every child has been looked up and wired from the
        // inflated tree.
        setContentView(view);
    }

    private PopupWindow popup;
    private TextView optionNameView;
    private Item order;
    /**
     * groupIndex and optionIndex record which slot the open popup edits. btn_remove and verify in
     * onClick read them, so they always refer to the most recent showOptions call.
     */
    private int groupIndex;
    private int optionIndex;
    private OptionAdapter optionAdapter;
    private LinearLayout optionLinear;
    private TextView remarkView;
    private RelativeLayout remarkLayout;
    private CheckBox callUpBox;
    private TextView verifyView;
    private TextView emptyView;

    /**
     * Stores the popup's target slot in fields, shows a full-screen popup over the dialog, and
     * fills the popup from the chosen CartLine: call-up box, remark text and the option grid.
     * Nothing is written back until verify or btn_remove is clicked.
     */
    private void showOptions(List<Quote> quotes, String name, int groupIndex, int optionIndex) {

        this.options = quotes;
        this.groupIndex = groupIndex;
        this.optionIndex = optionIndex;

        View view = View.inflate(context, R.layout.bundle_option, null);
        // The final true makes the popup focusable, so it takes the touches while it is shown.
        // empty_view dismisses it.
        this.popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable());
        this.popup.setAnimationStyle(R.style.PopupAnimation);
        this.popup.showAtLocation((View) BundleSelectDialog.this.findViewById(R.id.dialog_bundle_linear), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        BundleSelectDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        optionNameView = view.findViewById(R.id.tv_name);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(this);

        Variant variant = groups.get(groupIndex);
        CartLine commodity;

        // Fixed groups (stock 0) read from alternatives when optionIndex falls inside that list,
        // and from attributes otherwise. Optional groups always read alternatives.
        if (variant.getStock() == 0) {

            if (variant.getAlternatives().size() > optionIndex) {

                commodity = variant.getAlternatives().get(optionIndex);
            } else {

                commodity = variant.getAttributes().get(optionIndex);
            }
        } else {

            commodity = variant.getAlternatives().get(optionIndex);
        }

        Button removeButton = view.findViewById(R.id.btn_remove);
        callUpBox = view.findViewById(R.id.call_up);

        // A count of exactly 1 means call-up is on. verify stores 1 or 0 back, depending on the
        // box.
        if (commodity.getCount() == 1) {

            callUpBox.setChecked(true);
        } else {

            callUpBox.setChecked(false);
        }

        remarkLayout = (RelativeLayout) view.findViewById(R.id.remark_layout);
        remarkLayout.setOnClickListener(null);
        remarkView = (TextView) view.findViewById(R.id.remark);

        remarkView.setText(commodity.getComment());

        verifyView = view.findViewById(R.id.verify);

        verifyView.setOnClickListener(this);

        remarkLayout = (RelativeLayout) view.findViewById(R.id.remark_layout);
        remarkLayout.setOnClickListener(this);

        optionLinear = (LinearLayout) view.findViewById(R.id.option_linear);

        // An empty quote list hides the whole option section, but the remark and call-up controls
        // stay.
        if (quotes.isEmpty()) {

            optionLinear.setVisibility(View.GONE);
        }

        NoScrollGridView optionGrid = (NoScrollGridView) view.findViewById(R.id.option_gridview);
        optionAdapter = new OptionAdapter(context, quotes);
        optionGrid.setAdapter(optionAdapter);
        optionGrid.setOnItemClickListener(optionClickListener);
        optionNameView.setText(name);

        if (mode == 103) {


        }

        removeButton.setOnClickListener(this);
    }

    /**
     * Quotes with the same non-empty currency act as one group. Selecting one clears any other
     * selected quote in that group, and quotes with an empty currency toggle on their own.
     */
    AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Quote quote = options.get(position);

            // This stops the last selected quote of a required group from being deselected.
            if (isSoleSelection(quote, options)) return;

            String currency = quote.getCurrency();

            for (Quote element : options) {

                if (element.getCurrency().equals(currency) && !TextUtils.isEmpty(currency)) {

                    if (element.getClosed() && element != quote) {

                        element.setClosed(false);
                    }
                }
            }

            // Toggles the tapped quote. If it was off, the loop above has already cleared its
            // group, so it becomes the only one selected.
            quote.setClosed(!quote.getClosed());
            optionAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns true only when three things hold: the quote's group contains an option with volume
     * 1, no other quote in the group is selected, and this quote is selected. For example, with
     * group "A" holding x (volume 1, selected) and y (unselected), tapping x returns true and the
     * click is ignored. An empty currency never yields true.
     */
    private boolean isSoleSelection(Quote quote, List<Quote> options) {

        String currency = quote.getCurrency();

        boolean soleOption = false;

        if (!TextUtils.isEmpty(currency)) {

            for (Quote option : options) {

                if (option.getCurrency().equals(currency) && option.getVolume() == 1) {

                    soleOption = true;
                }
            }
        }

        boolean selected = false;

        for (Quote option : options) {

            if (quote != option && option.getCurrency().equals(currency) && option.getClosed()) {

                selected = true;
            }
        }

        if (soleOption && !selected && quote.getClosed()) return true;

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back: {
                dismiss();
                break;
            }

            case R.id.empty_view: {

                popup.dismiss();
                break;
            }

            case R.id.btn_remove: {

                // Fixed groups cannot lose items, so the popup stays open and only a toast is
                // shown.
                if (groups.get(groupIndex).getStock() == 0) {

                    ToastHelper.showToast(context.getResources().getString(R.string.food_allow_delete), context,
                            context.getClass().getCanonicalName());

                    break;
                }

                popup.dismiss();

                // The removed item is replaced by an empty CartLine at the same index. This keeps
                // slot positions stable and makes isSelectionComplete fail until the slot is
                // filled again.
                groups.get(groupIndex).getAlternatives().remove(optionIndex);
                groups.get(groupIndex).getAlternatives().add(optionIndex, new CartLine());

                adapter.notifyDataSetChanged();
                break;
            }

            case R.id.remark_layout: {

                EditorDialog editor = new EditorDialog(context);
                editor.setHint(context.getResources().getString(R.string.input_remark));
                editor.setText(remarkView.getText().toString());

                // The editor only updates the popup's text. The remark reaches the CartLine only
                // when verify is clicked.
                editor.setHandler(new InputHandler() {

                    @Override
                    public boolean validate(String input) {

                        // Remarks longer than 128 characters are rejected.
                        return input.length() <= 128;
                    }

                    @Override
                    public void submit(String input) {

                        remarkView.setText(input);
                    }
                });

                editor.show();
                break;
            }

            // Writes the popup's remark and call-up state into the slot, as count 1 or 0. For
            // fixed groups the target list depends on mode: alternatives in mode 103, attributes
            // otherwise.
            case R.id.verify: {

                int find = 1;

                Variant variant = groups.get(groupIndex);

                if (variant.getStock() == 0) {

                    if (mode == 103) {

                        variant.getAlternatives().get(optionIndex).setComment(remarkView.getText().toString());
                        variant.getAlternatives().get(optionIndex).setCount(callUpBox.isChecked() ? find : 0);
                    } else {

                        variant.getAttributes().get(optionIndex).setComment(remarkView.getText().toString());
                        variant.getAttributes().get(optionIndex).setCount(callUpBox.isChecked() ? find : 0);
                    }
                } else {

                    variant.getAlternatives().get(optionIndex).setCount(callUpBox.isChecked() ? find : 0);
                    variant.getAlternatives().get(optionIndex).setComment(remarkView.getText().toString());
                }

                this.popup.dismiss();
                break;
            }

            case R.id.confirm: {

                // Every slot of each optional group must hold an item with a non-empty code before
                // anything is written.
                if (isSelectionComplete()) {

                    submitOrder();
                } else {

                    ToastHelper.showToast(context.getResources().getString(R.string.select_no_food), context,
                            context.getClass().getCanonicalName());
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds one level-30 root for the bundle. Each selected item gets a level-41 entry whose
     * comment holds the root key, and each selected option gets a level-42 entry whose comment
     * holds the item key. Option prices are then added into the item and root offsets, and the
     * root's total is split among the items.
     */
    private List<GoodsItem> buildOrderItems() {

        List<GoodsItem> goods = new ArrayList<GoodsItem>();

        // Every new bundle gets a fresh random key, and mode 103 replaces it with the edited
        // entry's key.
        String identity = RandomStrings.randomString();
        GoodsItem root = new GoodsItem();
        if (mode == 103) {
            identity = order.getKey();
        }
        root.setKey(identity);
        root.setMemo("");
        root.setCode(bundle.getDescription());
        root.setExtra(bundle.getThumbnail());

        root.setName(bundle.getCode());
        root.setCaption(bundle.getTitle());

        // All three of length, height and width start at the bundle price. Height and width later
        // have the summed offset added.
        root.setLength(bundle.getPrice());
        root.setHeight(bundle.getPrice());
        root.setWidth(bundle.getPrice());

        root.setLevel(30);
        root.setPriority(1);
        root.setScale(1d);
        root.setOwner(bundle.getCode());

        goods.add(root);

        double offset = 0;

        for (Variant the : groups) {

            List<CartLine> commodities;

            int stock = the.getStock();

            // Fixed groups contribute all their attributes, and optional groups contribute only
            // the chosen alternatives.
            if (stock == 0) {

                commodities = the.getAttributes();
            } else {

                commodities = the.getAlternatives();
            }

            if (mode == 103 && stock == 0) {

                commodities = the.getAlternatives();

                for (CartLine source : commodities) {

                    for (CartLine target : the.getAlternatives()) {

                        if (source.getNote().equals(target.getNote())) {

                            target.setCount(source.getCount());
                            target.setComment(source.getComment());
                        }
                    }
                }
            }

            // The loop variable named bundle hides the field of the same name, so inside the loop
            // bundle is the CartLine.
            for (CartLine bundle : commodities) {

                String identify = RandomStrings.randomString();

                GoodsItem each = new GoodsItem();
                each.setKey(identify);
                each.setCode(bundle.getBundle().getDescription());
                each.setExtra(bundle.getBundle().getThumbnail());
                each.setName(bundle.getNote());

                StringBuffer name = new StringBuffer();
                StringBuffer rating = new StringBuffer();

                name.append(bundle.getBundle().getTitle()).append("/");

                // The caption is built from the title plus the suffix of every attachment that is
                // visible or whose label equals the line's size. The ratings of those attachments
                // are concatenated in the same pass.
                for (Listing sole : bundle.getBundle().getAttachments()) {

                    if (sole.getVisible() || sole.getLabel().equals(bundle.getSize())) {

                        name.append(sole.getSuffix());
                        rating.append(sole.getRating());

                        each.setTitle(sole.getCategory());
                    }
                }

                each.setComment(identity);
                each.setMemo("");

                each.setCaption(name.toString());

                // The concatenated ratings are parsed as a single number. Double.valueOf throws
                // NumberFormatException if the text is not numeric.
                if (!rating.toString().isEmpty()) {

                    each.setLength(Double.valueOf(rating.toString()));
                }

                each.setPriority(bundle.getPosition());
                each.setScale(1d);
                each.setLevel(41);

                each.setQuantity(bundle.getCount());
                each.setDetail(bundle.getComment());

                // The unit price becomes the item's starting offset and is added to the
                // bundle-wide offset.
                double base = bundle.getUnitPrice();

                each.setOffset(bundle.getUnitPrice());

                each.setOwner(bundle.getBundle().getCode());

                offset += base;

                goods.add(each);

                double size = 0;

                for (Listing sole : bundle.getBundle().getAttachments()) {

                    if (sole.getVisible()) {

                        each.setNote(sole.getSizeLabel());

                        // Each selected quote of a visible attachment becomes a level-42 child
                        // entry. Its bid times the line's position is added to both the item's
                        // size and the bundle's offset.
                        for (Quote optional : sole.getFilters()) {

                            if (optional.getClosed()) {

                                GoodsItem extra = new GoodsItem();

                                extra.setKey(RandomStrings.randomString());
                                extra.setMemo("");

                                extra.setLevel(42);
                                extra.setComment(identify);

                                extra.setName(optional.getSymbol());
                                extra.setCaption(optional.getSource());
                                extra.setLength(optional.getBid());
                                extra.setPriority(1);
                                extra.setScale(bundle.getPosition());

                                goods.add(extra);

                                size += optional.getBid() * bundle.getPosition();

                                offset += optional.getBid() * bundle.getPosition();
                            }
                        }
                    }
                }

                // The item's offset ends as its unit price plus its option total. For example, a
                // unit price of 2 with one option bid of 1.5 at position 2 gives 5.
                each.setOffset(each.getOffset() + size);
            }
        }

        root.setOffset(offset);

        // Height and width now equal the bundle price plus all item and option surcharges.
        root.setHeight(root.getHeight() + root.getOffset());
        root.setWidth(root.getWidth() + root.getOffset());

        root.setLength(root.getLength());

        double height = root.getHeight();

        // The sum is the weight of every level-41 item: (length + offset) × priority.
        double sum = 0;

        for (GoodsItem each : goods) {

            if (each.getLevel() == 41) {

                sum += (each.getLength() + each.getOffset()) * each.getPriority();
            }
        }

        // share the bundle total among its items by their weight
        for (GoodsItem each : goods) {

            if (each.getLevel() == 41 && sum != 0) {

                // Width is the item's per-unit share of the root height. For example, with height
                // 30, item A (10+0)×1 and item B (5+5)×2 give sum 30, so A gets 30×10/30/1 = 10
                // and B gets 30×20/30/2 = 10. A sum of 0 leaves every width untouched.
                each.setWidth(height * ((each.getLength() + each.getOffset()) * each.getPriority() / sum) / each.getPriority());
            }
        }

        return goods;
    }

    /**
     * Fixed groups are skipped. An empty code marks a slot that was cleared by btn_remove or left
     * unchosen.
     */
    private boolean isSelectionComplete() {

        for (Variant the : groups) {

            if (the.getStock() == 0) continue;

            for (CartLine bundle : the.getAlternatives()) {

                if (bundle.getCode().isEmpty()) {

                    return false;
                }
            }
        }

        return true;
    }

    private void submitOrder() {

        Product wrapper = (Product) bundle;

        if (mode == 103) {

            List<GoodsItem> goods = wrapper.getExtras();

            // The loop walks a copy, so removing from the live extras list does not disturb the
            // iteration.
            List<GoodsItem> elements = new ArrayList<GoodsItem>();
            elements.addAll(goods);

            // Once the counter reaches selectedIndex, that root and every following entry up to
            // the next root are removed. For example, [R0, a, R1, b, c] with index 1 leaves [R0,
            // a].
            int total = -1;

            // drop the entries of the bundle being edited
            for (GoodsItem the : elements) {

                if (the.getLevel() == 30) {

                    ++total;

                    if (total == selectedIndex) {

                        goods.remove(the);
                    }
                }

                if (total == selectedIndex) {

                    goods.remove(the);
                }
            }
        }

        List<GoodsItem> goods = buildOrderItems();

        // New entries go at the end of the extras, so an edited bundle moves after all the others.
        wrapper.getExtras().addAll(goods);

        if (mode == 102) {

            wrapper.setDiscount(wrapper.getDiscount() + 1);
        }

        // The listener is optional and runs before the dialog closes.
        if (confirmListener != null) {

            confirmListener.onConfirm();
        }

        dismiss();
    }

    /**
     * Binds one group row to its own BundleItemAdapter, whose clicks reach an OptionCallback for
     * that row.
     */
    class BundleItemHolder {

        NoScrollGridView itemGrid;
        TextView nameView;
        BundleItemAdapter itemAdapter;

        /**
         * The holder keeps the row position in its OptionCallback. Reused rows get a new
         * callback with their current position.
         */
        public BundleItemHolder(View view, int position) {

            nameView = (TextView) view.findViewById(R.id.item_name);

            itemGrid = (NoScrollGridView) view.findViewById(R.id.bundle_item);
            itemAdapter = new BundleItemAdapter(context, mode);

            Variant group = groups.get(position);

            itemAdapter.setData(group);
            itemAdapter.setListener(new OptionCallback(position));

            itemGrid.setAdapter(itemAdapter);
        }
    }

    public class BundleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A reused row keeps its holder but receives the current group's data and a new
         * OptionCallback, so clicks report the right position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Variant variant = (Variant) getItem(position);
            BundleItemHolder holder = null;

            if (convertView == null) {

                convertView = View.inflate(context, R.layout.bundle_item, null);
                holder = new BundleItemHolder(convertView, position);
                convertView.setTag(holder);
            } else {

                holder = (BundleItemHolder) convertView.getTag();
                holder.itemAdapter.setData(variant);
                holder.itemAdapter.setListener(new OptionCallback(position));
                holder.itemAdapter.notifyDataSetChanged();
            }

            int stock = variant.getStock();
            StringBuffer buffer = new StringBuffer();

            // The header shows the group size with a fixed marker for stock-0 groups, and the
            // number of choices otherwise.
            if (stock == 0) {

                buffer.append(variant.getSize() + "(固定)");
            } else {

                buffer.append(variant.getSize() + "(可选" + stock + "款)");
            }

            holder.nameView.setText(buffer.toString());

            return convertView;
        }
    }

    /**
     * Routes the clicks from one group row. The row's index is held in position.
     */
    private class OptionCallback implements OnBundleClickListener {

        int position = 0;

        public OptionCallback(int position) {

            this.position = position;
        }

        /**
         * Maps the row and slot to a flat child index of order by summing, over earlier rows, the
         * attribute count of fixed groups or the stock of optional groups. For example, rows
         * [fixed with 2 attributes, stock 3] with a click in row 2 at index 1 read child 2+3+1 =
         * 6. That child's own children then mark the quotes whose symbol matches as selected.
         */
        @Override
        public void onBundleItemClick(List<Quote> options, String name, int index) {

            int offset = 0;

            for (int i = 0; i < position; i++) {

                if (groups.get(i).getStock() == 0) {

                    offset += groups.get(i).getAttributes().size();
                } else {

                    offset += groups.get(i).getStock();
                }
            }

            // The pre-selection only runs when order and its children are present. Otherwise the
            // popup opens with the quotes' current state.
            if (order != null && order.getChildren() != null) {

                Item node = order.getChildren().get(offset + index);

                for (Item the : node.getChildren()) {

                    for (Quote quote : options) {

                        if (the.getName().equals(quote.getSymbol())) {

                            quote.setClosed(true);
                        }
                    }
                }
            }

            showOptions(options, name, position, index);
        }

        /**
         * The position parameter is the slot index inside the group, while
         * OptionCallback.this.position is the group row.
         */
        @Override
        public void onBundleClick(final List<CartLine> goods, final int position) {

            List<Record> bundles = new ArrayList<Record>();

            for (CartLine the : goods) {

                Bundle2 bundle = the.getBundle();

                if (bundle == null) {

                    continue;
                }

                // Only lines with a bundle, getAvailable() false and a non-empty code are offered.
                if (bundle.getAvailable() || TextUtils.isEmpty(bundle.getCode())) continue;

                StringBuffer literal = new StringBuffer();

                literal.append(the.getBundle().getTitle()).append("/");

                for (Listing sole : bundle.getAttachments()) {

                    if (sole.getVisible()) {

                        literal.append(sole.getSuffix());
                    }
                }

                // The label shows the unit price times the position, the same product that
                // buildOrderItems charges.
                literal.append("(+").append(the.getUnitPrice()).append("*").append(the.getPosition()).append(")");

                bundles.add(new RecordImpl(the.getCode(), literal.toString(), false, ""));
            }

            MultiSelectDialog chooser = new MultiSelectDialog(context, bundles, 0);

            chooser.setOnSelectionListener(new OnSelectionListener() {

                @Override
                public void onSelectionChanged(List<? extends Record> records) {

                    // Takes the first checked record. If none is checked, code stays empty. The
                    // slot is replaced by the first goods with that code, or by an empty CartLine
                    // when none matches, so the list size and positions are kept.
                    String code = "";

                    for (Record record : records) {

                        if (record.isChecked()) {

                            code = record.getTitle();

                            break;
                        }
                    }

                    groups.get(OptionCallback.this.position).getAlternatives().remove(position);

                    CartLine chosen = new CartLine();

                    for (CartLine bundle : goods) {

                        if (bundle.getCode().equals(code)) {

                            chosen = bundle.copy();

                            break;
                        }
                    }

                    groups.get(OptionCallback.this.position).getAlternatives().add(position, chosen);

                    adapter.notifyDataSetChanged();
                }
            });

            chooser.show();
        }
    }

    /**
     * The dialog is dismissed first, then the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }

    /**
     * Invoked once per successful submit, after the product extras are updated.
     */
    public interface OnConfirmListener {

        public void onConfirm();
    }

    private OnConfirmListener confirmListener;

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
