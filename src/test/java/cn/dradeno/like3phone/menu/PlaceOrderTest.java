/*
 * Robolectric tests of PlaceOrderActivity, opened with an intent built for table A1 and three
 * guests by staff 1002, in db mode 1 at noon. Helpers find a goods cell by walking the category
 * list and its nested grid, and tap with pauses longer than the screen's one add a second. Others
 * read the latest popup window, dialog or toast. The tests add goods with a spec and options,
 * change a line's quantity, remark and call-up, pick and re-edit a combo through BundleEditDialog,
 * enter a scanned SKU, and check the cart handed to OrderDetailActivity. Each setUp opens a fresh
 * order id.
 */
package cn.dradeno.like3phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;
import cn.dradeno.like3phone.activity.SearchByCodeActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.dialog.BundleEditDialog;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu screen as MainActivity opens it right after opening table A1 for three guests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest {

    private Context context;
    private PlaceOrderActivity menu;
    /**
     * The BookOrder sent in the intent; kept so a test can compare its code with what the order
     * screen receives.
     */
    private BookOrder position;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Noon is set before login, which loads AppState, and the menu opens last.
        AppSession.noon();
        MenuSession.login(context, 1);
        open();
    }

    @After
    public void tearDown() {
        AppSession.restoreZone();
    }

    /**
     * The order id is OT plus nanoTime, so every test opens a new order.
     */
    private void open() {
        BookDetail order = new BookDetail();
        order.setSummary("OT" + System.nanoTime());
        order.setNote("10001");
        order.setTotal(11);
        order.setYear(3);
        position = new BookOrder();
        position.setName("OP1");
        // The position's code is the order id.
        position.setCode(order.getSummary());
        position.setLabel("T01");
        position.setDetail("A1");
        position.setOption(order);
        // The table carries T01 and A1 and holds the position as its only item.
        Order table = new Order();
        table.setLabel("T01");
        table.setRemark("A1");
        table.getItems().add(position);

        Intent intent = new Intent(context, PlaceOrderActivity.class);
        Bundle bundle = new Bundle();
        // Sent as one bundle: status 0, shop, staff number, the table and its id; the position
        // goes in as its own extra.
        bundle.putInt("status", 0);
        bundle.putInt("shop_id", MasterStandIn.SHOP_ID);
        bundle.putString("staff_num", "1002");
        bundle.putSerializable("roomTable", table);
        bundle.putString("roomtable_id", table.getLabel());
        intent.putExtra("position", position);
        intent.putExtras(bundle);
        // setup() runs the full lifecycle. The wait then holds until the category list has an
        // adapter, which goodsCell reads.
        menu = Robolectric.buildActivity(PlaceOrderActivity.class, intent).setup().get();
        AppSession.await(() -> ((ListView) menu.findViewById(R.id.lv_menu)).getAdapter() != null);
    }

    private String total() {
        return ((TextView) menu.findViewById(R.id.order_total)).getText().toString();
    }

    /**
     * Inflates the matching category row and the goods grid inside it, then returns a new view for
     * the goods; clicks on it run the adapter's listeners. Fails when the category or goods is
     * absent.
     */
    private View goodsCell(String category, String title) {
        ListView list = menu.findViewById(R.id.lv_menu);
        ListAdapter categories = list.getAdapter();
        for (int i = 0; i < categories.getCount(); i++) {
            if (category.equals(((Filter) categories.getItem(i)).getLabel())) {
                GridView grid = categories.getView(i, null, list).findViewById(R.id.gv_menu);
                for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                    if (title.equals(((Listable) grid.getAdapter().getItem(j)).getTitle())) {
                        return grid.getAdapter().getView(j, null, grid);
                    }
                }
            }
        }
        throw new AssertionError("no " + title + " in " + category);
    }

    /**
     * A tap on a goods; the screen takes one add a second.
     */
    private void add(String category, String title) {
        // Pausing first keeps consecutive adds more than a second apart.
        pause();
        goodsCell(category, title).performClick();
        idle();
    }

    private void tapBadge(String category, String title) {
        pause();
        // The count badge, not the cell, opens the choice dialog for the goods' lines.
        goodsCell(category, title).findViewById(R.id.count).performClick();
        idle();
    }

    /**
     * Waits 1100 ms in real time and on the main looper's clock, longer than the one second
     * between adds. An interrupt fails the test.
     */
    private static void pause() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void idle() {
        // Runs queued main-looper tasks without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View popup() {
        // The latest popup window must be showing; its content view is returned.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private void tap(View view) {
        // Advances only the looper clock, with no real sleep, before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        idle();
    }

    private static void tapItem(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Matches on the prefix of the cell's first TextView, so a label with more text after
            // the option name still matches.
            if (((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString().startsWith(text)) {
                grid.performItemClick(cell, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static void tapSpec(RecyclerView specs, String name) {
        RecyclerView.Adapter adapter = specs.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder of view type 0. Only the holder whose spec
            // text equals the name exactly is clicked, after 700 ms on the looper clock.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(specs, 0);
            adapter.onBindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.spec)).getText().toString().equals(name)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
                holder.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no spec " + name);
    }

    /**
     * The choice dialog the badge opens: one row per line of the goods.
     */
    private List<String> choiceRows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String called = row.findViewById(R.id.item_serve_on_call).getVisibility() == View.VISIBLE ? " 叫起" : "";
            rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + " x" + ((TextView) row.findViewById(R.id.item_num)).getText()
                    + called + " " + ((TextView) row.findViewById(R.id.item_reamrk)).getText());
        }
        return rows;
    }

    private static String lastToast() {
        // Reads the text of the toast's own layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }



    private List<Item> next() {
        // Taps next, checks the started activity is OrderDetailActivity and returns the orderItems
        // list it was given.
        tap(menu.findViewById(R.id.next));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Item> items = (List<Item>) started.getSerializableExtra("orderItems");
        return items;
    }

    @Test
    public void aGoodsGoesInWithTheSpecAndOptionsChosen() {
        // the position fee (餐位费, 2.00 a guest) is already in for the three guests
        assertEquals("共1项 6.00", total());

        add("热菜", "水煮鱼");
        View popup = popup();
        // Before a spec is chosen the title shows 88.0.
        assertEquals("水煮鱼(88.0)", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        tapSpec(popup.findViewById(R.id.lv_spec), "小份");
        GridView options = popup.findViewById(R.id.option_gridview);
        tapItem(options, "特辣");
        // After 小份 and 特辣 the price is 58.0, the same as for the 小份 spec alone in the scan test,
        // so 特辣 adds nothing here.
        assertEquals("水煮鱼(58.0)", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        tap(popup.findViewById(R.id.verify));

        // 6.00 + 58.00 = 64.00, now 2 items.
        assertEquals("共2项 64.00", total());
        assertEquals("1", ((TextView) goodsCell("热菜", "水煮鱼").findViewById(R.id.count)).getText().toString());
        tapBadge("热菜", "水煮鱼");
        assertEquals(Arrays.asList("水煮鱼/小份 x1 特辣"), choiceRows());
    }

    @Test
    public void quantityAndRemarkOfALineAreChangedThroughItsBadge() {
        add("热菜", "宫保鸡丁");
        tap(popup().findViewById(R.id.verify));
        tapBadge("热菜", "宫保鸡丁");
        // 不辣 is in the remark without being chosen.
        assertEquals(Arrays.asList("宫保鸡丁/份 x1 不辣"), choiceRows());

        Dialog choice = ShadowDialog.getLatestDialog();
        ListView rows = choice.findViewById(R.id.lv);
        // Tapping the line opens its edit popup.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        View popup = popup();

        // a quantity of 0 is refused, 2 is taken
        tap(popup.findViewById(R.id.num));
        InputDialog number = (InputDialog) ShadowDialog.getLatestDialog();
        Keys.press(number.getKeyboard(), KeyDefinitions.KEY_0);
        Keys.press(number.getKeyboard(), KeyDefinitions.CONFIRM_KEY);
        // A quantity of 0 is refused with the input_number_illegal toast.
        assertEquals(context.getString(R.string.input_number_illegal), lastToast());
        tap(popup.findViewById(R.id.num));
        number = (InputDialog) ShadowDialog.getLatestDialog();
        Keys.press(number.getKeyboard(), KeyDefinitions.KEY_2);
        Keys.press(number.getKeyboard(), KeyDefinitions.CONFIRM_KEY);
        assertEquals("2", ((TextView) popup.findViewById(R.id.num)).getText().toString());

        tap(popup.findViewById(R.id.remark_layout));
        Dialog remark = ShadowDialog.getLatestDialog();
        EditText text = remark.findViewById(R.id.input_edit);
        text.setText("少放盐");
        // The remark is committed through the editor's DONE action and shows as *少放盐*.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        ((CheckBox) popup.findViewById(R.id.call_up)).setChecked(true);
        tap(popup.findViewById(R.id.verify));

        // With quantity 2 the total is 82.00, 6.00 for the fee plus 2 × 38.00.
        assertEquals("共2项 82.00", total());
        tapBadge("热菜", "宫保鸡丁");
        assertEquals(Arrays.asList("宫保鸡丁/份 x2 叫起 /不辣/*少放盐*"), choiceRows());
    }

    @Test
    public void aComboIsPickedSectionBySectionAndEditedAgain() {
        add("套餐", "商务套餐");
        Dialog select = ShadowDialog.getLatestDialog();
        ListView sections = select.findViewById(R.id.bundle_list);
        GridView main = sections.getAdapter().getView(0, null, sections).findViewById(R.id.bundle_item);
        // the chosen section starts empty: confirming now is refused
        tap(select.findViewById(R.id.confirm));
        // With the main section empty, confirm shows the select_no_food toast and the dialog stays
        // open.
        assertEquals(context.getString(R.string.select_no_food), lastToast());
        assertTrue(select.isShowing());

        // The first cell's add button opens the chooser for the main section.
        tap(main.getAdapter().getView(0, null, main).findViewById(R.id.bundle_add_item));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView candidates = chooser.findViewById(R.id.select_list);
        List<String> names = new ArrayList<>();
        int fish = -1;
        for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
            String name = ((TextView) candidates.getAdapter().getView(i, null, candidates).findViewById(R.id.select_name)).getText().toString();
            names.add(name);
            // Keeps the index of the fish, whose name carries a +20.0 surcharge.
            fish = name.startsWith("水煮鱼") ? i : fish;
        }
        assertEquals(Arrays.asList("宫保鸡丁/份(+0.0*1)", "麻婆豆腐/份(+0.0*1)", "水煮鱼/大份(+20.0*1)"), names);
        // Selects by position only; no view is passed.
        candidates.performItemClick(null, fish, fish);
        tap(chooser.findViewById(R.id.select_confirm));
        tap(select.findViewById(R.id.confirm));
        assertFalse(select.isShowing());
        // The combo adds 88.00 to the 6.00 fee, 94.00 in all.
        assertEquals("共2项 94.00", total());

        List<Item> items = next();
        Item combo = null;
        for (Item item : items) {
            // The combo is the item at level 30; the last one wins if there are several.
            combo = item.getLevel() == 30 ? item : combo;
        }
        assertEquals("商务套餐", combo.getCaption());
        assertEquals(88.0, combo.getHeight(), 0.001);
        List<String> lines = new ArrayList<>();
        for (Item line : combo.getChildren()) {
            // A dish reads code, caption and priority; its option children follow, code and
            // caption.
            lines.add(line.getName() + " " + line.getCaption() + " x" + line.getPriority());
            for (Item option : line.getChildren()) {
                lines.add(option.getName() + " " + option.getCaption());
            }
        }
        // 微辣 is the fish's default option
        assertEquals(Arrays.asList("K002 水煮鱼/大份 x1", "O02 微辣", "K007 米饭/碗 x2", "K008 酸梅汤/杯 x1"), lines);

        // the order screen edits it through BundleEditDialog, over the menu as it loads it
        List<Filter> categories = new ArrayList<>();
        List<Listing> specs = new ArrayList<>();
        // The menu is loaded again here so the dialog gets the product, its sections and the SKU
        // list.
        CategoryGoodsLoader.loadCategoryGoods(categories, specs, MasterStandIn.SHOP_ID, new FileLogger("PlaceOrderTest"));
        final Product product = (Product) MenuSession.goods(MenuSession.category(categories, "套餐"), "商务套餐");
        BundleEditDialog edit = new BundleEditDialog(menu, combo, product, product.getVariants(), specs);
        final List<String> changed = new ArrayList<>();
        BundleEditDialog.BundleEditListener listener = new BundleEditDialog.BundleEditListener() {
            @Override
            public void onOrderChanged(Listable order) {
                changed.add(order.getTitle());
            }

            @Override
            public void onBundleRemoved(Item bundle) {
                changed.add("removed");
            }

            @Override
            public void onBundleEdited() {
                changed.add("edited");
            }
        };
        edit.setListener(listener);
        edit.show();
        idle();
        // num_add raises the quantity, then reselect is confirmed unchanged.
        tap(edit.findViewById(R.id.num_add));
        tap(edit.findViewById(R.id.bundle_edit));
        Dialog reselect = ShadowDialog.getLatestDialog();
        tap(reselect.findViewById(R.id.confirm));
        // Only onOrderChanged fires, with the combo's title.
        assertEquals(Arrays.asList("商务套餐"), changed);
        // One num_add from 1 gives 2.0.
        assertEquals(2.0, combo.getScale(), 0.001);
        List<String> rebuilt = new ArrayList<>();
        for (GoodsItem item : product.getExtras()) {
            // Extras are rebuilt as level 30 for the combo, sharing its key, 41 for each dish and
            // 42 for an option.
            rebuilt.add(item.getLevel() + " " + item.getName() + (item.getLevel() == 30 ? " " + item.getKey().equals(combo.getKey()) : ""));
        }
        assertEquals(Arrays.asList("30 G009 true", "41 K002", "42 O02", "41 K007", "41 K008"), rebuilt);

        // the quantity committed again, unchanged, leaves the dishes' counts as they are
        double dish = combo.getChildren().get(0).getScale();
        for (int i = 0; i < 2; i++) {
            BundleEditDialog commit = new BundleEditDialog(menu, combo, product, product.getVariants(), specs);
            commit.setListener(listener);
            commit.show();
            idle();
            // Tapping outside commits the dialog twice without a change.
            tap(commit.findViewById(R.id.empty_view));
        }
        assertEquals(dish, combo.getChildren().get(0).getScale(), 0.001);
    }

    @Test
    public void aComboAddedAfterEditingALineOpensItsOwnItems() {
        add("热菜", "宫保鸡丁");
        tap(popup().findViewById(R.id.verify));
        tapBadge("热菜", "宫保鸡丁");
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        // Tapping outside closes the line's popup before the combo is added.
        tap(popup().findViewById(R.id.empty_view));

        add("套餐", "商务套餐");
        ListView sections = ShadowDialog.getLatestDialog().findViewById(R.id.bundle_list);
        // The third section holds the drink.
        GridView drinks = sections.getAdapter().getView(2, null, sections).findViewById(R.id.bundle_item);
        tap(drinks.getAdapter().getView(0, null, drinks).findViewById(R.id.item_linear));
        // The tap opens the drink's own popup, not the 宫保鸡丁 line edited before.
        assertEquals("酸梅汤/杯", ((TextView) popup().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aScannedSkuOpensItsGoodsWithThatSpecChosen() {
        tap(menu.findViewById(R.id.code_order));
        Intent search = shadowOf(menu).getNextStartedActivity();
        assertEquals(SearchByCodeActivity.class.getName(), search.getComponent().getClassName());

        Listing small = null;
        for (Listing sku : AppState.getInstance().getGoodsItems()) {
            // A copy of the K003 SKU stands for the scanned result.
            small = "K003".equals(sku.getName2()) ? sku.copy() : small;
        }
        // Request code 1002 with the SKU under searchItem.
        shadowOf(menu).receiveResult(search, 1002, new Intent().putExtra("searchItem", small));
        idle();
        View popup = popup();
        assertEquals("水煮鱼(58.0)", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        tap(popup.findViewById(R.id.verify));
        tapBadge("热菜", "水煮鱼");
        // The popup keeps 小份 and the default 微辣.
        assertEquals(Arrays.asList("水煮鱼/小份 x1 微辣"), choiceRows());
    }

    @Test
    public void nextOpensTheOrderScreenWithTheCart() {
        add("主食", "米饭");
        tap(popup().findViewById(R.id.verify));

        tap(menu.findViewById(R.id.next));
        // The order screen is started for a result with request code 0.
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        Intent intent = started.intent;
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("status", -1));
        assertEquals(MasterStandIn.SHOP_ID, intent.getIntExtra("shop_id", -1));
        assertEquals("T01", intent.getStringExtra("roomtable_id"));
        assertEquals("A1", ((Order) intent.getSerializableExtra("roomtable")).getRemark());
        // The position arrives with the same order id.
        assertEquals(position.getCode(), ((BookOrder) intent.getSerializableExtra("position")).getCode());
        @SuppressWarnings("unchecked")
        List<Item> items = (List<Item>) intent.getSerializableExtra("orderItems");
        List<String> lines = new ArrayList<>();
        for (Item item : items) {
            lines.add(item.getLevel() + " " + item.getName() + " " + item.getCaption() + " " + item.getExtra() + " x" + item.getScale()
                    + " " + item.getHeight() + " cost " + item.getWeight());
        }
        // Lines read level, code, caption, category, quantity, price and cost; the fee is three
        // places at 2.0, and rice is one bowl at 2.0 costing 0.5.
        assertEquals(Arrays.asList("10 K012 餐位费/位 其他 x3.0 2.0 cost 0.0", "10 K007 米饭/碗 主食 x1.0 2.0 cost 0.5"), lines);
    }
}
