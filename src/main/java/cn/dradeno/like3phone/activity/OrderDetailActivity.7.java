package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

/**
 * Order detail screen. It loads one order off the UI thread, keeps its items in orderItems, reacts
 * to results from child screens by request or result code, and prints and checks stock for the
 * order's current chapter.
 */
public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener
{
	private static int businessDayStart;

	private LoadingDialog progressDialog;

	private FileLogger logger;

	private Item pendingItem;

	private TextView remarkText;

	private TextView amountText;

	private TextView numText;

	private CheckBox callUpCheck;

	private BoardInfo orderInfo;

	private TextView titleText;

	private TextView tableNameText;

	private TextView peopleCountText;

	private TextView waiterText;

	private TextView openTimeText;

	private TextView totalText;

	private int shopId;

	private OrderGoodsAdapter orderGoodsAdapter;
	
	private BookDetail order;

	private int orderStatus;

	private String orderId;

	private Order roomTable = new Order();

	private Map<String, List<PrinterConfig>> itemsByCategory = new LinkedHashMap<String, List<PrinterConfig>>();

	private List<Filter> cartItems = new ArrayList<Filter>();
	
	private List<Listing> categoryItems = new ArrayList<Listing>();
	
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	private Map<String, Entry> itemCache = new HashMap<String, Entry>();
	
	private boolean hasError = false;

	private List<UserSession> takeOutTypes = new ArrayList<UserSession>();

	private boolean allowEdit = true;

	private List<Item> orderItems = new ArrayList<Item>();

	private List<GoodsBase> orderList = new ArrayList<GoodsBase>();

	private List<Item> printItems = new ArrayList<Item>();

	/**
	 * Routes child screen results. Most codes pass the same result code back to the caller and
	 * finish. The 140xx codes change this screen's state in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// returned from the print error screen: print again
		if (requestCode == 14001)
		{
			executor.execute(new Runnable()
					{
                        @Override
                        public void run()
                        {
                        	try
							{
								PrintManager.getInstance().printOrder(order, OrderDetailActivity.this.orderList, "ack",
										OrderDetailActivity.this.printItems, false, OrderDetailActivity.this.shopId, OrderDetailActivity.this.roomTable, orderInfo.getBoardName());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
                        	finish();
                        }
					});
		}
		else if (resultCode == 100)
		{
			setResult(100, getIntent());
			finish();
		}
		else if (resultCode == 1000)
		{
			setResult(1000, getIntent());
			finish();
		}
		else if (resultCode == 4)
		{
			setResult(4, getIntent());
			finish();
		}
		else if (resultCode == 1)
		{
			setResult(1, getIntent());
			finish();
		}
		else if (resultCode == 3)
		{
			setResult(3, getIntent());
			finish();
		}
		else if (resultCode == 101)
		{
			setResult(101, getIntent());
			finish();
		}
		else if (resultCode == 10100)
		{
			// Bundle key case matters: the screen reads "roomtable" here but passes "roomTable" on
			// to PlaceOrderActivity.
			Bundle bundle = intent.getExtras();
			boolean is_open_order = bundle.getBoolean("openTableAndPlaceOrder");
			Order roomTable = (Order) bundle.getSerializable("roomtable");
			BookOrder orderSegment = (BookOrder) bundle.getSerializable("orderPosition");
			roomTable.setRemark(orderSegment.getDetail());
			if (is_open_order)
			{
				Intent openOrder = new Intent(this, PlaceOrderActivity.class);
				Bundle data = new Bundle();
				data.putInt("status", 0);
				data.putInt("shop_id", shopId);
				data.putSerializable("roomTable", roomTable);
				data.putString("roomtable_id", roomTable.getLabel());
				openOrder.putExtra("position", orderSegment);
				openOrder.putExtras(data);
				startActivityForResult(openOrder, 0);
			}
			// This screen finishes with result 2 whether or not a new order screen was started.
			setResult(2, getIntent());
			finish();
		}
		else if (resultCode == 14004)
		{
			Bundle bundle = intent.getExtras();
			List<Item> data = null;
			if (bundle != null)
			{
				data = (List<Item>) bundle.getSerializable("data");
			}
			if (data != null)
			{
				List<Item> itemList = new ArrayList<Item>();
				for (Item order_goods : orderItems)
				{
					itemList.add(order_goods);
					itemList.addAll(order_goods.getChildren());
				}
				// Every top-level item and child whose key appears in the returned data gets scale
				// 0. The scan is items times returned entries.
				for (Item order_goods : itemList)
				{
					for (Item response_goods : data)
					{
						if (order_goods.getKey().equals(response_goods.getKey()))
						{
							order_goods.setScale(0);
						}
					}
				}
				refreshItemList();
			}
		}
		else if (resultCode == 14005)
		{
			loadOrder();
		}
		else if (resultCode == 14006)
		{
			Bundle bundle = intent.getExtras();
			order = (BookDetail) bundle.getSerializable("orders");
		}
		else if (resultCode == 14007)
		{
			Bundle bundle = intent.getExtras();
			conId = (AppSettings) bundle.getSerializable("refuse_reason");
			// For Koubei orders, the picked code_index chooses a reason code. An index out of
			// range, including the default -1, falls back to "OTHER_REASON".
			if (isKoubeiOrder())
			{
				int codeIndex = intent.getExtras().getInt("code_index", -1);
				String[] codes = getResources().getStringArray(R.array.koubei_cancel_order_reason_code);
				if (codes == null)
				{
					return;
				}
				if (conId == null)
				{
					conId = new AppSettings();
				}
				if (codeIndex < codes.length && codeIndex >= 0)
				{
					conId.setLanguage(codes[codeIndex]);
				}
				else
				{
					conId.setLanguage("OTHER_REASON");
				}
			}
			saveOrderItems("refuse order");
		}
		else if (resultCode == 14013)
		{
			Bundle bundle = intent.getExtras();
			conId = (AppSettings) bundle.getSerializable("reason");
			logger.appendLine("do batch remark");
			for (Item itemSupport : orderItems)
			{
				// The batch remark goes onto level 20 goods and onto the level 41 sections of
				// level 30 bundles. Every section is logged, even ones left unchanged.
				if (itemSupport.getLevel() == 20)
				{
					itemSupport.setDetail(conId.getLanguage());
					logger.appendLine("itemSupport.type = ORDER_ITEM_GOODS" + "itemSupport.id = " + itemSupport.getKey()
							+ ", itemSupport.remark = " + itemSupport.getDetail());
				}
				else if (itemSupport.getLevel() == 30)
				{
					for (Item subItem : itemSupport.getChildren())
					{
						if (subItem.getLevel() == 41)
						{
							subItem.setDetail(conId.getLanguage());
						}
						logger.appendLine("itemSupport.type = ORDER_ITEM_BUNDLE_SECTION" + "itemSupport.id = " + subItem.getKey() + ", itemSupport.remark = "
								+ subItem.getDetail());
					}
				}
			}
			logger.writeLog();
			refreshItemList();
		}
		else if (resultCode == 14011)
		{
			Bundle bundle = intent.getExtras();
			double otherReason = bundle.getDouble("return_num");
			String reasonName = bundle.getString("reason_name");
			Item itemsupport = (Item)bundle.getSerializable("orderItemSupport");
			// If hasError is set, the return is not applied. Message 11008 goes to the handler
			// instead.
			if (hasError)
			{
				Message msg = handler.obtainMessage();
				msg.what = 11008;
				msg.sendToTarget();
			}
			else
			{
				itemsupport.setDiscount(otherReason);
				itemsupport.setDescription(reasonName);
				quickReturnItem(itemsupport);
				refreshItemList();
			}
		}
		else if (resultCode == 14015)
		{
			ComboItem temporaryFood = (ComboItem) intent.getExtras().getSerializable("temporary_food");
			// When mergeTempFood is "1", a temporary food with name "0000000000000000" whose
			// caption, detail, quantity, height and non-null print name all match an existing item
			// is added to that item's scale. Otherwise it is appended as a new item.
			if (appConfig.getShopConfig().mergeTempFood.equals("1"))
			{
				boolean isSame = false;
				for (Item item : orderItems)
				{
					if (item.getName().equals(temporaryFood.getName()) && temporaryFood.getName().equals("0000000000000000")
							&& item.getCaption().equals(temporaryFood.getCaption()) && item.getDetail().equals(temporaryFood.getDetail()))
					{
						if (item.getQuantity() == temporaryFood.getQuantity() && item.getHeight() == temporaryFood.getHeight())
						{
							String data1 = item.getPrintName();
							String data2 = temporaryFood.getPrintName();
							Log.i("jsmith", "temp food 1 data1 = " + data1 + ", data2 = " + data2);
							if (data1 != null && data2 != null)
							{
								isSame = data1.equals(data2);
							}
							if (isSame)
							{
								item.setScale(item.getScale() + temporaryFood.getScale());
							}
						}
					}
				}
				if (!isSame)
				{	
					orderItems.add(temporaryFood);
				}
			}
			else
			{
				orderItems.add(temporaryFood);
			}
			refreshItemList();
			updateTotal();
		}
	}

	/**
	 * Reloads the room table and its first collected order on the executor, then rebuilds
	 * orderItems. The outcome always reaches the handler through the finally block: 100002 on
	 * success, or 11005 with a message on any exception.
	 */
	private void loadOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = handler.obtainMessage();
				try
				{
					roomTable = PosDataQuery.loadRoomTable(orderId, shopId);
					order = (BookDetail) OrderItemHelper.collectOrders(roomTable, null).get(0);
					// orderItems is cleared before loadOrderItems fills it again, so a reload
					// never leaves duplicates from the previous load.
					orderItems.clear();
					itemsByCategory = OrderItemHelper.loadOrderItems(order, orderItems);
					// Iterates over a copy because removing level 96 entries from orderItems while
					// looping over it directly would throw ConcurrentModificationException.
					List<Item> listTemp = new ArrayList<Item>();
					listTemp.addAll(orderItems);
					for (Item orderItem : listTemp)
					{
						if (orderItem.getLevel() == 96)
						{
							orderItems.remove(orderItem);
						}
					}
					// Items whose key equals the ip address of a config with port 34 or 35 are
					// unchecked and marked "XXX". The check runs for every item under every
					// config, so it costs categories times configs times items.
					for (Map.Entry<String, List<PrinterConfig>> entry : itemsByCategory.entrySet())
					{
						for (PrinterConfig printAcc : entry.getValue())
						{
							for (Item item : orderItems)
							{
								if (printAcc.getPort() == 34 || printAcc.getPort() == 35)
								{
									if (printAcc.getIpAddress().equals(item.getKey()))
									{
										item.setChecked(false);
										item.setDescription("XXX");
									}
								}
							}
						}
					}
					msg.what = 100002;
				}
				catch (Exception e)
				{
					String load_failed = getResources().getString(R.string.load_data_err);
					FileLogger logger = new FileLogger("LikePhone.OrderDetailActivity");
					logger.appendException(e);
					logger.writeLog();
					msg.obj = load_failed;
					msg.what = 11005;
				}
				finally
				{
					msg.sendToTarget();
				}
			}
		});

	}
	
	/**
	 * Removes pendingItem from the order and from every cart option that holds it. Each matching
	 * element lowers its parent's discount count by one, so two matches lower it by two. The
	 * remark, call-up and number inputs are cleared at the end.
	 */
	private void removeSelectedItem()
	{
		List<Listable> goodsFoods = new ArrayList<Listable>();
		for (Filter filterFood : cartItems)
		{
			goodsFoods.addAll(filterFood.getOptions());
		}
		for (Listable foodProSet : goodsFoods)
		{
			if (foodProSet.getLevel() == 30)
			{
				Product foodCombo = (Product) foodProSet;
				List<GoodsItem> elementList = foodCombo.getExtras();
				List<GoodsItem> removeList = new ArrayList<GoodsItem>();
				// Matches are gathered first and removed after the loop, because removing inside a
				// for-each over the same list would throw ConcurrentModificationException.
				for (GoodsItem foodItem : elementList)
				{
					if (foodItem.getKey().equals(pendingItem.getKey()))
					{
						removeList.add(foodItem);
						foodCombo.setDiscount(foodCombo.getDiscount() - 1);
					}
				}
				elementList.removeAll(removeList);
			}
			else
			{
				// Every option whose level is not 30 is cast to Bundle2. An option of another type
				// here fails with ClassCastException.
				Bundle2 foodGroup = (Bundle2) foodProSet;
				List<ComboItem> optionFoodList = foodGroup.getReference();
				List<ComboItem> removeList = new ArrayList<ComboItem>();
				for (ComboItem optionalFoodIndex : optionFoodList)
				{
					if (optionalFoodIndex.getKey().equals(pendingItem.getKey()))
					{
						removeList.add(optionalFoodIndex);
						foodGroup.setDiscount(foodGroup.getDiscount() - 1);
					}
				}
				optionFoodList.removeAll(removeList);
			}
		}
		orderItems.remove(pendingItem);
		refreshItemList();
		updateTotal();
		remarkText.setText("");
		callUpCheck.setChecked(false);
		numText.setText("");
	}

	/**
	 * Totals quantity per goods name over every list whose count is not 31. Level 10 and 20 items
	 * add their scale. Any other item adds, for each child, the parent scale times the child
	 * priority. For example, a parent with scale 2 and a child with priority 3 adds 6 under the
	 * child's name. Sums go through NumberHelper rather than plain double addition. Returns an
	 * empty map for empty input.
	 */
	public static Map<String, Double> sumQuantities(final List<GoodsBase> foodLists)
	{
		Map<String, Double> goodsMap = new HashMap<String, Double>();
		List<Item> items = new ArrayList<Item>();
		for (GoodsBase foodList : foodLists)
		{
			if (foodList.getCount() != 31)
			{
				items.addAll(foodList.getItems());
			}
		}
		for (Item item : items)
		{
			if (item.getLevel() == 20 || item.getLevel() == 10)
			{
				double cookQty = item.getScale();
				if (goodsMap.containsKey(item.getName()))
				{
					goodsMap.put(item.getName(), NumberHelper.add2(goodsMap.get(item.getName()), cookQty));
				}
				else
				{
					goodsMap.put(item.getName(), cookQty);
				}
			}
			else
			{
				for (Item subItem : item.getChildren())
				{
					double subFoodQty = NumberHelper.multiply2(item.getScale(), subItem.getPriority());
					if (goodsMap.containsKey(subItem.getName()))
					{
						goodsMap.put(subItem.getName(), NumberHelper.add2(goodsMap.get(subItem.getName()), subFoodQty));
					}
					else
					{
						goodsMap.put(subItem.getName(), subFoodQty);
					}
				}
			}
		}
		return goodsMap;
	}

	/**
	 * Prints only chapters that are not enabled and have count 20. It stores them in orderList and
	 * printItems first, so a reprint after a print error (request 14001) prints the same
	 * selection.
	 */
	private void printOrder()
	{
		final List<GoodsBase> printList = new ArrayList<GoodsBase>();
		final List<Item> itemList = new ArrayList<Item>();
		for (GoodsBase foodlist : order.getChapters())
		{
			if (!foodlist.isEnabled() && foodlist.getCount() == 20)
			{
				printList.add(foodlist);
				itemList.addAll(foodlist.getItems());
			}
		}
		orderList = printList;
		printItems = itemList;
		executor.execute(new Runnable()
		{
			
			@Override
			public void run()
			{
				// If the board info response has no data, the print is skipped and only logged. No
				// error screen is shown in that case.
				Response2 response = AppState.getInstance().getBoardInfo();
				if (response.getData() == null)
				{
					logger.appendLine("do print MemberOper.boardInfo getData is null");
					logger.writeLog();
					return;
				}
				
				orderInfo = MessagePackHelper.unpack(
						new MessagePack(), response.getData(),
						new SessionTemplate() );
				try
				{
					// Non-editable orders print with the "takeout_ack" type and all others with
					// "ack".
					String type = "";
					if (!allowEdit)
					{
						type = "takeout_ack";
					}
					else
					{
						type = "ack"; 
					}
					PrintManager.getInstance().printOrder(order, printList, type, itemList, false, shopId, roomTable, orderInfo.getBoardName());
				}
				catch (Exception e)
				{
					FileLogger logger = new FileLogger("LikePhone.OrderDetailActivity.PrintError");
					logger.appendException(e);
					logger.writeLog();
					Intent intent = new Intent(OrderDetailActivity.this, ErrorPrintActivity.class);
					intent.putExtra("hint", getResources().getString(R.string.print_err));
					intent.putExtra("buttonHint", getResources().getString(R.string.print_again));
					startActivityForResult(intent, 14001);
				}
			}
		});
	}
	
	private List<String> goodsNames = null;
	
	private List<String> goodsOwners = null;
	
	private Map<String, Double> cookQtyMap = null;
	
	private Map<String, Listing> roomMap = null;
	
	private Map<String, Integer> goodsMap = null;
	
	private List<Item> orderGoods = null;
	
	/**
	 * Fills goodsNames, goodsOwners, cookQtyMap and orderGoods from the items whose memo equals
	 * the name of the last chapter with count 20. If no chapter has count 20, category stays ""
	 * and only items with memo "" are taken. checkStock reads these fields, so collectStock must
	 * run first.
	 */
	private void collectStock(List<Item> list)
	{
		List<GoodsBase> lists = order.getChapters();
		String category = "";
		for (GoodsBase itemList : lists)
		{
			category = itemList.getCount() == 20 ? itemList.getName() : category;
		}
		goodsNames = new ArrayList<String>();
		goodsOwners = new ArrayList<String>();
		cookQtyMap = new HashMap<String, Double>();
		orderGoods = new ArrayList<Item>();
		// orderGoods replaces each level 30 item by its children, so checkStock can find bundle
		// sections by name.
		for (Item item : list)
		{
			if (category.equals(item.getMemo()))
			{
				if (item.getLevel() == 30)
				{
					orderGoods.addAll(item.getChildren());
				}
				else
				{
					orderGoods.add(item);
				}
			}
		}
		for (Item item : list)
		{
			if (category.equals(item.getMemo()))
			{
				if (item.getLevel() == 10 || item.getLevel() == 20)
				{
					String key = item.getName();
					double num = item.getScale();
					if (cookQtyMap.containsKey(key))
					{
						cookQtyMap.put(key, num + cookQtyMap.get(key));
					}
					else
					{
						cookQtyMap.put(key, num);
					}
					if (!goodsNames.contains(key))
					{
						goodsNames.add(key);
					}
					if (!goodsOwners.contains(item.getOwner()))
					{
						goodsOwners.add(item.getOwner());
					}
				}
				else if (item.getLevel() == 30)
				{
					double num = item.getScale();
					for (Item subItem : item.getChildren())
					{
						if (subItem.getLevel() == 41)
						{
							String key = subItem.getName();
							double cookQty = subItem.getPriority();
							if (cookQtyMap.containsKey(key))
							{
								cookQtyMap.put(key, cookQty * num + cookQtyMap.get(key));
							}
							else
							{
								cookQtyMap.put(key, cookQty * num);
							}
							if (!goodsNames.contains(key))
							{
								goodsNames.add(key);
							}
							if (!goodsOwners.contains(subItem.getOwner()))
							{
								goodsOwners.add(subItem.getOwner());
							}
						}
					}
				}
			}
		}
		// Stock and goods types are only queried for non-empty lists. On failure, roomMap and
		// goodsMap keep whatever they held before, which may be null, and checkStock treats null
		// as no data.
		try
		{
			if (!goodsNames.isEmpty())
			{
				roomMap = PosDataQuery.loadSkuStocksAndSoldOut(goodsNames, businessDayStart);
			}
			if (!goodsOwners.isEmpty())
			{
				goodsMap = PosDataQuery.loadGoodsTypes(goodsOwners);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true and shows a toast for the first goods name whose requested quantity is over the
	 * available stock. It returns false when everything fits, and also early when a name has no
	 * matching entry in orderGoods. Names with no stock row are not checked.
	 */
	private boolean checkStock()
	{
		for (String goodsName : goodsNames)
		{
			if (cookQtyMap.containsKey(goodsName) && roomMap != null && roomMap.containsKey(goodsName))
			{
				Listing skuStock =  roomMap.get(goodsName);
				Item orderItem = null;
				for (Item item : orderGoods)
				{
					if (item.getName().equals(goodsName))
					{
						orderItem = item;
						break;
					}
				}
				if (orderItem == null)
				{
					return false;
				}
				int opType = orderItem.getLevel();
				// bundle sections take the type of their own goods
				if (opType == 41 && goodsMap != null)
				{
					String owner = orderItem.getOwner();
					if (goodsMap.containsKey(owner))
					{
						opType = goodsMap.get(owner);
					}
				}
				// Goods whose type is not 20 and that are featured are limited by stock minus
				// sold. For example, stock 10, sold 7 and a request of 4 fails because only 3
				// remain. A null sold value skips the check.
				if (opType != 20 && skuStock.getFeatured())
				{
					Double cookQty = skuStock.getStockQty();
					Double saledQty = skuStock.getMinPrice();
					if (saledQty != null && cookQty - saledQty < cookQtyMap.get(goodsName))
					{
						ToastHelper.showToast(getResources().getString(R.string.no_enough_skustock, orderItem.getCaption(), String.valueOf(cookQty - saledQty)), this, getClass().getCanonicalName());
						return true;
					}
				}
				// Type 20 goods are limited by size, and Integer.MIN_VALUE there means no limit.
				// The requested quantity is looked up under getName2(), not under goodsName.
				if (opType == 20 && skuStock.getSize() != Integer.MIN_VALUE)
				{
					if (skuStock.getSize() < cookQtyMap.get(skuStock.getName2()))
					{
						ToastHelper.showToast(getResources().getString(R.string.no_enough_skustock, orderItem.getCaption(), String.valueOf(skuStock.getSize())), this, getClass().getCanonicalName());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private AppState appConfig;
	
	private AppSettings conId;
	
	private class Entry 
	{
		String id;
		String label;
		String code;
		String note;
		double amount;
		Entry(String id, String label)
		{
			this.code = null;
			this.note = null;
			this.amount = 0;
			this.id = id;
			this.label = label;
		}
	}
}
