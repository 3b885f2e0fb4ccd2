/*
 * Robolectric tests that log in through MenuSession, run CategoryGoodsLoader into two field lists
 * and check the menu it builds. They cover category order, goods hidden from noon on, availability
 * flags, SKU sizes, combo sections and how GoodsMenuAdapter draws and handles each goods. A second
 * test dumps the menu to text in db mode 1 and mode 2 and compares the two. setUp fixes the clock
 * at noon before any load, and tearDown restores mode 1 and the zone. Across these checks
 * isAvailable() returns true for the goods that are sold out or stopped.
 */
package cn.dradeno.like3phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.GoodsMenuAdapter;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.log.FileLogger;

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

/**
 * The menu as the menu screen loads it (CategoryGoodsLoader over what MainActivity put in AppState).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuLoadTest {

    private Context context;
    /**
     * Filled by load(); a test that loads twice clears them in between.
     */
    private final List<Filter> categories = new ArrayList<>();
    private final List<Listing> skus = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Noon is set before any load, as the 主食 category's content depends on the time.
        AppSession.noon();
    }

    @After
    public void tearDown() {
        MasterStandIn.setDbMode(1);
        // Undoes the zone change made by noon() in setUp.
        AppSession.restoreZone();
    }

    /**
     * Logs in first so AppState holds what MainActivity loads, then builds categories and SKUs for
     * the shop.
     */
    private void load(int mode) {
        MenuSession.login(context, mode);
        CategoryGoodsLoader.loadCategoryGoods(categories, skus, MasterStandIn.SHOP_ID, new FileLogger("MenuLoadTest"));
    }

    /**
     * SKUs are matched on getName2, which holds the goods code such as K002; a missing code fails
     * the test instead of returning null.
     */
    private static Listing sku(List<Listing> skus, String id) {
        for (Listing sku : skus) {
            if (id.equals(sku.getName2())) {
                return sku;
            }
        }
        throw new AssertionError("no sku " + id);
    }

    @Test
    public void menuMarksSoldOutAndStoppedGoodsAndLinksComboItemsToTheirSkus() {
        load(1);

        List<String> labels = new ArrayList<>();
        for (Filter category : categories) {
            labels.add(category.getLabel());
        }
        // The exact order matters: 推荐 and 其他 come before the plain categories and 套餐 comes last.
        assertEquals(Arrays.asList("推荐", "其他", "热菜", "凉菜", "主食", "酒水", "套餐"), labels);
        assertEquals(Arrays.asList("水煮鱼", "宫保鸡丁", "商务套餐"), titles(MenuSession.category(categories, "推荐")));
        assertEquals(Arrays.asList("餐位费"), titles(MenuSession.category(categories, "其他")));
        // the congee is a breakfast dish, kept off the menu from noon on
        assertEquals(Arrays.asList("米饭"), titles(MenuSession.category(categories, "主食")));

        Filter cold = MenuSession.category(categories, "凉菜");
        // isAvailable() is true for the sold-out 口水鸡 and the stopped 清蒸鲈鱼, and false for goods on
        // sale.
        assertTrue("sold out", MenuSession.goods(cold, "口水鸡").isAvailable());
        assertFalse(MenuSession.goods(cold, "拍黄瓜").isAvailable());
        Filter hot = MenuSession.category(categories, "热菜");
        assertTrue("stopped", MenuSession.goods(hot, "清蒸鲈鱼").isAvailable());
        assertFalse(MenuSession.goods(hot, "宫保鸡丁").isAvailable());
        assertEquals(Integer.MIN_VALUE, sku(skus, "K002").getSize());
        assertEquals(5, sku(skus, "K003").getSize());
        assertEquals(20, sku(skus, "K008").getSize());
        // The fish carries its SKUs as attachments, two of them.
        assertEquals(2, ((Bundle2) MenuSession.goods(hot, "水煮鱼")).getAttachments().size());

        // 麻婆豆腐's SKU shares its spec with the sold-out 口水鸡: the combo line still gets its own SKU
        Product combo = (Product) MenuSession.goods(MenuSession.category(categories, "套餐"), "商务套餐");
        // The combo reports isAvailable() false although one of its dishes shares a spec with
        // sold-out goods.
        assertFalse(combo.isAvailable());
        // The first section is 主菜, with one dish to choose.
        Variant main = combo.getVariants().get(0);
        assertEquals("主菜", main.getSize());
        assertEquals(1, main.getStock());
        // The second line of the main section is the tofu.
        CartLine tofu = main.getAttributes().get(1);
        assertEquals("麻婆豆腐", tofu.getBundle().getTitle());
        assertEquals(1, tofu.getBundle().getAttachments().size());
        // Its only SKU is K004.
        assertEquals("K004", tofu.getBundle().getAttachments().get(0).getName2());
        assertFalse(tofu.getBundle().getAvailable());

        // a sold-out goods shows greyed and a tap on it adds nothing
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoodsMenuAdapter adapter = new GoodsMenuAdapter(activity);
        adapter.setGoods(cold.getOptions());
        final List<String> taps = new ArrayList<>();
        adapter.setCountListener(new GoodsMenuAdapter.GoodsCountListener() {
            @Override
            public void onIncrease(List<Listable> goods, int position) {
                taps.add(goods.get(position).getTitle());
            }

            @Override
            public void onDecrease(List<Listable> goods, int position) {
            }
        });
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            // The looper clock advances 1100 ms before each click, more than the one second the
            // menu screen allows between adds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            row.performClick();
            int colour = ((android.widget.TextView) row.findViewById(R.id.goodsName)).getCurrentTextColor();
            boolean soldOut = adapter.getGoodsAt(i).isAvailable();
            // Goods whose isAvailable() is true draw gray_180, the rest gray_100.
            assertEquals(context.getResources().getColor(soldOut ? R.color.gray_180 : R.color.gray_100), colour);
        }
        // Taps on goods with isAvailable() true add nothing.
        assertEquals(Arrays.asList("拍黄瓜"), taps);
    }

    @Test
    public void theMastersDatabaseGivesTheSameMenuAsTheReplica() {
        load(1);
        String replica = describe();
        // Both lists are cleared so nothing from the mode 1 load remains when mode 2 fills them.
        categories.clear();
        skus.clear();
        load(2);
        assertEquals(replica, describe());
    }

    /**
     * One line per category: label and mode, a colon, then per goods its title, (x) when
     * isAvailable() is true, and its price. Bundle2 SKUs follow as /name rating #size and filter
     * count, then bracketed sections with size, stock and each line's note, position and unit
     * price. A comma ends each goods, so any difference between the modes changes the string.
     */
    private String describe() {
        StringBuilder menu = new StringBuilder();
        for (Filter category : categories) {
            menu.append(category.getLabel()).append(category.getMode()).append(':');
            for (Listable goods : category.getOptions()) {
                menu.append(goods.getTitle()).append(goods.isAvailable() ? "(x)" : "").append(goods.getPrice());
                if (goods instanceof Bundle2) {
                    for (Listing sku : ((Bundle2) goods).getAttachments()) {
                        menu.append('/').append(sku.getName()).append(sku.getRating()).append('#').append(sku.getSize())
                                .append(sku.getFilters().size());
                    }
                }
                for (Variant section : goods.getVariants()) {
                    menu.append('[').append(section.getSize()).append(section.getStock());
                    for (CartLine line : section.getAttributes()) {
                        menu.append(' ').append(line.getNote()).append(line.getPosition()).append('+').append(line.getUnitPrice());
                    }
                    menu.append(']');
                }
                menu.append(',');
            }
            menu.append('\n');
        }
        return menu.toString();
    }

    /**
     * Titles in the order the category holds its goods.
     */
    private static List<String> titles(Filter category) {
        List<String> titles = new ArrayList<>();
        for (Listable goods : category.getOptions()) {
            titles.add(goods.getTitle());
        }
        return titles;
    }
}
