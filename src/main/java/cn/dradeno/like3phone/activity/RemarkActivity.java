/*
 * Lets the user pick one remark from the list passed in, or type a custom one, and returns it with
 * result 14013; back returns 14014. As in RefuseActivity, isAutoConnect marks the selected
 * AppSettings row, and a retryInterval of 1 marks the appended custom row. Tapping an ordinary row
 * makes it the only selection. Tapping the custom row opens CustomRefuseEditActivity, and the text
 * typed there becomes the selected reason and is submitted at once.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.ReasonItemAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.widget.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemarkActivity extends BaseActivity implements AdapterView.OnItemClickListener  {
	private ListView remarkList;
	private ReasonItemAdapter adapter;
	/**
	 * Replaced in onCreate by the "reasons" extra, which may leave it null.
	 */
	private List<AppSettings> reasons = new ArrayList<AppSettings> ();


	private ExecutorService executor = Executors.newCachedThreadPool();

	private DebouncedClickListener actionListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch(v.getId()) {
			case R.id.iv_back: {
				PackageUtil.runInBackground(executor, "LikePhone.RemarkActivity.ActionListener - dismiss");
				RemarkActivity.this.setResult(14014, RemarkActivity.this.getIntent());
				RemarkActivity.this.finish();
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
		setContentView(R.layout.remark_view);

		Bundle bundle = RemarkActivity.this.getIntent().getExtras();
		reasons = (List<AppSettings>) bundle.getSerializable("reasons");

		AppSettings custom = new AppSettings();
		custom.setRetryInterval(1);
		custom.setAutoConnect(false);
		custom.setLanguage(getResources().getString(R.string.custom));
		// A missing "reasons" list is tolerated here: no custom row is added and nothing is
		// selected.
		if(reasons != null)
			reasons.add(custom);

		// The custom row is appended before the first row is selected, so when an empty list is
		// passed, the custom row itself (index 0) starts selected with its default label.
		if(reasons != null && !reasons.isEmpty())
			reasons.get(0).setAutoConnect(true);

		findViewById(R.id.iv_back).setOnClickListener(actionListener);
		findViewById(R.id.iv_confirm).setOnClickListener(actionListener);
		remarkList = (ListView) findViewById(R.id.remark_list);
		remarkList.setOnItemClickListener(RemarkActivity.this);

		adapter = new ReasonItemAdapter(RemarkActivity.this, reasons);
		remarkList.setAdapter(adapter);
		PackageUtil.runInBackground(executor, "LikePhone.RemarkActivity.ActionListener - show");
	}

	private void submitSelection() {
		// Returns only the reason object under "reason", with no index; every selected row sets
		// the result and calls finish.
		for(AppSettings reason : reasons) {
			if(reason.isAutoConnect()) {
				Intent intent = RemarkActivity.this.getIntent();

				Bundle bundle = new Bundle();
				bundle.putSerializable("reason", reason);
				intent.putExtras(bundle);
				RemarkActivity.this.setResult(14013, intent);
				RemarkActivity.this.finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The custom row opens the text editor instead of changing the selection.
		if(reasons.get(position).getRetryInterval() == 1) {
			Intent intent = new Intent(this, CustomRefuseEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("title", getResources().getString(R.string.remark));
			bundle.putSerializable("hint", getResources().getString(R.string.remark_hint));
			intent.putExtras(bundle);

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
		// Only result 14009 is handled; any other result leaves the selection as it was and the
		// screen open.
		if(resultCode == 14009) {
			String customReason = (String) data.getExtras().get("refuse_value");

			// Two passes: first clear every mark, then mark each custom row and give it the typed
			// text, so it is the only selection when submitting.
			for(AppSettings reason : reasons) {
				reason.setAutoConnect(false);
			}

			for(AppSettings reason : reasons) {
				if(reason.getRetryInterval() == 1) {
					reason.setAutoConnect(true);
					reason.setLanguage(customReason);
				}
			}

			submitSelection();
		}
	}

	@Override
	public void onBackPressed() {
		PackageUtil.runInBackground(executor, "LikePhone.RemarkActivity.ActionListener - dismiss");
		// Back and the back icon both return 14014 with the launch intent unchanged.
		RemarkActivity.this.setResult(14014, RemarkActivity.this.getIntent());
		RemarkActivity.this.finish();

		super.onBackPressed();
	}

}
