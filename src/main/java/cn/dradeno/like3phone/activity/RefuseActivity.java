/*
 * Lets the user pick one refusal reason from the list passed in, or type a custom one, and returns
 * it to the caller. The AppSettings entries serve as list rows: isAutoConnect marks the selected
 * row, and a retryInterval of 1 marks the appended custom row. Tapping an ordinary row makes it
 * the only selection. Tapping the custom row opens CustomRefuseEditActivity, and the text typed
 * there is stored in that row and submitted at once. Confirm returns result 14007 with the reason
 * and its index; back returns 14008.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.ReasonAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RefuseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView refuseList;
	private ReasonAdapter adapter;
	/**
	 * The caller's list plus one custom row appended at the end; each row's position becomes the
	 * code_index returned.
	 */
	private List<AppSettings> reasons;

	private ExecutorService executor = Executors.newCachedThreadPool();

	private DebouncedClickListener actionListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch(v.getId()) {
			case R.id.iv_back: {
				PackageUtil.runInBackground(executor, "LikePhone.RefuseActivity.ActionListener - dismiss");
				RefuseActivity.this.setResult(14008, RefuseActivity.this.getIntent());
				RefuseActivity.this.finish();
				break;
			}

			case R.id.iv_confirm: {
				submitSelection();
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refuse_view);

		Bundle bundle = RefuseActivity.this.getIntent().getExtras();
		// The extras must hold a list under "refuse_reasons", since isEmpty below is called on it
		// without a null check.
		reasons = (List<AppSettings>) bundle.getSerializable("refuse_reasons");

		refuseList = (ListView) findViewById(R.id.refuse_list);
		findViewById(R.id.iv_back).setOnClickListener(actionListener);
		findViewById(R.id.iv_confirm).setOnClickListener(actionListener);

		// The first passed reason starts selected. This runs before the custom row is added, so an
		// empty list leaves nothing selected, and confirm returns nothing until a row is tapped.
		if(!reasons.isEmpty())
			reasons.get(0).setAutoConnect(true);

		AppSettings custom = new AppSettings();
		custom.setRetryInterval(1);
		custom.setAutoConnect(false);
		custom.setLanguage(getResources().getString(R.string.custom));

		// With three passed reasons, the custom row sits at index 3, which is the code_index
		// returned if it is chosen.
		reasons.add(custom);

		adapter = new ReasonAdapter(RefuseActivity.this, reasons);
		refuseList.setAdapter(adapter);
		refuseList.setOnItemClickListener(RefuseActivity.this);

		PackageUtil.runInBackground(executor, "LikePhone.RefuseActivity.ActionListener - show");
	}

	private void submitSelection() {
		int index = 0;
		// Every selected row sets the result and calls finish; the loop does not stop at the first
		// match, and index counts every row before it, selected or not.
		for(AppSettings reason : reasons) {
			if(reason.isAutoConnect()) {
				Intent intent = RefuseActivity.this.getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("refuse_reason", reason);
				bundle.putInt("code_index", index);
				intent.putExtras(bundle);
				RefuseActivity.this.setResult(14007, intent);
				RefuseActivity.this.finish();
			}

			++index;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The custom row opens the text editor instead of changing the selection.
		if(reasons.get(position).getRetryInterval() == 1) {
			Intent intent = new Intent(this, CustomRefuseEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("title", getResources().getString(R.string.refuse_reason));
			bundle.putSerializable("hint", getResources().getString(R.string.refuse_reason_hint));
			intent.putExtras(bundle);

			// The reply arrives in onActivityResult, which does not check request code 0.
			startActivityForResult(intent, 0);
		} else {
			// Tapping the row that is already selected changes nothing, so no redraw is needed.
			if(!reasons.get(position).isAutoConnect()) {
				for(AppSettings reason : reasons) {
					reason.setAutoConnect(false);
				}

				reasons.get(position).setAutoConnect(true);
				adapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 14009 is handled; any other result leaves the previous selection in place
		// and the screen open.
		if(resultCode == 14009) {
			String customReason = (String) data.getExtras().get("refuse_value");

			// As in RemarkActivity, the custom entry takes the text and becomes the sole
			// selection, so the submit that follows returns the typed reason.
			for(AppSettings reason : reasons) {
				reason.setAutoConnect(reason.getRetryInterval() == 1);
				if(reason.getRetryInterval() == 1) {
					reason.setLanguage(customReason);
				}
			}

			submitSelection();
		}
	}

	@Override
	public void onBackPressed() {
		PackageUtil.runInBackground(executor, "LikePhone.RefuseActivity.ActionListener - dismiss");
		// Back and the back icon both return 14008 with the launch intent unchanged.
		RefuseActivity.this.setResult(14008, RefuseActivity.this.getIntent());
		RefuseActivity.this.finish();

		super.onBackPressed();
	}

}
