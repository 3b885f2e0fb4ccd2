/*
 * Builds NotifyData payloads from local order objects (a BookDetail, its GoodsBase chapters and
 * their Item trees) and sends each one through a fresh ApiRequest, returning that request's
 * boolean result. Every notify method follows the same order: create a NotifyData to host the
 * inner payload class, copy ids and fields from the order, then make one ApiRequest call.
 * generateOneOrderDataList and generateItemData flatten chapters and item trees into OneOrder and
 * OrderItem lists, which the close, append, session-change and pay calls share. Generating a list
 * also resets each chapter's limit, so it changes the source objects. notifyConfirmOrders further
 * updates chapter state from the DeviceList it hands to the confirm request.
 */
package cn.dradeno.like3phone.notify;

import android.os.Build;
import android.text.TextUtils;

import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.DeviceList;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.notify.NotifyData.AppendOrderNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.ConfirmCancelNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.OneOrder;
import cn.dradeno.like3phone.notify.NotifyData.OrderInfo;
import cn.dradeno.like3phone.notify.NotifyData.OrderInfoChangeNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.OrderItem;
import cn.dradeno.like3phone.notify.NotifyData.OrderStatusNotifyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyUtil {


	// 接口: 关闭某个订单会话
	public static boolean notifyCloseOrder (BookDetail orderInfo, String openId) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		OrderStatusNotifyData nd = ndGen.build_orderStatusNotify();
		// close_time comes from getWidth and status is the fixed code 99; the session list is
		// attached only when the subtitle equals the literal, otherwise oneOrderList stays null.
		nd.close_time = orderInfo.getWidth();
		nd.status = 99;
		nd.shop_id = orderInfo.getRank();
		nd.order_id = orderInfo.getSummary();
		nd.ext_order_num = orderInfo.getTitle();
		if ("rJX8tbL8".equals(orderInfo.getSubtitle())) {
			nd.oneOrderList = generateOneOrderDataList(orderInfo.getChapters(), 0);
		}
		return apiReq.reqOrderStatusChange(openId, nd, true);
	}

	// 接口: 确认接受一个订单会话
	public static boolean notifyConfirmOrders (BookDetail orderInfo, String openId, String orderId, String[] hintMsg, int deviceId) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		ConfirmCancelNotifyData nd = ndGen.build_ConfirmCancelNotify();
		nd.shop_id = deviceId;
		nd.order_id = orderInfo.getSummary();
		nd.ext_order_num = orderInfo.getTitle();
		nd.oneOrderId = orderId;
		// action_info is a hand-built JSON string carrying the device serial from Build.SERIAL;
		// without the subtitle match it stays null.
		if ("rJX8tbL8".equals(orderInfo.getSubtitle())) {
			nd.action_info = "{\"dvSn\":\"" + Build.SERIAL + "\",\"dvType\":\"DESKTOP_POS\"}";
		}

		DeviceList deviceList = null;
		// The DeviceList is created, and so passed to reqConfirmExtOrder, only when the subtitle
		// matches; otherwise null is passed and the chapter handling below is skipped.
		if ("rJX8tbL8".equals(orderInfo.getSubtitle())) {
			deviceList = new DeviceList();
		}
		boolean result1 = apiReq.reqConfirmExtOrder(openId, nd, hintMsg, deviceList);
		if (result1 && "rJX8tbL8".equals(orderInfo.getSubtitle())) {
			// After a successful confirm, every chapter is first disabled and indexed by name; if
			// two chapters share a name, the later one replaces the earlier in the map, so only it
			// can be re-enabled.
			Map<String, GoodsBase> matchOne = new HashMap<>();
			for (GoodsBase BookChapter : orderInfo.getChapters()) {
				BookChapter.setEnabled(false);
				matchOne.put(BookChapter.getName(), BookChapter);
			}

			// Each favorites entry whose label matches a chapter name re-enables that chapter,
			// sets its count to 20 and clears its extra spec; labels with no matching chapter are
			// ignored, and the log file is created only on the first match.
			if (deviceList != null && deviceList.favorites != null && deviceList.favorites.size() > 0) {
				FileLogger flog = null;
				for (DeviceList.DeviceEntry entry : deviceList.favorites) {
					GoodsBase BookChapter = matchOne.get(entry.label);
					if (BookChapter != null) {
						BookChapter.setEnabled(true);
						BookChapter.setCount(20);
						BookChapter.setExtraSpec((DeviceInfo) null);
						if (flog == null) {
							flog = new FileLogger("LikePhone.NotifyUtil");
							flog.appendLine("has confirm one_order : ");
						}
						flog.appendLine(BookChapter.getName());
					}
				}
				if (flog != null) {
					flog.writeLog();
				}

				// Whenever favorites is non-empty, the second hint slot is set whether or not
				// every chapter matched; arrays of length 0 or 1 are left untouched.
				if (hintMsg != null && hintMsg.length > 1) {
					hintMsg[1] = "part_one_order_confirm_fail";
				}
			}
		}

		return result1;
	}

	// 接口: 拒绝接受一个订单会话
	public static boolean notifyRejectionOrders(BookDetail orderInfo, String openId, String orderId, String hint, String[] hintMsg, int deviceId) {
		// Builds the same payload as the confirm path, but sets reason from hint and sends no
		// action_info or device list.
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		ConfirmCancelNotifyData nd = ndGen.build_ConfirmCancelNotify();
		nd.shop_id = deviceId;
		nd.order_id = orderInfo.getSummary();
		nd.ext_order_num = orderInfo.getTitle();
		nd.oneOrderId = orderId;
		nd.reason = hint;

		boolean result = apiReq.reqRefuseExtOrder(openId, nd, hintMsg);

		return result;
	}

	// 接口: 发送换桌消息
	public static boolean notifyRoomTableOrder (BookDetail orderInfo, String openId, List<Order> tbList) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		// The table list is presized to tbList.size(), so the loop can write by index; a null
		// tbList throws here, while an empty one leaves tableList null and sends no tables.
		NotifyData.ChangeRoomTableNotifyData nd = ndGen.build_RoomTableNotify(tbList.size());

		for (int i = 0;i < tbList.size();i ++){
			nd.tableList.get(i).id = tbList.get(i).getLabel();
			nd.tableList.get(i).name = tbList.get(i).getRemark();
		}
		nd.ext_order_num = orderInfo.getTitle();
		nd.shop_id = orderInfo.getRank();
		nd.order_id = orderInfo.getSummary();

		return apiReq.reqOrderRoomTable(openId, nd, true);
	}

	// 接口: 添加订单会话
	public static boolean notifyOrderAppend (String openId, List<GoodsBase> orderList, String orderId, String registrarCode, int deviceId) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		// generateOneOrderDataList drops chapters that yield no items, and if none remain, the
		// payload's oneOrderList stays null.
		AppendOrderNotifyData nd = ndGen.build_appendOrderNotifyData2(generateOneOrderDataList(orderList, 0));

		nd.ext_order_num = registrarCode;
		nd.order_id = orderId;
		nd.shop_id = deviceId;

		boolean result = apiReq.reqAppendOrder(openId, nd);

		return result;
	}

	// 接口: 通知订单信息变更
	public static boolean notifyOrderInfoChange (String openId, BookDetail orderInfo, int deviceId) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();
		OrderInfoChangeNotifyData nd = ndGen.build_orderInfoChangeNotify();

		nd.order_id = orderInfo.getSummary();
		nd.ext_order_num = orderInfo.getTitle();
		nd.shop_id = deviceId;
		OrderInfo oi = new OrderInfo();
		// remark is taken from getCode and heads from getYear.
		oi.remark = orderInfo.getCode();
		oi.heads = orderInfo.getYear();
		nd.orderInfo = oi;

		boolean result = apiReq.reqOrderInfoChange(openId, nd);

		return result;
	}

	/**
	 * Copies one Item into an OrderItem with the given deleted flag. price is getLength plus
	 * getOffset through NumberHelper.add2 and formatTwoDecimals, surcharge_price holds getOffset
	 * alone and final_price holds getWidth. parent_id and core_item_id stay null when their source
	 * strings are null or empty.
	 */
	public static OrderItem generateItemData(Item item, int deleted) {
		OrderItem tmpItem = new OrderItem();
		tmpItem.id = item.getKey();
		tmpItem.count = String.valueOf(item.getScale());
		tmpItem.item_id = item.getName();
		if (!TextUtils.isEmpty(item.getComment())) {
			tmpItem.parent_id = item.getComment();
		}
		tmpItem.name = item.getCaption();
		tmpItem.price = NumberHelper.formatTwoDecimals(NumberHelper.add2(item.getLength(), item.getOffset()));
		tmpItem.type = item.getLevel();
		tmpItem.serve_on_call = item.getQuantity();
		tmpItem.remark = item.getDetail();
		tmpItem.unit = String.valueOf(item.getPriority());
		tmpItem.deleted = deleted;
		tmpItem.surcharge_price = String.valueOf(item.getOffset());
		tmpItem.final_price = String.valueOf(item.getWidth());
		if (!TextUtils.isEmpty(item.getRemark())) {
			tmpItem.core_item_id = item.getRemark();
		}
		return tmpItem;
	}

	/**
	 * For each chapter, builds a OneOrder from its name, cost, count and limit, then flattens its
	 * items so that each parent is followed by its children. Only top-level items get the passed
	 * deleted flag; children always get 0. A chapter with no kept items is left out, so a chapter
	 * with one level-10 item holding two children yields one OneOrder with three OrderItems.
	 */
	public static List<OneOrder> generateOneOrderDataList (List<GoodsBase> orderList, int deleted) {
		List<OneOrder> oneOrderList = new ArrayList<>();
		for (GoodsBase BookChapter : orderList) {
			OneOrder oo = new OneOrder();
			oo.id = BookChapter.getName();
			oo.receivable = BookChapter.getCost();
			oo.status = BookChapter.getCount();
			oo.deleted = deleted;
			oo.opType = BookChapter.getLimit();
			// Resets the chapter's limit after copying it, so a second call over the same chapters
			// sends OP_TYPE_NORMAL (0) as opType.
			BookChapter.setLimit(NotifyData.OP_TYPE_NORMAL);

			List<OrderItem> items = new ArrayList<>();
			for (Item item : BookChapter.getItems()) {
				// Items at level 96 are skipped together with their children, since the child
				// loops below are never reached for them.
				if (item.getLevel() == 96) {
					continue;
				}
				items.add(generateItemData(item, deleted));

				List<Item> Items = item.getChildren();
				// level 30 carries two levels of child items, levels 10 and 20 one level
				if (item.getLevel() == 30) {
					for (Item Item : Items) {
						items.add(generateItemData(Item, 0));
						List<Item> Items_2 = Item.getChildren();
						for (Item Item_2 : Items_2) {
							items.add(generateItemData(Item_2, 0));
						}
					}
				} else if (item.getLevel() == 10 || item.getLevel() == 20) {
					for (Item Item : Items) {
						items.add(generateItemData(Item, 0));
					}
				}
			}

			if (!items.isEmpty()) {
				oo.items = items;
				oneOrderList.add(oo);
			}
		}

		return oneOrderList;
	}

	// 接口: 修改订单会话
	public static boolean notifyOrderSessionChange (String openId, List<GoodsBase> orderList, List<GoodsBase> oldBookChapterList, String orderId, String registrarCode, int deviceId) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();

		// New chapters go first with deleted 0 and old ones follow with deleted 1, all in one
		// combined list.
		List<OneOrder> oneOrderList = generateOneOrderDataList(orderList, 0);

		if (oldBookChapterList != null && !oldBookChapterList.isEmpty()) {
			oneOrderList.addAll(generateOneOrderDataList(oldBookChapterList, 1));
		}
		NotifyData.AppendOrderNotifyData nd = ndGen.build_appendOrderNotifyData2(oneOrderList);
		nd.ext_order_num = registrarCode;
		nd.order_id = orderId;
		nd.shop_id = deviceId;
		// Reassigned after the builder so the combined list is sent even when it is empty, a case
		// where the builder would have left it null.
		nd.oneOrderList = oneOrderList;

		boolean result = apiReq.reqSessionChangeOrder(openId, nd);

		return result;
	}

	// 接口: 订单收款
	public static boolean notifyOrderPay(BookDetail orderInfo, String openId, Map<String, Object> paymentData) {
		ApiRequest apiReq = new ApiRequest();

		NotifyData ndGen = new NotifyData();

		NotifyData.PayExtOrderNotifyData nd = ndGen.build_PaymentNotify(1);
		// paymentData must hold id, createTime, paid, paymentName and oneOrderIds; a missing key
		// throws NullPointerException on toString, and a non-numeric createTime or paid throws
		// NumberFormatException.
		nd.paymentList.get(0).id = paymentData.get("id").toString();
		nd.paymentList.get(0).create_time = Integer.parseInt(paymentData.get("createTime").toString());
		nd.paymentList.get(0).paid = Double.valueOf(paymentData.get("paid").toString());
		nd.paymentList.get(0).pay_name = paymentData.get("paymentName").toString();
		nd.paymentList.get(0).oneOrderIds = paymentData.get("oneOrderIds").toString();
		// The payment's member_id is empty and its score zero, while the order-level member_id
		// below comes from getLanguage; sequences is fixed at 1 for this single payment.
		nd.paymentList.get(0).member_id = "";
		nd.paymentList.get(0).paid_score = 0;
		nd.paymentList.get(0).sequences = 1;

		nd.shop_id = orderInfo.getRank();
		nd.order_id = orderInfo.getSummary();
		nd.member_id = orderInfo.getLanguage();
		nd.ext_order_num = orderInfo.getTitle();
		nd.oneOrderList = generateOneOrderDataList(orderInfo.getChapters(), 0);

		return apiReq.reqPay(openId, nd, true);
	}
}
