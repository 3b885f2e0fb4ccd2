/*
 * Collects the quantity and reason for returning one item and hands them back to
 * ReturnFoodActivity. The item and the reason list arrive as extras. The quantity starts at the
 * item's full scale and can be changed in a numeric input dialog, which checks it against that
 * scale. Reasons are single-select through their autoConnect flag; a reason whose retryInterval is
 * 1 opens CustomRefuseEditActivity for free text, and that screen's result selects the reason and
 * confirms at once. Confirm returns result code 14011 with quantity and reason text, and back
 * returns 14012 with zero and an empty reason.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.ReasonAdapter2;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReturnItemActivity extends BaseActivity implements AdapterView.OnItemClickListener, InputDialog.Callback {

    private LinearLayout returnLinear;
    private TextView returnNumView;
    private TextView itemNameView;
    private ListView reasonListView;

    private ReasonAdapter2 reasonAdapter;

    private Item orderItemSupport;
    private InputDialog numberDialog;

    private List<AppSettings> reasons;

    private ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_item_detail_view);
        Bundle bundle = getIntent().getExtras();
        reasons = (List<AppSettings>) bundle.getSerializable("reasons");
        orderItemSupport = (Item) bundle.getSerializable("orderItemSupport");
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_confirm).setOnClickListener(clickListener);
        returnLinear = (LinearLayout) findViewById(R.id.return_linear);
        returnLinear.setOnClickListener(clickListener);
        itemNameView = (TextView) findViewById(R.id.return_item_name);
        itemNameView.setText(orderItemSupport.getCaption());
        returnNumView = (TextView) findViewById(R.id.return_num);
        // Quantity defaults to the item's whole scale; confirmReturn later parses this text, so it
        // holds the value that is sent back.
        returnNumView.setText(NumberHelper.formatTwoDecimals(orderItemSupport.getScale()));
        returnNumView.setTextColor(getResources().getColor(R.color.gray_64));
        returnNumView.setOnClickListener(clickListener);
        reasonListView = (ListView) findViewById(R.id.return_reason_list);
        reasonAdapter = new ReasonAdapter2(this, reasons);
        reasonListView.setAdapter(reasonAdapter);
        reasonListView.setOnItemClickListener(this);
        PackageUtil.runInBackground(executor, "LikePhone.ReturnItemActivity.ActionListener - show");
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    PackageUtil.runInBackground(executor, "LikePhone.ReturnItemActivity.ActionListener - dismiss");
                    // Zero and an empty reason make ReturnFoodActivity clear the item's mark.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putDouble("return_num", 0.0);
                    bundle.putString("reason_name", "");
                    intent.putExtras(bundle);
                    ReturnItemActivity.this.setResult(14012, intent);
                    finish();
                    break;
                case R.id.iv_confirm:
                    confirmReturn();
                    break;
                case R.id.return_linear:
                case R.id.return_num:
                    // Both the quantity row and the quantity text open a numeric pad with dot,
                    // backspace and confirm keys. Typed input comes back through onEnter.
                    numberDialog = new InputDialog(ReturnItemActivity.this);
                    MyKeyboard keyboard = numberDialog.getKeyboard();
                    List<Key> keys = new ArrayList<>();
                    keys.add(KeyDefinitions.DOT_KEY);
                    keys.add(KeyDefinitions.BACKSPACE_KEY);
                    keys.add(KeyDefinitions.CONFIRM_KEY);
                    // The hint shows the largest quantity allowed, which is the item's current
                    // scale.
                    numberDialog.setHint("请输入退菜份数(最大可退份数为" + orderItemSupport.getScale() + ")");
                    KeyboardLayouts.showNumpad(keyboard, keys);
                    numberDialog.setListener(ReturnItemActivity.this);
                    keyboard.setRightKeyText(getResources().getString(R.string.positive));
                    numberDialog.show();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A reason with retryInterval 1 is the custom one: it opens a free-text editor instead of
        // being selected here.
        if (reasons.get(position).getRetryInterval() == 1) {
            Intent intent = new Intent(this, CustomRefuseEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("title", getResources().getString(R.string.return_reason));
            bundle.putSerializable("hint", getResources().getString(R.string.return_reason_hint));
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else if (!reasons.get(position).isAutoConnect()) {
            for (AppSettings setting : reasons) {
                setting.setAutoConnect(false);
            }
            reasons.get(position).setAutoConnect(true);
            reasonAdapter.notifyDataSetChanged();
        }
    }

    private void confirmReturn() {
        // Counts the selected reasons that have a text. None (an empty custom reason included)
        // means the user gets a toast and nothing is returned.
        int k = 0;
        for (AppSettings setting : reasons) {
            k = setting.isAutoConnect() && !TextUtils.isEmpty(setting.getLanguage()) ? k + 1 : k;
        }
        if (k == 0) {
            ToastHelper.showToast(getResources().getString(R.string.choose_return_reason),
                    ReturnItemActivity.this, getClass().getCanonicalName());
        } else {
            // For each selected reason, returns the quantity shown in the text view, parsed as a
            // double, together with that reason's text and the item.
            for (AppSettings setting : reasons) {
                if (setting.isAutoConnect()) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putDouble("return_num", Double.valueOf(returnNumView.getText().toString()));
                    bundle.putString("reason_name", setting.getLanguage());
                    bundle.putSerializable("orderItemSupport", (Serializable) orderItemSupport);
                    intent.putExtras(bundle);
                    ReturnItemActivity.this.setResult(14011, intent);
                    finish();
                }
            }
        }
    }

    /**
     * The dialog is closed from onEnter once a valid quantity is typed, so these callbacks do
     * nothing.
     */
    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEnter(CommonEditText editText) {
        // Checks the typed quantity against the item's scale. With a scale of 2: "abc" gives the
        // input-error toast, "0" the minimum toast, "3" the maximum toast, and "1.5" is accepted.
        String amount = editText.getText();
        double refund;
        try {
            refund = Double.valueOf(amount);
        } catch (NumberFormatException e) {
            ToastHelper.showToast(getResources().getString(R.string.return_input_error),
                    ReturnItemActivity.this, getClass().getCanonicalName());
            return;
        }
        if (refund <= 0) {
            ToastHelper.showToast(getResources().getString(R.string.return_goods_min),
                    ReturnItemActivity.this, getClass().getCanonicalName());
        } else if (orderItemSupport.getScale() < refund) {
            ToastHelper.showToast(getResources().getString(R.string.return_goods_max) + orderItemSupport.getScale(),
                    ReturnItemActivity.this, getClass().getCanonicalName());
        } else {
            // The parsed value is written back with String.valueOf, so an input of "1" shows as
            // "1.0".
            returnNumView.setText(String.valueOf(refund));
            numberDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14009 comes from the custom-reason editor, and its text becomes the custom reason.
        if (resultCode == 14009) {
            String refuseValue = (String) data.getExtras().get("refuse_value");
            for (AppSettings setting : reasons) {
                setting.setAutoConnect(false);
            }
            // Only reasons with retryInterval 1 get the typed text and are selected; all others
            // were cleared just above.
            for (AppSettings setting : reasons) {
                if (setting.getRetryInterval() == 1) {
                    setting.setAutoConnect(true);
                    setting.setLanguage(refuseValue);
                }
            }
            // Confirms at once. If the typed text is empty, confirmReturn counts no usable reason
            // and only shows its toast.
            confirmReturn();
        }
    }

    @Override
    public void onBackPressed() {
        PackageUtil.runInBackground(executor, "LikePhone.ReturnItemActivity.ActionListener - dismiss");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putDouble("return_num", 0.0);
        bundle.putString("reason_name", "");
        intent.putExtras(bundle);
        ReturnItemActivity.this.setResult(14012, intent);
        finish();
        super.onBackPressed();
    }
}
