package cn.dradeno.like3phone.activity;

import static cn.dradeno.db.codec.DbOperation.OpType.INSERT;
import static cn.dradeno.db.codec.DbOperation.OpType.UPDATE;

import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.database.RowHandler;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.widget.SwipeListView;
import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.DbOperation;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
																 OrderGoodsAdapter.OrderGoodsListener,
																 ListPopupMenu.OnPopupItemClickListener
{
	private static final int HANDLE_ORDER_SUCCESS = 2012;//订单处理成功
	private static final int HANDLE_ORDER_FAILURE = 2013;//订单处理失败
	private static final int CHECK_ORDER_FAILED = 2021;//检查订单失败
	private static final int INIT_DB_EXCEPTION = 11010;
	private static final int CALL_ORDER_WARNING = 11011;
	private static final int SAVE_SUCCESS = 10002;//数据库保存成功
	private static final int SAVE_FAILURE = 10003;//数据库保存失败

	private FileLogger logger;
	private static int businessDayStart;
	private Map<String, List<PrinterConfig>> originalSpecMap = new LinkedHashMap<>();
	private int shopId;
	private List<Filter> orders = new ArrayList<Filter>();
	private List<Listing> appendList = new ArrayList<Listing>();//菜品选项缓存
	private BookDetail order; // 订单
	private String orderId;
	private List<AppSettings> typeList;
	private List<UserSession> customerList = new ArrayList<UserSession>();
	private boolean allowExchange;
	private int clickedViewId;
	private int status;
	private TextView tvStatus;
	private TextView addressText;
	private OrderGoodsAdapter orderGoodsAdapter;
	private DeviceInfo staff;
	private TextView callUpButton;
	private TextView totalText;
	private TextView amountText2;
	private SwipeListView dishListView;
	private TextView printButton;
	// 记录订单菜品
	private List<Item> itemList = new ArrayList<Item>();

	private LoadingDialog progressDialog; //进度条弹窗
	private AppSettings customer;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private boolean autoPrint = true;

	//库存更新
	private Map<String, Entry> spec = new HashMap<>();

	private boolean hasError = false;

	private void dismissLoadingDialog()
	{
		if (progressDialog != null && progressDialog.isShowing() && isActivityAlive())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


	private boolean isActivityAlive()
	{
		return (this == null || isFinishing()) ? false : true;
	}

	private boolean isSpecialOrder()
	{
		return order != null && "rJX8tbL8".equals(order.getChannel());
	}

	private void refreshDishList()
	{
		if (status == 30)
		{
			dishListView.setCanSwipe(true);
		}
		else
		{
			dishListView.setCanSwipe(false);
		}
		orderGoodsAdapter.setItems(itemList);
		orderGoodsAdapter.notifyDataSetChanged();
	}

	private void onItemsSaved()
	{
	}

	private void confirmItemStatus()
	{
		// 修正status
		for (Item item : itemList)
		{
			if (item.getType() == 20)
			{
				if (item.getServeOnCall() == 0)
				{
					item.setServeOnCall(1);
				}
			}
			else if (item.getType() == 30)
			{
				for (Item item2 : item.getChildren())
				{
					if (item2.getType() == 41)
					{
						item2.setServeOnCall(1);
					}
				}
			}
		}
		if (!itemList.isEmpty() && !checkStock())
		{
			if (status == 101)
			{
				placeOrder();
			}
			else
			{
				placeOrder2();
			}
		}
	}


	private void refuseOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.refusing));
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				Message msg = handler.obtainMessage();
				try
				{
					if (!OrderChecker.isOrderSequenceValid(order))
					{
						msg.what = CHECK_ORDER_FAILED;
						return;
					}

					logger.appendLine("refuse order");
					double refundAmount = 0;
					List<DbOperation> opers = new ArrayList<>();
					List<GoodsBase> detailList = order.getOneOrders();
					//修改状态，再次更新总金额
					for (GoodsBase goodsBase : detailList)
					{
						if (goodsBase.getStatus() == 20)
						{
							refundAmount += goodsBase.getAmount();
							logger.appendLine("one_order.id = " + goodsBase.getId());
							opers.add(new DbOperation.Builder(UPDATE).setTable("one_order")
							.addTarget(goodsBase.getId())
							.put("status", 31)
							.build());

							String genId = RandomStrings.randomString();
							opers.add(new DbOperation.Builder(INSERT).setTable("staff_performance")
							.put("id", genId)
							.put("shop_id", shopId)
							.put("type", "23")
							.put("object_id", goodsBase.getId())
							.put("staff_id", staff.getId())
							.put("staff_num", staff.getNum())
							.put("staff_name", staff.getName())
							.put("op_time", System.currentTimeMillis() / 1000L)
							.put("reason", customer.getReason())
							.build());
							logger.appendLine("staff_performance.id = " + genId + ", type = 23, reason = " + customer.getReason());
						}
					}

					opers.add(new DbOperation.Builder(UPDATE).setTable("orders")
					.addTarget(order.getId())
					.put("amount", order.getTotal() - refundAmount)
					.put("total", order.getTotal() - refundAmount)
					.build());

					logger.appendLine("orders.id = " + order.getId() + ", orders.total = " + (order.getTotal() - refundAmount));
					result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);

					if (result)
					{
						//发送通知
						OrderChecker.fillOrderSource(order);
						if (OrderChecker.hasTypeTwelveItem(order))
						{
							StringBuilder sb = new StringBuilder();
							for (GoodsBase goodsBase : order.getOneOrders())
							{
								if (goodsBase.getStatus() == 20)
								{
									sb.append(goodsBase.getId()).append(",");
								}
							}
							if (sb.length() > 1)
							{
								sb.delete(sb.length() - 1, sb.length());
							}
							String[] strings = new String[] { "", "" };
							NotifyUtil.notifyRejectionOrders(order, order.getChannel(), sb.toString(),
							customer.getReason(), strings, shopId);
						}
					}
					logger.appendLine("result = " + result);
					finish();
				}
				catch (Exception e)
				{
					hasError = true;
					msg.what = INIT_DB_EXCEPTION;
					msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"拒绝订单失败");
					logger.appendException(e);
				}
				finally
				{
					msg.sendToTarget();
					logger.writeLog();
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		finishWithResult();
		super.onBackPressed();
	}

	private void saveOrderItems(final String toast)
	{
		if (order == null)
		{
			ToastHelper.showToast(getResources().getString(R.string.error_order), this,
			getClass().getCanonicalName());
		}
		else
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = handler.obtainMessage();
					try
					{
						if (clickedViewId == R.id.iv_more || clickedViewId == R.id.tv_sure)
						{
							for (Item item : itemList)
							{
								if (item.getType() == 30)
								{
									for (Item child : item.getChildren())
									{
										for (Listing listing : appendList)
										{
											if (child.getRefId().equals(listing.getGoodsId()))
											{
												child.setPrintGroup(listing.getPrintGroup());
												child.setPrintArea(listing.getPrintArea());
											}
										}
									}
								}
								else
								{
									for (Listing listing : appendList)
									{
										if (item.getRefId().equals(listing.getGoodsId()))
										{
											item.setPrintGroup(listing.getPrintGroup());
											item.setPrintArea(listing.getPrintArea());
										}
									}
								}
							}
						}
						collectStock(itemList);
						msg.what = SAVE_SUCCESS;
						msg.obj = toast;
					}
					catch (Exception e)
					{
						msg.what = SAVE_FAILURE;
						msg.obj = toast;
					}
					finally
					{
						msg.sendToTarget();
					}
				}
			});
		}
	}

	private void callUpOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.call_confirming));
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				Message msg = handler.obtainMessage();
				try
				{
					if (!OrderChecker.isOrderSequenceValid(order))
					{
						msg.what = CHECK_ORDER_FAILED;
						return;
					}
					logger.appendLine("do call up");
					String genId;
					OrderChecker.fillOrderSource(order);
					if (OrderChecker.hasTypeTwelveItem(order))
					{
						StringBuilder sb = new StringBuilder();
						for (GoodsBase goodsBase : order.getOneOrders())
						{
							if (goodsBase.getStatus() == 20)
							{
								sb.append(goodsBase.getId()).append(",");
							}
						}
						if (sb.length() > 1)
						{
							sb.delete(sb.length() - 1, sb.length());
						}
						String[] strings = new String[] { "", "" };
						boolean confirmed = NotifyUtil.notifyConfirmOrders(order, order.getChannel(),
						sb.toString(), strings, shopId);
						if (isSpecialOrder() && !confirmed)
						{
							msg.what = INIT_DB_EXCEPTION;
							msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"叫起确认订单失败");
							return;
						}
						if ("part_one_order_confirm_fail".equals(strings[1]))
						{
							handler.sendEmptyMessage(CALL_ORDER_WARNING);
						}
					}
					List<DbOperation> opers = new ArrayList<>();
					List<GoodsBase> detailList = order.getOneOrders();
					List<Item> detailsList = new ArrayList<>();
					List<GoodsBase> updateList = new ArrayList<>();
					for (GoodsBase goodsBase : detailList)
					{
						if (!goodsBase.isHandled()
						&& goodsBase.getStatus() == 20)
						{
							logger.appendLine("one_order.id = " + goodsBase.getId());
							detailsList.addAll(goodsBase.getItems());
							opers.add(new DbOperation.Builder(UPDATE).setTable("one_order")
							.addTarget(goodsBase.getId())
							.put("status", 30)
							.build());
							genId = RandomStrings.randomString();
							// 存入操作记录
							opers.add(new DbOperation.Builder(INSERT).setTable("staff_performance")
							.put("id", genId)
							.put("shop_id", shopId)
							.put("type", "22")
							.put("object_id", goodsBase.getId())
							.put("staff_id", staff.getId())
							.put("staff_num", staff.getNum())
							.put("staff_name", staff.getName())
							.put("op_time", System.currentTimeMillis() / 1000L)
							.build());
							logger.appendLine("staff_performance.id = " + genId +
							", staff_performance.type = 22, staff_id = " + staff.getId());
							updateList.add(goodsBase);
						}
					}
					//组织库存
					buildStockUpdates(updateList, opers);

					for (Item item : detailsList)
					{
						if (item.getServeOnCall() == 0)
						{
							logger.appendLine("order_item.id = " + item.getId());
							if (item.getType() == 20)
							{
								opers.add(new DbOperation.Builder(UPDATE).setTable("order_item")
								.addTarget(item.getId())
								.put("serve_on_call", 1)
								.build());
								item.setServeOnCall(1);
							}
							else if (item.getType() == 30)
							{
								for (Item item2 : item.getChildren())
								{
									opers.add(new DbOperation.Builder(UPDATE).setTable("order_item")
									.addTarget(item2.getId())
									.put("serve_on_call", 1)
									.build());
									item2.setServeOnCall(1);
								}
							}
						}
					}
					onItemsSaved();

					if (!opers.isEmpty())
					{
						result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);
					}

					// 调用公共打印单接口
					PrintManager.getInstance();
					if (PrintManager.getPrintMode() == 1 && result)
					{
						printOrder();
					}
					for (GoodsBase goodsBase : detailList)
					{
						if (!goodsBase.isHandled() && goodsBase.getStatus() == 20)
						{
							goodsBase.setStatus(30);
						}
					}
					logger.appendLine("result = " + result);
					msg.what = result ? HANDLE_ORDER_SUCCESS : HANDLE_ORDER_FAILURE;
				}
				catch (Exception e)
				{
					hasError = true;
					logger.appendException(e);
					msg.what = INIT_DB_EXCEPTION;
					msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"叫起确认订单失败");
					return;
				}
				finally
				{
					logger.writeLog();
					msg.sendToTarget();
				}
			}
		});
	}

	private void buildStockUpdates(List<GoodsBase> detailList, List<DbOperation> opers)
	{
		//叠加
		accumulateSpecStock(detailList);

		List<String> codes = new ArrayList<>();

		Map<String, Double> counts = sumQuantities(detailList);
		Set<Map.Entry<String, Double>> entries = counts.entrySet();
		if (entries != null)
		{
			for (Map.Entry<String, Double> entry : entries)
			{
				codes.add(entry.getKey());
			}
		}

		if (!codes.isEmpty())
		{
			Map<String, String> setable = null;
			Map<String, String> unsetable = null;
			try
			{
				setable = PosDataQuery.loadTraceStockIds(codes);
				unsetable = PosDataQuery.loadSoldOutIds(codes, businessDayStart);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			for (String code : codes)
			{
				if (counts.containsKey(code))
				{
					double amount = -counts.get(code);
					if (setable != null && setable.containsKey(code) && !TextUtils.isEmpty(setable.get(code)))
					{
						DbOperation.Builder operation = new DbOperation.Builder(DbOperation.OpType.UPDATE);
						operation.setTable("sku_stock");
						operation.addTarget(setable.get(code));
						operation.putExtraDouble("stock", amount);
						if (operation.hasValues())
						{
							opers.add(operation.build());
						}
					}

					if (unsetable != null && unsetable.containsKey(code) && !TextUtils.isEmpty(unsetable.get(code)))
					{
						DbOperation.Builder operation = new DbOperation.Builder(DbOperation.OpType.UPDATE);
						operation.setTable("sku_soldout");
						operation.addTarget(unsetable.get(code));
						operation.putExtraDouble("soldout_countdown", amount);
						if (operation.hasValues())
						{
							opers.add(operation.build());
						}
					}
				}
			}

			//规格
			for (Map.Entry<String, Entry> entry : spec.entrySet())
			{
				Entry infoSpecEntry = entry.getValue();
				if (infoSpecEntry == null || infoSpecEntry.code == null)
				{
					continue;
				}

				if (TextUtils.isEmpty(infoSpecEntry.note))
				{
					opers.add(new DbOperation.Builder(INSERT).setTable("spec_option_stock")
					.put("id", RandomStrings.randomString())
					.put("shop_id", shopId)
					.put("spec_option_id", infoSpecEntry.code)
					.put("stock", -infoSpecEntry.amount)
					.put("deleted", 0)
					.build());
				}
				else
				{
					opers.add(new DbOperation.Builder(UPDATE).setTable("spec_option_stock")
					.addTarget(infoSpecEntry.note)
					.putExtraDouble("stock", -infoSpecEntry.amount)
					.build());
				}
			}
		}
	}

	private void updateBusinessDayStart(int daysAdd)
	{
		Calendar calendar =
		TimeUtil.parseTimeOfDay(AppState.getInstance().getBusinessConfig().getDayStartTime().split(":"));

		Calendar now = Calendar.getInstance();
		boolean before = now.compareTo(calendar) < 0;
		if (before)
		{
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			businessDayStart = (int) (calendar.getTimeInMillis() / 1000.f);
		}
		else
		{
			businessDayStart = (int) (calendar.getTimeInMillis() / 1000.f);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	private void accumulateSpecStock(List<GoodsBase> detailList)
	{
		List<Item> orderItems = new ArrayList<>();
		for (GoodsBase goodsBase : detailList)
		{
			if (goodsBase.getStatus() == 20)
			{
				orderItems.addAll(goodsBase.getItems());
			}
		}
		for (Item item : orderItems)
		{
			double content = item.getQuantity();
			if (item.getType() == 30)
			{
				for (Item item2 : item.getChildren())
				{
					Listing current = null;
					for (Listing listing : appendList)
					{
						if (item2.getRefId().equals(listing.getGoodsId()))
						{
							current = listing;
						}
					}
					if (current != null && current.hasSpecStock())
					{
						for (Item spec2 : item2.getChildren())
						{
							String key = spec2.getRefId() + current.getSpecId();
							if (spec.containsKey(key))
							{
								spec.get(key).amount += spec2.getQuantity() * spec2.getMultiple() * content;
							}
							else
							{
								Entry entry = new Entry(spec2.getRefId(), current.getSpecId());
								entry.amount = spec2.getQuantity() * spec2.getMultiple() * content;
								spec.put(key, entry);
							}
						}
					}
				}
			}
			else
			{
				for (Item spec2 : item.getChildren())
				{
					Listing current = null;
					for (Listing listing : appendList)
					{
						if (item.getRefId().equals(listing.getGoodsId()))
						{
							current = listing;
						}
					}
					if (current != null && current.hasSpecStock())
					{
						String key = spec2.getRefId() + current.getSpecId();
						if (spec.containsKey(key))
						{
							spec.get(key).amount += spec2.getMultiple() * content;
						}
						else
						{
							Entry entry = new Entry(spec2.getRefId(), current.getSpecId());
							entry.amount = spec2.getMultiple() * content;
							spec.put(key, entry);
						}
					}
				}
			}
		}
		querySpecOptionIds();
	}

	private void querySpecOptionIds()
	{
		DbHelper helper = DatabaseManager.getInstance().getDatabase();
		if (spec.size() >= 1)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("select so.id, option_id, spec_id, sos.id from spec_option as so");
			sb.append(" left join spec_option_stock as sos on so.id=sos.spec_option_id");
			sb.append(" where so.deleted=0 and ( ");

			List<String> args = new ArrayList<>();
			int i = 0;
			for (Map.Entry<String, Entry> entry : spec.entrySet())
			{
				if (i > 0)
				{
					sb.append("or ");
				}
				sb.append("(spec_id=?");
				sb.append(" and option_id=?) ");
				args.add(entry.getValue().label);
				args.add(entry.getValue().id);
				++i;
			}
			sb.append(");");

			DbTool.rawQuery(helper, sb.toString(), args.toArray(new String[0]), new RowHandler()
			{
				@Override
				public boolean matches(Cursor cursor)
				{
					String key = cursor.getString(1) + cursor.getString(2);
					Entry infoSpecEntry = spec.get(key);
					if (infoSpecEntry != null)
					{
						infoSpecEntry.code = cursor.getString(0);
						infoSpecEntry.note = cursor.getString(3);
					}
					return false;
				}
			});
		}
	}

	// 规格选项的库存累计: id 为 option_id, label 为 spec_id
	private class Entry
	{
		String id;
		String label;
		String code = null;
		String note = null;
		double amount = 0;

		Entry(String id, String label)
		{
			this.id = id;
			this.label = label;
		}
	}
}
