/*
 * Shows the dish lines passed in by the caller as a list the user can mark, and on confirm either
 * urges or hangs the marked dishes. Each tap flips an item's expanded flag, which serves as its
 * selection mark. Confirm copies the marked items into selectedItems and hands them to
 * persistItems on a worker thread. Urging inserts one record per dish, queues a spoken notice and
 * may print a ticket; hanging sets serve_on_call to 0 on each order_item row and may print the
 * order. Either way the worker posts to the main-thread handler, which closes the screen on
 * success or rebuilds the list after an exception.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.PushOrderAdapter;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.OrdersUtils;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.VoicePlayQueueHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

/**
 * 
 * 催菜or挂起菜单列表
 *
 */
public class PushorHangFoodActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private TextView titleView;
	private ImageView backButton;
	private ImageView confirmButton;
	private ListView listView;
	private PushOrderAdapter adapter;
	private int shopId;
	/**
	 * Booking detail from the "mOrders" extra; it is only passed on to the print calls.
	 */
	private BookDetail orders;
	/**
	 * Table order from the "roomTable" extra; its remark opens each spoken urging notice, and it
	 * goes to both print calls.
	 */
	private Order roomTable;

	private FileLogger logger;

	/**
	 * Set from the "type" extra: 34 takes the urging path in submitSelected and persistItems, and
	 * any other value takes the hang path.
	 */
	private int orderType;
	/**
	 * Its hostname is written into each urging record, so it must be non-null when type is 34.
	 */
	private DeviceInfo staff;//服务员
	private String title;  

	/**
	 * Replaced in onCreate by the caller's list; selectedItems holds references into it, so
	 * changes made while hanging show in both lists.
	 */
	private List<Item> orderItems = new ArrayList<Item>();//催菜or挂起支持的菜品列表
	/**
	 * Decoded from the last response after each write; printing happens only when its content is
	 * non-empty.
	 */
	private BoardInfo ackResult;
	/**
	 * Rebuilt on every confirm and read by both worker threads; it is also the payload returned
	 * under "data".
	 */
	private List<Item> selectedItems=new ArrayList<Item>();  //选中的菜品列表

	/**
	 * Two pools, so the spoken notices in submitSelected can start without waiting for the
	 * database write in persistItems.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private ExecutorService printExecutor = Executors.newCachedThreadPool();

	private LoadingDialog loadingDialog = null;

	private DebouncedClickListener actionListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch(v.getId()) {
			case R.id.iv_back: {
				PackageUtil.runInBackground(executor, "LikePhone.PushorHangFoodActivity.ActionListener - dismiss");
				PushorHangFoodActivity.this.finish();
				break;
			}
			case R.id.iv_confirm: {
				// Cleared first so that a confirm after a failed attempt does not carry over the
				// earlier selection.
				selectedItems.clear();
				for(Item item : orderItems)
				{
					if(item.isExpanded()){
						selectedItems.add(item); 
					}
				}
				// With nothing marked, confirm does nothing: no dialog, no write, no result, so
				// persistItems always sees at least one item.
				if(!selectedItems.isEmpty()){
					submitSelected();
				}
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_food_view);

		logger = new FileLogger("LikePhone.PushorHangFoodActivity");

		Bundle bundle = getIntent().getExtras();
		orderItems = (List<Item>) bundle.getSerializable("orderItemSupports");
		// shopId and type are unboxed into int fields, so a missing extra throws a
		// NullPointerException here.
		shopId = (Integer) bundle.getSerializable("shopId");
		roomTable=(Order) bundle.getSerializable("roomTable");
		orderType = (Integer) bundle.getSerializable("type");
		orders=(BookDetail) bundle.getSerializable("mOrders");
		title=(String) bundle.getSerializable("title");
		staff=(DeviceInfo)bundle.getSerializable("staff");   

		titleView = (TextView) findViewById(R.id.tv_title);

		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(actionListener);

		confirmButton = (ImageView) findViewById(R.id.iv_confirm);
		confirmButton.setOnClickListener(actionListener);

		listView = (ListView) findViewById(R.id.push_list);
		listView.setOnItemClickListener(this);
		adapter = new PushOrderAdapter(PushorHangFoodActivity.this,orderItems);
		listView.setAdapter(adapter);  				//将获取的菜品显示在Listview中


		showTitle(title);
		PackageUtil.runInBackground(executor, "LikePhone.PushorHangFoodActivity.ActionListener - show");
	}

	private void showTitle(String title) {
		titleView.setText(title);
	}

	private void submitSelected() {
		// The dialog stays up until the handler receives the message that persistItems sends from
		// its finally block.
		showLoading(getResources().getString(R.string.loading_data));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				persistItems();
			}
		});
		// Urging also queues one spoken notice per dish, running alongside the write; failures
		// here are only printed and do not change the result.
		if(orderType==34){
			printExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try
					{    

						for(Item item : selectedItems){
							// Announced with the table's name and the dish's caption: the lines of
							// a placed order carry no alias, and their spec is the goods id the
							// printer rules name, no place to announce.
							String message = roomTable.getRemark() + "，" + item.getCaption() + "，催菜，" + "正在优先派工";
							VoicePlayQueueHelper.insertVoicePlayQueue(message, 4, 12, item.getKey(), shopId);
						}

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

	}

	private void persistItems() 
	{
		boolean failed = false;
		try {
			if(orderType==34){   			//菜品催菜	
				logger.appendLine("push food");
				boolean result= false;
				List<DbOperation> operations = new ArrayList<DbOperation>();
				for (Item itemSupport : selectedItems)
				{
					// One urging insert per selected dish, keyed by the order item and tagged with
					// the staff device's hostname.
					operations.add(OrdersUtils.buildUrgingInsert(shopId, 2,
							itemSupport.getKey(), staff.getHostname()));

					logger.appendLine("itemSupport.id" + itemSupport.getKey() + ", itemSupport.item_id" + itemSupport.getName() + ", itemSupport.item_name" + itemSupport.getCaption());
				}
				// selectedItems is never empty here because confirm checks it, so the batch always
				// runs.
				if (!operations.isEmpty())
				{
					result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), operations);
				}
				// Printing depends on the response AppState holds as last, not on the boolean
				// result; if getData() is null nothing prints and the screen still closes as a
				// success.
				Response2 response = AppState.getInstance().getLastResponse();

				if(response.getData()!=null)
				{

					ackResult = MessagePackHelper.unpack(new MessagePack(), response.getData(),
							new SessionTemplate());
					if(ackResult != null )
					{
						if(!TextUtils.isEmpty( ackResult.getContent()))
						{
							PrintManager.getInstance().printTicket("ack",
									34,selectedItems,orders,roomTable,  shopId,ackResult.getContent());
						}  

					}                    
				}          
				logger.appendLine("db exec result = " + result);
				logger.writeLog();
			} 
			else{                          //菜品挂起
				logger.appendLine("hang food");

				List<DbOperation> operations = new ArrayList<DbOperation>();
				for (Item itemSupport : selectedItems)
				{
					// Zeroing the quantity changes the shared Item objects, so the list returned
					// under "data" carries quantity 0 for each hung dish.
					itemSupport.setQuantity(0);
					operations.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("order_item")
							.addTarget(itemSupport.getKey()).putInt("serve_on_call",0).build());  //数据库订单项中挂起菜品的serve_on_call设置为0
					logger.appendLine("order_item.id = " + itemSupport.getKey() 
							+ ", order_item.id = " + itemSupport.getName()
							+ ", order_item.name = " + itemSupport.getCaption());
				}
				if (!operations.isEmpty()) {
					boolean result = MemberOper.execDBOpersOnMaster2(
							DatabaseManager.getInstance().getDatabase(), operations);
					logger.appendLine("result = " + result);

					Response2 response = AppState.getInstance().getLastResponse();
					if(response.getData()!=null)
					{

						ackResult = MessagePackHelper.unpack(new MessagePack(), response.getData(),
								new SessionTemplate());          

						if(ackResult != null )
						{
							if(!TextUtils.isEmpty( ackResult.getContent()))
							{
								// Unlike the urging path, this reads orders.getChapters(), so
								// "mOrders" must be non-null whenever the response carries
								// content.
								PrintManager.getInstance().printOrderWithFlag(orders,orders.getChapters(),"ack",selectedItems, false, shopId, roomTable, ackResult.getContent(), false);
							}                        	

						}                    
					} 
				} 

			}

		}catch (Exception e) {
			logger.appendLine(e.toString());
			// Any exception, including one from a null response or staff, only marks the attempt
			// failed; its text goes to the log.
			failed = true;
		}finally{
			// A message with what == 0 takes the finish branch and returns result 14004; after an
			// exception what is 0x01, so the screen stays open with the list rebuilt.
			handler.sendMessage(handler.obtainMessage(failed ? 0x01 : 0));
			logger.writeLog();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * touch views, which the worker in persistItems cannot.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			PushorHangFoodActivity.this.hideLoading();

			// Only a message with what 0x01 rebuilds the list. persistItems sends that value
			// when persisting throws.
			if(msg.what == 0x01) {    //界面数据显示

				// Listeners are re-attached and a fresh adapter is built over the same orderItems,
				// so the marks set before the failure stay visible.
				backButton.setOnClickListener(actionListener);
				confirmButton.setOnClickListener(actionListener);

				listView.setOnItemClickListener(PushorHangFoodActivity.this);

				adapter = new PushOrderAdapter(PushorHangFoodActivity.this, orderItems);
				listView.setAdapter(adapter);
			} else {
				// The launch intent is reused as the result, with the selected dishes added under
				// "data".
				Intent intent = PushorHangFoodActivity.this.getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", (Serializable) selectedItems);
				intent.putExtras(bundle);
				PushorHangFoodActivity.this.setResult(14004, intent);
				PushorHangFoodActivity.this.finish();
			}
		}
	};


	private void showLoading(String message) {
		// One dialog is created lazily and reused for every later submit.
		if(loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}


		loadingDialog.setMessage(message);
		loadingDialog.show();
	}


	private void hideLoading() {
		// Does nothing if the dialog was never created or is already hidden.
		if(loadingDialog != null) {
			if(loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flips the tapped item's selection mark; confirm later collects every item with the mark
		// set.
		orderItems.get(position).setExpanded(!orderItems.get(position).isExpanded());			
		adapter.notifyDataSetChanged();

	}


	@Override
	public void onBackPressed() {
		// Closes without setting a result, so the caller sees no 14004 on this path.
		PackageUtil.runInBackground(executor, "LikePhone.PushorHangFoodActivity.ActionListener - dismiss");
		PushorHangFoodActivity.this.finish();

		super.onBackPressed();
	}

}
