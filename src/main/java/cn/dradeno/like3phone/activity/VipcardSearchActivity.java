/*
 * Gets a member card number, either typed on an on-screen numpad or read from a card on the RF
 * reader, and returns it with the "payment" extra passed through from the launching intent. The
 * reader is opened in onCreate and checked every 500 ms on the main thread by a runnable that
 * reschedules itself. The finished flag stops reading once a number is delivered or the user backs
 * out, and onDestroy removes the runnable and closes the reader.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.application.SoftApplication;
import cn.dradeno.like3phone.helper.DeviceHelper;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import com.lkl.cloudpos.aidl.rfcard.AidlRFCard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VipcardSearchActivity extends BaseActivity implements TextWatcher, KeyHandler.CodeListener {
	private CommonEditText numberEdit;
	private MyKeyboard keyboard;
	private EditKeyHandler keyboardController;
	/**
	 * Set when a number is delivered or back is pressed, and cleared again after an empty read.
	 */
	private boolean finished = false;
	private Handler handler;
	private Runnable pollTask;
	/**
	 * Result of opening the reader; when false the loop keeps running but never reads.
	 */
	private boolean readerAvailable;
	/**
	 * Supplied by the application; the back button closes it and sets it to null so onDestroy does
	 * not close it a second time.
	 */
	public AidlRFCard rfCardService = null;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private DebouncedClickListener backClickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View view) {
			finish();
			// Setting finished stops the poll from reading cards, but the runnable keeps
			// rescheduling itself until the activity is destroyed.
			finished = true;
			if (rfCardService != null) {
				DeviceHelper.closeCard(rfCardService);
				rfCardService = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_vipcard_view);
		numberEdit = (CommonEditText) findViewById(R.id.tv_num);
		keyboard = (MyKeyboard) findViewById(R.id.key_board);
		keyboardController = new EditKeyHandler((MyKeyboard) keyboard);
		keyboardController.setTarget(numberEdit);
		numberEdit.setEditMode(false);
		numberEdit.setTextSize(36);
		numberEdit.setTextColor(getApplicationContext().getResources().getColor(R.color.blue_51));
		numberEdit.addTextWatcher(this);
		numberEdit.setGravity(Gravity.CENTER);
		keyboardController.setCodeListener(this);
		List<Key> keys = new ArrayList();
		keys.add(KeyDefinitions.CLEAR_KEY);
		keys.add(KeyDefinitions.CANCEL_KEY);
		keys.add(KeyDefinitions.CONFIRM_KEY);
		KeyboardLayouts.showNumpad(keyboard, keys);
		keyboard.setRightKeyText(getResources().getString(R.string.search));
		findViewById(R.id.iv_back).setOnClickListener(backClickListener);
		rfCardService = ((SoftApplication) getApplicationContext()).getRfCard();
		readerAvailable = DeviceHelper.openCard(rfCardService);
		// Created on the main thread, so the poll and card reads run there too.
		handler = new Handler();
		pollTask = new Runnable() {
			@Override
			public void run() {
				if (rfCardService != null && !finished) {
					boolean hasCard = DeviceHelper.isExist(rfCardService);
					if (readerAvailable && hasCard) {
						handleCardRead();
					}
				}
				handler.postDelayed(this, 500);
			}
		};
		// The first check runs at once; later checks follow every 500 ms.
		pollTask.run();
	}

	@Override
	public void onCode(MyKeyboard keyboard, int code) {
		// Only code 2 with non-blank trimmed text delivers the typed number; blank input is
		// ignored.
		if (code == 2 && !numberEdit.getText().trim().isEmpty()) {
			finished = true;
			deliver(numberEdit.getText().trim());
		}
	}

	private void handleCardRead() {
		String aCards = DeviceHelper.readCardData(rfCardService);
		// An empty read shows an error and leaves the next poll to the loop, which reschedules
		// itself. A null result counts as success and releases the card.
		if (aCards != null && aCards.isEmpty()) {
			ToastHelper.showToast("获取卡片失败", getApplicationContext(), getClass().getCanonicalName());
			finished = false;
			return;
		} else {
			DeviceHelper.releaseCard(rfCardService);
		}
		// Set before delivering, so a tick that still runs before the activity is destroyed does
		// not read again.
		finished = true;
		if (aCards != null) {
			deliver(aCards);
		}
	}

	/**
	 * Hands the card (read or typed) back to the cash screen, with the payment it was asked for.
	 */
	private void deliver(String card) {
		// RESULT_OK carries the card number under "card" and the caller's "payment" value passed
		// back unchanged.
		setResult(RESULT_OK, new Intent().putExtra("card", card)
				.putExtra("payment", getIntent().getStringExtra("payment")));
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	protected void onDestroy() {
		// The callback must be removed, or the self-rescheduling runnable would keep running
		// against a destroyed activity.
		handler.removeCallbacks(pollTask);
		if (rfCardService != null) {
			DeviceHelper.closeCard(rfCardService);
		}
		super.onDestroy();
	}
}
