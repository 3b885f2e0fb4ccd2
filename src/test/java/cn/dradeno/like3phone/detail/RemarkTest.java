package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.OrderRemarkEditActivity;
import cn.dradeno.like3phone.activity.RemarkActivity;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Remarks of the order at table A5: the order's own (heads, remark, tags) and the remark of its
 * lines.
 */
@RunWith(RobolectricTestRunner.class)
public class RemarkTest {

    private DetailSession order;

    @Before
    public void setUp() {
        AppSession.connect(1);
        order = DetailSession.at("T05", "A5");
        order.goods("K001", "宫保鸡丁/份", "热菜", 38, 1, 0);
        order.goods("K007", "米饭/碗", "主食", 2, 2, 0);
    }

    @After
    public void tearDown() {
        order.clear();
    }

    private static List<String> tagRows(OrderRemarkEditActivity remark) {
        ListView list = remark.findViewById(R.id.lv_tag);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(DetailSession.text(row, R.id.tag_group_name) + " " + DetailSession.text(row, R.id.tag_value));
        }
        return rows;
    }

    private static void tapTag(OrderRemarkEditActivity remark, int position) {
        ListView list = remark.findViewById(R.id.lv_tag);
        list.performItemClick(null, position, position);
        DetailSession.idle();
    }

    /**
     * In the pick dialog the group opened, the tags whose checks are to change.
     */
    private static void toggle(String... names) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.select_list);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (DetailSession.text(list.getAdapter().getView(i, null, list), R.id.select_name).equals(name)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        dialog.findViewById(R.id.select_confirm).performClick();
        DetailSession.idle();
    }

    private static void type(Key... keys) {
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        for (Key key : keys) {
            Keys.press(input.getKeyboard(), key);
        }
        Keys.press(input.getKeyboard(), KeyDefinitions.CONFIRM_KEY);
    }

    private static void edit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.input_edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DetailSession.idle();
    }

    @Test
    public void headsRemarkAndTagsOfTheOrderAreSaved() {
        order.tagged("TAG01", "TG1", null);
        order.tagged(order.orderId + "T3", "TG3", "王经理");
        order.write();
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        DetailSession.more(detail, "备注");
        OrderRemarkEditActivity remark = DetailSession.started(OrderRemarkEditActivity.class);
        ListView tags = remark.findViewById(R.id.lv_tag);
        AppSession.await(() -> tags.getAdapter() != null);

        CommonEditText heads = remark.findViewById(R.id.et_heads);
        TextView headsText = heads.findViewById(R.id.common_text);
        assertEquals("2", headsText.getText().toString());
        assertEquals(remark.getResources().getColor(R.color.gray_64), headsText.getCurrentTextColor());
        assertEquals(Arrays.asList("客人类型 1", "口味偏好 0", "接待人 王经理", "预算 ", "生日 "), tagRows(remark));

        // the keyboard shows its keys once it is laid out
        DetailSession.tap(headsText);
        DetailSession.settle();
        MyKeyboard keyboard = remark.findViewById(R.id.my_keyboard);
        Keys.press(keyboard, KeyDefinitions.KEY_4);
        DetailSession.tap(remark.findViewById(R.id.order_remark_linear));
        edit("靠窗");
        tapTag(remark, 0);
        toggle("散客", "商务宴请");
        tapTag(remark, 1);
        toggle("清淡");
        tapTag(remark, 3);
        type(KeyDefinitions.KEY_8, KeyDefinitions.KEY_0, KeyDefinitions.KEY_0);
        tapTag(remark, 4);
        type(KeyDefinitions.KEY_2, KeyDefinitions.KEY_0, KeyDefinitions.KEY_2, KeyDefinitions.KEY_6,
                KeyDefinitions.KEY_0, KeyDefinitions.KEY_3, KeyDefinitions.KEY_1, KeyDefinitions.KEY_5);
        assertEquals(Arrays.asList("客人类型 1", "口味偏好 1", "接待人 王经理", "预算 800", "生日 2026-03-15"), tagRows(remark));

        DetailSession.tap(remark.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, remark);

        Map<String, String> row = DetailSession.rows("SELECT heads, remark FROM orders WHERE id = ?", order.orderId).get(0);
        assertEquals("4", row.get("heads"));
        assertEquals("靠窗", row.get("remark"));
        List<String> saved = new ArrayList<>();
        for (Map<String, String> tag : DetailSession.rows("SELECT g.name, t.value_text, t.value_number, t.value_date FROM tagging x"
                + " JOIN tag t ON t.id = x.tag_id JOIN tag_group g ON g.id = t.tag_group_id WHERE x.target_id = ? AND x.deleted = 0",
                order.orderId)) {
            saved.add(tag.get("name") + " " + (tag.get("value_number") != null ? tag.get("value_number")
                    : tag.get("value_date") != null ? tag.get("value_date") : tag.get("value_text")));
        }
        Collections.sort(saved);
        assertEquals(Arrays.asList("口味偏好 清淡", "客人类型 商务宴请", "接待人 王经理", "生日 2026-03-15", "预算 800"), saved);
    }

    @Test
    public void tagsChosenAndLeftUnsavedAreNotShownAgain() {
        order.write();
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        DetailSession.more(detail, "备注");
        OrderRemarkEditActivity remark = DetailSession.started(OrderRemarkEditActivity.class);
        AppSession.await(() -> ((ListView) remark.findViewById(R.id.lv_tag)).getAdapter() != null);
        tapTag(remark, 0);
        toggle("会员");
        tapTag(remark, 2);
        edit("临时");
        assertEquals(Arrays.asList("客人类型 1", "口味偏好 0", "接待人 临时", "预算 ", "生日 "), tagRows(remark));
        DetailSession.tap(remark.findViewById(R.id.iv_back));
        assertTrue(remark.isFinishing());

        DetailSession.more(detail, "备注");
        OrderRemarkEditActivity again = DetailSession.started(OrderRemarkEditActivity.class);
        AppSession.await(() -> ((ListView) again.findViewById(R.id.lv_tag)).getAdapter() != null);
        assertEquals(Arrays.asList("客人类型 0", "口味偏好 0", "接待人 ", "预算 ", "生日 "), tagRows(again));
    }

    @Test
    public void aRemarkPickedForTheWholeOrderGoesOnEveryLine() {
        order.write(20, 11, "POS-0001");
        OrderDetailActivity edit = DetailSession.edit(order.open(AppSession.startMain("1002")));

        DetailSession.more(edit, "整单备注");
        RemarkActivity remark = DetailSession.started(RemarkActivity.class);
        ListView reasons = remark.findViewById(R.id.remark_list);
        assertEquals(Arrays.asList("少辣", "不要香菜", "打包", "自定义"), DetailSession.column(reasons, R.id.reason_name));
        DetailSession.pick(reasons, R.id.reason_name, "打包");
        DetailSession.tap(remark.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(edit, remark);

        ListView lines = edit.findViewById(R.id.lv_order_detail);
        assertEquals(Arrays.asList("*打包*", "*打包*"), DetailSession.column(lines, R.id.option_remark));
        DetailSession.tap(edit.findViewById(R.id.tv_sure));
        AppSession.await(edit::isFinishing);

        List<String> saved = new ArrayList<>();
        for (Map<String, String> line : DetailSession.rows("SELECT item_name, remark FROM order_item WHERE one_order_id = ? AND deleted = 0"
                + " ORDER BY group_seq", order.chapterId)) {
            saved.add(line.get("item_name") + " " + line.get("remark"));
        }
        assertEquals(Arrays.asList("宫保鸡丁/份 打包", "米饭/碗 打包"), saved);
    }
}
