/*
 * Collects an ad-hoc dish (name, spec, price and target printers) and returns it to the caller as
 * a ComboItem under "temporary_food" with result code 14015. The printer field holds a
 * comma-separated list of names. onPrinterClick builds a multi-select dialog from the configured
 * print tasks, pre-checked from that list, and onSelectionChanged writes the choice back. The
 * current user's own printer is shown as "内置打印机" and expanded to "内置打印机@username" on confirm,
 * matching the subtitle format the print tasks use.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.PrintOptions;
import cn.dradeno.like3phone.bean.PrinterNameBean;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.select.MultiSelectDialog;
import cn.dradeno.like3phone.widget.model.Record;
import cn.dradeno.like3phone.widget.model.RecordImpl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TemporaryDishActivity extends BaseActivity implements MultiSelectDialog.OnSelectionListener {
	private ImageView backButton;
	private ImageView confirmButton;
	private TextView printerField;
	private EditText goodsNameField;
	private EditText specNameField;
	private EditText priceField;
	private int shopId;
	/**
	 * Only passed to PackageUtil.runInBackground with a show or dismiss label.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.iv_back:
					onBackClick();
					break;
				case R.id.iv_confirm:
					onConfirmClick();
					break;
				case R.id.et_printers:
					onPrinterClick();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temporary_dish_view);
		Intent intent = getIntent();
		// Defaults to 0 when the caller sends no shop id; stored as the item's rank.
		shopId = intent.getIntExtra("shop_id", 0);
		backButton = (ImageView) findViewById(R.id.iv_back);
		confirmButton = (ImageView) findViewById(R.id.iv_confirm);
		printerField = (TextView) findViewById(R.id.et_printers);
		goodsNameField = (EditText) findViewById(R.id.et_goodsname);
		specNameField = (EditText) findViewById(R.id.et_specname);
		priceField = (EditText) findViewById(R.id.et_price);
		backButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		printerField.setOnClickListener(clickListener);
		PackageUtil.runInBackground(executor, "LikePhone.TemporaryDishActivity.ActionListener - show");
	}

	private void onBackClick() {
		PackageUtil.runInBackground(executor, "LikePhone.TemporaryDishActivity.ActionListener - dismiss");
		finish();
	}

	private void onConfirmClick() {
		String goods_name = goodsNameField.getText().toString();
		String spec_name = specNameField.getText().toString();
		String price = priceField.getText().toString();
		String printer_names = printerField.getText().toString();
		// Checks run in order and stop at the first failure: empty name, empty spec, name over 32
		// characters, spec over 16 characters, then price.
		if (TextUtils.isEmpty(goods_name)) {
			ToastHelper.showToast(getResources().getString(R.string.goods_name_check), this, getClass().getCanonicalName());
			return;
		} else if (TextUtils.isEmpty(spec_name)) {
			ToastHelper.showToast(getResources().getString(R.string.goods_spec_check), this, getClass().getCanonicalName());
			return;
		} else if (goods_name.length() > 32) {
			ToastHelper.showToast(getResources().getString(R.string.goods_name_length_check), this, getClass().getCanonicalName());
			return;
		} else if (spec_name.length() > 16) {
			ToastHelper.showToast(getResources().getString(R.string.spec_name_length_check), this, getClass().getCanonicalName());
			return;
		}
		double price_value;
		try {
			// Text that does not parse, including an empty field, raises NumberFormatException and
			// shows the price alert.
			price_value = Double.valueOf(price);
		} catch (NumberFormatException e) {
			ToastHelper.showToast(getResources().getString(R.string.setting_price_alert), this, getClass().getCanonicalName());
			return;
		}

		// Values above 999999.99 get the same alert as unparsable text.
		if (price_value > 999999.99) {
			ToastHelper.showToast(getResources().getString(R.string.setting_price_alert), this, getClass().getCanonicalName());
			return;
		}
		List<String> printer_list = new ArrayList<>();
		// An empty field splits into one empty string, which is skipped, so the printer prompt
		// below fires.
		String[] printer_array = printer_names.split(",");
		for (String printer_name : printer_array) {
			if (printer_name.equals("内置打印机")) {
				// Rebuilds the name@username form that onPrinterClick shortened, so the item names
				// the real print task.
				printer_list.add(printer_name + "@" + AppState.getInstance().getSummary().getUsername());
			} else if (!TextUtils.isEmpty(printer_name)) {
				printer_list.add(printer_name);
			}
		}
		if (printer_list.isEmpty()) {
			ToastHelper.showToast(getResources().getString(R.string.choose_printer_device), this, getClass().getCanonicalName());
			return;
		}
		ComboItem bookItem = createDish(goods_name, spec_name, price_value);
		// The full printer list goes into the hints, and a PrinterNameBean filled from it is
		// stored as JSON.
		bookItem.setHints(printer_list);
		PrinterNameBean prName = new PrinterNameBean();
		for (String s : printer_list) {
			prName.setPrinterName(s);
		}
		bookItem.setPrintName(new Gson().toJson(prName));
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("temporary_food", bookItem);
		// The result reuses the launching intent, so the caller also gets back its own extras such
		// as shop_id.
		intent.putExtras(bundle);
		setResult(14015, intent);
		finish();
	}

	private void onPrinterClick() {
		String printer_names = printerField.getText().toString();
		String[] printer_array = printer_names.split(",");
		List<Record> records = new ArrayList<>();
		List<String> printer_list = new ArrayList<>();
		for (PrintOptions options : PrintManager.getInstance().getPrintTasks()) {
			// A task whose subtitle contains "@" plus the current username is the local printer
			// and is listed under the fixed label used in the field.
			if(options.getSubtitle().contains("@"+AppState.getInstance().getSummary().getUsername())){
				printer_list.add("内置打印机");
			}else{
				printer_list.add(options.getSubtitle());
			}
		}
		for (String printer_name : printer_list) {
			boolean checked = false;
			for (String s : printer_array) {
				// Uses an exact string match against the field, so a name is pre-checked only if
				// it was chosen before.
				if (printer_name.equals(s)) {
					checked = true;
					break;
				}
			}
			records.add(new RecordImpl("", printer_name, checked, ""));
		}
		MultiSelectDialog dialog = new MultiSelectDialog(this, records, 0);
		dialog.setOnSelectionListener(this);
		dialog.show();
	}

	private ComboItem createDish(String goodsName, String specName, double price) {
		String uuid = RandomStrings.randomString();
		ComboItem bookItem = new ComboItem();
		bookItem.setKey(uuid);
		bookItem.setRank(shopId);
		// Fixed level 20 and an all-zero name; the price goes into length, height and width alike,
		// with scale 1.0.
		bookItem.setLevel(20);
		bookItem.setName("0000000000000000");
		bookItem.setCaption(goodsName + "/" + specName);
		bookItem.setScale(1.0);
		bookItem.setLength(price);
		bookItem.setHeight(price);
		bookItem.setWidth(price);
		return bookItem;
	}

	@Override
	public void onSelectionChanged(List<? extends Record> selectedItems) {
		StringBuffer sb = new StringBuffer();
		List<String> selectedNameArrayList = new ArrayList<>();
		for (Record record : selectedItems) {
			if (record.isChecked()) {
				selectedNameArrayList.add(record.getSubtitle());
				// A comma goes before every entry but the first, so checking A and B yields "A,B";
				// unchecked records are left out.
				if (!TextUtils.isEmpty(sb.toString())) {
					sb.append(",");
				}
				sb.append(record.getSubtitle());
			}
		}
		printerField.setText(sb);
	}
}
