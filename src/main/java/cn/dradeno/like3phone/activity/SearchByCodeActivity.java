/*
 * Lets the user search cached goods by typing on an on-screen keyboard and returns the chosen
 * listing to the caller. Each text change runs filterGoods over the goods and filters held by
 * AppState. Digit-only input matches the category and other input matches the origin. Matches are
 * then sorted, given a color and material, reduced to one listing per summary code and checked
 * against the plan rules in isAllowedCode. A lone valid match or a tapped valid row is returned
 * with result code 1002, while keyboard code 0 returns 2020 instead.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.SearchResultAdapter;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.slot.SlotStatus;
import cn.dradeno.like3phone.shopconfig.ConfigItem;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchByCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, KeyHandler.CodeListener{

	private ImageView deleteButton;
	private CommonEditText inputEdit;
	private MyKeyboard keyboard;
	private EditKeyHandler keyboardHelper;
	private List<Filter> categories = null;
	private List<Listing> goodsItems = null;
	private ListView listView = null;
	private List<Listing> resultList = new ArrayList<>();
	private SearchResultAdapter adapter;

	/**
	 * Set on the first accepted row tap, so repeated taps cannot return a second result.
	 */
	private boolean itemClicked = false;
	private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_code_dialog);

		inputEdit = findViewById(R.id.input_edit);

		listView = findViewById(R.id.goods_list);
		adapter = new SearchResultAdapter(getApplicationContext(), resultList);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		deleteButton = findViewById(R.id.input_delete);
		keyboard = findViewById(R.id.key_board);
		deleteButton.setOnClickListener(this);

		keyboardHelper = new EditKeyHandler(keyboard);
		keyboardHelper.setTarget(inputEdit);
		inputEdit.setEditMode(true);
		inputEdit.setTextSize(20.0f);
		inputEdit.addTextWatcher(this);
		//监听number键盘的输出
		keyboardHelper.setCodeListener(this);
		categories = AppState.getInstance().getCategories();
		goodsItems = AppState.getInstance().getGoodsItems();
		List<Key> keys = new ArrayList<>();
		keys.add(KeyDefinitions.ZERO_MODE_KEY);
		keys.add(KeyDefinitions.CANCEL_KEY);
		keys.add(KeyDefinitions.CONFIRM_KEY);
		inputEdit.setHintText(getResources().getString(R.string.input_code));
		//显示number键盘
		KeyboardLayouts.showNumpadAndQwerty(keyboard, keys, AppState.getInstance().getKeyboardOption());
		keyboard.setLeftKeyText(getResources().getString(R.string.shopping_cart));
		keyboard.setRightKeyText(getResources().getString(R.string.return_up));

        PackageUtil.runInBackground(executor, "LikePhone.SearchByCodeActivity.ActionListener - show");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.input_delete:
				inputEdit.setText("");
				break;
			default:
				break;
		}
	}

	@Override
	public void onCode(MyKeyboard keyboard, int code) {
		// Any other keyboard code closes the screen without setting a result here.
		if (code == 0) {
			this.setResult(2020, getIntent());
		}
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Clearing the text empties the list and hides the delete button instead of filtering.
		if (charSequence.toString().isEmpty()) {
			deleteButton.setVisibility(View.GONE);
			resultList.clear();
			adapter.notifyDataSetChanged();
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			filterGoods(charSequence.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	private void filterGoods(String input) {
		List<Listing> matchedGoods = new ArrayList<>();
		// Digit-only input searches the category text and records search type 150001; anything
		// else searches the origin and records 150002. Items with no category are skipped in both
		// modes, so a search type is recorded only when at least one item has a category.
		boolean isDigitsLength = NumberHelper.isDigits(input);

		for (Listing item : goodsItems) {
			if (item.getCategory() != null) {
				if (isDigitsLength) {
					AppState.getInstance().setSearchType(150001);
					if (item.getCategory().contains(input)) {
						matchedGoods.add(item.copy());
					}
				} else {
					String templeteName = item.getOrigin();
					AppState.getInstance().setSearchType(150002);
					if (!TextUtils.isEmpty(templeteName) && templeteName.toUpperCase().contains(input)) {
						matchedGoods.add(item.copy());
					}
				}
			}
		}

		// Listing's natural order decides which summary codes make the 20-code cut below and the
		// order in which results appear.
		Collections.sort(matchedGoods);

		SlotStatus slotStatus = AppState.getInstance().getSlotManager().getCurrentStatus();
		List<ConfigItem> planDishes = AppState.getInstance().getConfigItems();

		// Options of filters with mode 10 or 20 supply color and material. A listing whose summary
		// equals an option's code takes that option's title as its color and its description as
		// its material, and the last matching option wins.
		List<Listable> colorMatInfos = new ArrayList<>();
		for (Filter f : categories) {
			if (f.getMode() == 20 || f.getMode() == 10) {
				colorMatInfos.addAll(f.getOptions());
			}
		}

		//非菜单信息不含个性化信息, 需要匹配此信息
		for (Listing goodItem : matchedGoods) {
			for (Listable info : colorMatInfos) {
				if (goodItem.getSummary().equals(info.getCode())) {
					goodItem.setColor(info.getTitle());
					goodItem.setMaterial(info.getDescription());
				}
			}
		}

		List<Listing> matchedDisplaySet = new ArrayList<>();
		List<String> setCodes = new ArrayList<>();
		for (Listing item : matchedGoods) {
			// At most 20 distinct summary codes are kept, and only for listings that received a
			// material and pass isAllowedCode.
			if (setCodes.size() >= 20) break;

			if (!setCodes.contains(item.getSummary())) {
				if (!TextUtils.isEmpty(item.getMaterial())
						&& isAllowedCode(item.getMaterial(), planDishes, TimeUtil.getWeekDay(), slotStatus)) {
					setCodes.add(item.getSummary());
				}
			}
		}

		// Each code yields one row: the first valid listing with that summary, or else the last
		// invalid one. With A invalid, B valid and C invalid sharing a code, A is remembered, then
		// B is found and the loop breaks, so B is shown.
		for (String code : setCodes) {
			Listing invalidListing = null;
			Listing validListing = null;
			boolean valid = false;
			for (Listing l : matchedGoods) {
				if (code.equals(l.getSummary())) {
					valid = l.isValid();
					if (!valid) {
						invalidListing = l.copy();
					} else {
						validListing = l.copy();
						break;
					}
				}
			}

			if (valid) {
				matchedDisplaySet.add(validListing);
			} else {
				matchedDisplaySet.add(invalidListing);
			}
		}

		resultList.clear();
		resultList.addAll(matchedDisplaySet);
		adapter.notifyDataSetChanged();

		// A single valid result is returned at once, without waiting for a tap.
		if (matchedDisplaySet.size() == 1 && matchedDisplaySet.get(0).isValid()) {
			returnSelectedItem(matchedDisplaySet.get(0));
		}
	}

	private void returnSelectedItem(Listing listing) {
		// The launching intent is reused to carry the result; the Listing goes in as a
		// Serializable under searchItem.
		Intent intent = this.getIntent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("searchItem", listing);
		intent.putExtras(bundle);
		this.setResult(1002, intent);
		finish();
	}

	/**
	 * Returns true when there is no plan and false when the slot switch is off. Otherwise it
	 * returns false only if some plan item for the current slot id (matched on priority) has this
	 * text and a note containing currentDay. For example, with the switch on and slot 2, an item
	 * of priority 2 with matching text and a note containing currentDay refuses the code, while
	 * the same item under priority 3 is ignored.
	 */
	public static boolean isAllowedCode(String textInfo, List<ConfigItem> planDishes, String currentDay, SlotStatus slotStatus) {
		if (planDishes.isEmpty()) return true;

		if (slotStatus.isSwitchOn()) {
			for (ConfigItem configItem : planDishes) {
				if (slotStatus.getSlotId() != configItem.getPriority()) {
					continue;
				}

				if (textInfo.equals(configItem.getText())) {
					String eatingDay = configItem.getNote();
					if (eatingDay.contains(currentDay)) {
						return false;
					}
				}
			}

			return true;
		}

		return false;
	}



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (!itemClicked) {
			Listing listing = resultList.get(i);
			// Invalid rows are ignored and leave itemClicked unset, so another row can still be
			// chosen.
			if (listing.isValid()) {
				itemClicked = true;
				returnSelectedItem(listing);
			}
		}
	}

	@Override
	public void onBackPressed() {
		PackageUtil.runInBackground(executor, "LikePhone.SearchByCodeActivity.ActionListener - dismiss");
		finish();
		super.onBackPressed();
	}
}
