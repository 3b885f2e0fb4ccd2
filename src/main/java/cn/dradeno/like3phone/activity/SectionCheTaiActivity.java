/*
 * Lists the sessions passed in under mergeroominfos, lets the user toggle each one's remembered
 * flag by tapping, and on confirm marks the selected ones deleted on the master.
 * closeSelectedTables builds one UPDATE on order_position per selected username and runs the
 * updates on the executor. The handler receives the Boolean outcome, dismisses the loading dialog,
 * and either finishes with result code 3 or shows a failure toast. Leaving by back resets every
 * flag first.
 */
package cn.dradeno.like3phone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.SectionAdapter;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SectionCheTaiActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView roomListView;
	private SectionAdapter adapter;
	private List<UserSession> roomInfos;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private LoadingDialog loadingDialog;
	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.iv_back:
					PackageUtil.runInBackground(executor, "LikePhone.SectionCheTaiActivity.ActionListener - dismiss");
					resetSelection();
					SectionCheTaiActivity.this.finish();
					break;
				case R.id.iv_confirm://撤台确认
					closeSelectedTables();
					break;
				default: break;
			}
		}
	};

	/**
	 * Created on the main thread, so the worker's message is handled there; msg.obj must be a
	 * Boolean, as both branches in closeSelectedTables set it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg) {
			super.handleMessage( msg );
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			Boolean ok = (Boolean) msg.obj;
			if ( ok ) {
				SectionCheTaiActivity.this.setResult(3, SectionCheTaiActivity.this.getIntent());
				SectionCheTaiActivity.this.finish();
			} else {
				ToastHelper.showToast(SectionCheTaiActivity.this.getResources().getString(R.string.close_table_fail), SectionCheTaiActivity.this, SectionCheTaiActivity.this.getClass().getCanonicalName());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		setContentView(R.layout.section_chetai);

		findViewById(R.id.iv_back).setOnClickListener(clickListener);
		findViewById(R.id.iv_confirm).setOnClickListener(clickListener);

		roomListView = findViewById(R.id.roomtable_list);
		roomListView.setOnItemClickListener(this);
		// The extra must be present and hold a list of UserSession, or this throws; the adapter
		// shows the same list that taps and resetSelection change.
		roomInfos = (List<UserSession>) getIntent().getExtras().getSerializable("mergeroominfos");
		adapter = new SectionAdapter(this, roomInfos);
		roomListView.setAdapter(adapter);
		PackageUtil.runInBackground(executor, "LikePhone.SectionCheTaiActivity.ActionListener - show");
	}

	private void closeSelectedTables() {
		List<String> orderIds = new ArrayList<>();
		// The remembered flag marks a selection, and the username serves as the id of the row to
		// update.
		boolean allTablesSelected = true;
		for (UserSession roomInfo: roomInfos) {
			if (!roomInfo.isRemembered()) {
				allTablesSelected = false;
			} else {
				orderIds.add(roomInfo.getUsername());
			}
		}

		// Nothing happens when no session is selected, and selecting every session is refused with
		// a toast, so at least one session is always left open.
		if (!orderIds.isEmpty()) {
			if (allTablesSelected) {
				ToastHelper.showToast(this.getResources().getString(R.string.not_allow_close_all), this, this.getClass().getCanonicalName());
			} else {
				// The dialog is created once and reused on later attempts.
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(this);
				}
				loadingDialog.setMessage(this.getResources().getString(R.string.evacuating));
				loadingDialog.show();

				executor.execute(new Runnable() {
					@Override
					public void run() {
						List<DbOperation> dbOpers = new ArrayList<>();
						for (String tableId : orderIds) {
							DbOperation.Builder builder = new DbOperation.Builder(DbOperation.OpType.UPDATE);
							builder.setTable("order_position");
							builder.addTarget(tableId);
							// The row is soft-deleted by setting deleted to 1 rather than being
							// removed.
							builder.putInt("deleted", Integer.valueOf(1));
							if (builder.hasValues()) {
								dbOpers.add(builder.build());
							}
						}

						Message msg = handler.obtainMessage();
						// With no operations the result is false, which the handler reports as a
						// failed close.
						if (!dbOpers.isEmpty()) {
							msg.obj =  MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), dbOpers);
						} else {
							msg.obj =  false;
						}
						msg.sendToTarget();
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		PackageUtil.runInBackground(executor, "LikePhone.SectionCheTaiActivity.ActionListener - dismiss");
		resetSelection();
		finish();
		super.onBackPressed();
	}

	private void resetSelection() {
		for (UserSession info: roomInfos) {
			info.setRemembered(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Each tap flips the row's flag and redraws the list.
		roomInfos.get(i).setRemembered(!roomInfos.get(i).isRemembered());
		adapter.notifyDataSetChanged();
	}
}
