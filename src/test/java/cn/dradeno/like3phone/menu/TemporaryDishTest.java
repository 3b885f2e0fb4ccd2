/*
 * Tests the screen for adding a dish that is not on the menu. setUp connects a session and starts
 * the main screen as staff 1002 before building TemporaryDishActivity, so the main screen's load
 * has already run when the dish screen opens. Each test picks printers in a dialog or sets them
 * directly, fills in name, spec and price, and taps confirm. It then checks either the ComboItem
 * handed back under "temporary_food" or the toast that refuses the dish.
 */
package cn.dradeno.like3phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.TemporaryDishActivity;
import cn.dradeno.like3phone.bean.book.ComboItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A dish off the menu, as the order screen opens it; the printers offered are the print tasks
 * MainActivity's load gives PrintManager (this device's own printer is PO01's).
 */
@RunWith(RobolectricTestRunner.class)
public class TemporaryDishTest {

    private Context context;
    /**
     * Built fresh in each setUp; both tests act on this one instance.
     */
    private TemporaryDishActivity dish;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSession.connect(1);
        // These two calls come before the activity is built, because the printer list the dialog
        // offers comes from the main screen's load.
        AppSession.startMain("1002");
        Intent intent = new Intent(context, TemporaryDishActivity.class).putExtra("shop_id", MasterStandIn.SHOP_ID);
        dish = Robolectric.buildActivity(TemporaryDishActivity.class, intent).setup().get();
    }

    private void tap(int id) {
        // Advances the main looper's clock by 1100 ms before each click, so two taps in a row are
        // never less than that apart in app time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        dish.findViewById(id).performClick();
        // Runs the tasks the click posted, so the dialog, toast or result is in place when the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the fields as raw text; the activity parses and checks the price itself, which is how
     * the over-limit case reaches it.
     */
    private void fill(String name, String spec, String price) {
        ((EditText) dish.findViewById(R.id.et_goodsname)).setText(name);
        ((EditText) dish.findViewById(R.id.et_specname)).setText(spec);
        ((EditText) dish.findViewById(R.id.et_price)).setText(price);
    }

    private static String lastToast() {
        // Reads the message from the custom toast layout's txt_toast_message view rather than from
        // the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }

    @Test
    public void aDishWithPrintersGoesBackAsAnOrderLine() {
        tap(R.id.et_printers);
        Dialog printers = ShadowDialog.getLatestDialog();
        ListView list = printers.findViewById(R.id.select_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.select_name)).getText().toString());
        }
        // Five entries in list order; the third has an empty name.
        assertEquals(Arrays.asList("内置打印机", "厨房打印机", "", "出品屏", "传菜口打印机"), names);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // the board's unconfigured label printer has no name, and an empty field pre-checks it
        list.performItemClick(null, 2, 2);
        printers.findViewById(R.id.select_confirm).performClick();
        // The chosen names are joined with a comma and no space, in list order.
        assertEquals("内置打印机,厨房打印机", ((TextView) dish.findViewById(R.id.et_printers)).getText().toString());

        fill("红烧肉", "大份", "48.5");
        tap(R.id.iv_confirm);

        assertTrue(dish.isFinishing());
        // Result code 14015 with the "temporary_food" extra is what the order screen receives.
        assertEquals(14015, shadowOf(dish).getResultCode());
        ComboItem food = (ComboItem) shadowOf(dish).getResultIntent().getSerializableExtra("temporary_food");
        assertEquals(20, food.getLevel());
        assertEquals("0000000000000000", food.getName());
        // The caption is the name and the spec joined by "/": "红烧肉" and "大份" give "红烧肉/大份".
        assertEquals("红烧肉/大份", food.getCaption());
        // The price typed as "48.5" comes back in getHeight, and the quantity, 1.0, in getScale.
        assertEquals(48.5, food.getHeight(), 0.001);
        assertEquals(1.0, food.getScale(), 0.001);
        // Both printers were chosen, yet the print name JSON holds only 厨房打印机.
        assertEquals("{\"printer_name\":\"厨房打印机\"}", food.getPrintName());
    }

    @Test
    public void aDishWithoutANameOrPricedOverTheLimitIsRefused() {
        ((TextView) dish.findViewById(R.id.et_printers)).setText("厨房打印机");

        // An empty name with a valid price is refused with goods_name_check, and the screen stays
        // open.
        fill("", "大份", "10");
        tap(R.id.iv_confirm);
        assertEquals(context.getString(R.string.goods_name_check), lastToast());
        assertFalse(dish.isFinishing());

        // A price of 1000000 is refused with setting_price_alert, and the screen stays open.
        fill("红烧肉", "大份", "1000000");
        tap(R.id.iv_confirm);
        assertEquals(context.getString(R.string.setting_price_alert), lastToast());
        assertFalse(dish.isFinishing());
    }
}
