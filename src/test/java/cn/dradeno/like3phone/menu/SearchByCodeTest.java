/*
 * Drives the code search screen under Robolectric: a staff login and a menu load put copies of the
 * shop's SKUs into AppState, then codes are typed on the on-screen keyboard and the result list
 * and the result handed back are checked. Every test runs between AppSession.noon in setUp and
 * AppSession.restoreZone in tearDown, so the two calls always come in pairs.
 */
package cn.dradeno.like3phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.SearchByCodeActivity;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchByCodeTest {

    /**
     * Application context from Robolectric, fetched again before each test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSession.noon();
    }

    @After
    public void tearDown() {
        AppSession.restoreZone();
    }

    /**
     * What the menu screen leaves for the search: copies of the SKUs it loaded (PlaceOrderActivity
     * loadData).
     */
    private static void openMenu() {
        List<Filter> categories = new ArrayList<>();
        List<Listing> specs = new ArrayList<>();
        // loadCategoryGoods fills both lists in place; only the SKU list is used after this, and
        // the category list is dropped.
        CategoryGoodsLoader.loadCategoryGoods(categories, specs, MasterStandIn.SHOP_ID, new FileLogger("SearchByCodeTest"));
        List<Listing> temp = new ArrayList<>();
        // Each SKU is cached as a copy, so the search screen never works on the objects the loader
        // returned.
        for (Listing spec : specs) {
            temp.add(spec.copy());
        }
        // The test calls openMenu before building the activity, so this cache is already filled
        // when the search screen starts.
        AppState.getInstance().cacheSpecs(temp);
    }

    @Test
    public void codeOrMnemonicFindsTheGoodsAndHandsBackItsFirstSellableSku() {
        MenuSession.login(context, 1);
        openMenu();
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById is called on them.
        Intent intent = new Intent(context, SearchByCodeActivity.class).putExtra("shop_Id", MasterStandIn.SHOP_ID);
        SearchByCodeActivity search = Robolectric.buildActivity(SearchByCodeActivity.class, intent).setup().get();
        MyKeyboard keyboard = search.findViewById(R.id.key_board);
        ListView results = search.findViewById(R.id.goods_list);

        // 口水鸡 (code 2002) is sold out: it is listed as such and cannot be taken
        Keys.press(keyboard, KeyDefinitions.KEY_2, KeyDefinitions.KEY_0, KeyDefinitions.KEY_0, KeyDefinitions.KEY_2);
        // Code 2002 matches exactly one goods.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("口水鸡", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals(context.getString(R.string.sold_out), ((TextView) row.findViewById(R.id.item_info)).getText().toString());
        // Clicking the sold-out row must leave the screen open, with nothing handed back.
        shadowOf(results).performItemClick(0);
        assertFalse(search.isFinishing());

        // SZY matches both SKUs of 水煮鱼; the one sellable goods comes back at once, as its first SKU
        search.findViewById(R.id.input_delete).performClick();
        Keys.press(keyboard, KeyDefinitions.KEY_S, KeyDefinitions.KEY_Z, KeyDefinitions.KEY_Y);
        // No row is clicked here: typing the three letters alone finishes the activity, because
        // only one sellable goods matches them.
        assertTrue(search.isFinishing());
        // Result code 1002 and the "searchItem" extra are what the caller reads; the extra carries
        // the first SKU of the matched goods.
        assertEquals(1002, shadowOf(search).getResultCode());
        Listing found = (Listing) shadowOf(search).getResultIntent().getSerializableExtra("searchItem");
        // For this Listing, getName2 holds the SKU code and getColor holds the goods name, as
        // these two asserts show.
        assertEquals("K002", found.getName2());
        assertEquals("水煮鱼", found.getColor());
    }



}
