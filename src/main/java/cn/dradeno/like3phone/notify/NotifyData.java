/*
 * Defines the Gson-mapped payload shapes for order notifications that NotifyUtil sends through
 * ApiRequest, along with state codes, table names and op-type codes. The notification classes are
 * non-static inner classes, so each instance needs an enclosing NotifyData. Callers therefore
 * create one NotifyData and call its build_ methods, some of which also presize child lists with
 * blank entries for the caller to fill by index. Fields shared by most payloads sit in
 * BaseNotifyData. The static nested classes (Payment, OneOrder, OrderItem, RoomTable, OrderInfo)
 * are the elements those payloads carry.
 */
package cn.dradeno.like3phone.notify;

import android.util.Log;

import cn.dradeno.like3phone.log.FileLogger;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class NotifyData {
	public static final int EXT_TRANSFERDATA_STATE_NOT_PROCESSED = 0;
	public static final int EXT_TRANSFERDATA_STATE_PROCESSED = 1;
	public static final int EXT_TRANSFERDATA_STATE_RECV_NOTIFIED = 2;
	public static final int EXT_TRANSFERDATA_STATE_NEEDNTF_ACCEPT = 3;
	public static final int EXT_TRANSFERDATA_STATE_NEEDNTF_REJECT = 4;
	public static final int EXT_TRANSFERDATA_STATE_NEEDSET_ROOMTABLE = 5;
	public static final int EXT_TRANSFERDATA_STATE_NEEDSET_STATE = 6;
	public static final int EXT_TRANSFERDATA_STATE_NEEDSET_PAYMENT = 7;
	public static final int EXT_TRANSFERDATA_STATE_NEED_CALC_AMOUNT = 8;
	public static final int EXT_TRANSFERDATA_STATE_AUTO_REJECT = 9;
	public static final int EXT_TRANSFERDATA_STATE_ACCEPT_REFUND = 10;
	public static final int EXT_TRANSFERDATA_STATE_REJECT_REFUND = 11;
	public static final int EXT_TRANSFERDATA_STATE_APPEND_ORDER = 12;
	public static final int EXT_TRANSFERDATA_STATE_WRITEOFF_WECHATCARD = 13;
	public static final int EXT_TRANSFERDATA_STATE_WRITEOFF_SYSMEMBERCOUPON = 14;
	public static final int EXT_TRANSFERDATA_STATE_CALC_FEE_SPLITTING = 15;
	public static final int EXT_TRANSFERDATA_STATE_FEE_SPLITTING_CHANGED = 16;
	public static final int EXT_TRANSFERDATA_STATE_ADVANCE_ORDER_DISPATCH = 17;

	public static final String EXT_TRANSFER_DATA_TBL = "ext_transfer_data";
	public static final String EXT_CHANNEL_PARTNER_TBL = "channel_partner";
	public static final String EXT_LIKEOPER_NOTIFY_TBL = "ext_likeoper_notify";

	/**
	 * Op-type codes that end up in OneOrder.opType; NotifyUtil.generateOneOrderDataList writes
	 * OP_TYPE_NORMAL back to each source chapter after reading its value.
	 */
	public static int OP_TYPE_NORMAL = 0;
	public static int OP_TYPE_EDIT = 1;
	public static int OP_TYPE_REFUND = 2;
	public static int OP_TYPE_GIVE = 3;

	/**
	 * Fields most notifications share; shop_id defaults to 0 and the strings to null, so any id
	 * the caller does not set stays null in the payload object.
	 */
	public class BaseNotifyData{
		public int shop_id = 0;
		public String ext_order_num = null;
		public String order_id = null;
		public String member_id = null;
	}

	public class ChangeRoomTableNotifyData extends BaseNotifyData {
		@SerializedName("tables")
		public List<RoomTable> tableList = null;
	}

	public class OrderInfoChangeNotifyData extends BaseNotifyData {
		@SerializedName("order_info")
		public OrderInfo orderInfo = null;
	}

	public class RecvOrderSetNotifyData extends BaseReceiveNotifyData{
		public String order_num = null;
		public String serial_num = null;
		public String attach = null;
	}

	public class RecvOrderCancelNotifyData extends BaseReceiveNotifyData{
	}

	public class RecvOrderRefundNotifyData extends BaseReceiveNotifyData{
		public String op_type = null;
	}

	/**
	 * Base for the Recv payloads, declared after its subclasses, which Java allows; meida_shop_no
	 * is an int defaulting to 1 here but a String in ConfirmCancelNotifyData and
	 * AcceptRejectRefundNotifyData.
	 */
	public class BaseReceiveNotifyData extends BaseNotifyData{
		public String session = null;
		@SerializedName("order_session_id")
		public String oneOrderIds = null;
		public int meida_shop_no = 1;
	}

	/**
	 * Does not extend BaseNotifyData: it repeats shop_id, ext_order_num and order_id but has no
	 * member_id, and it adds reason and action_info; NotifyUtil fills it for both the confirm and
	 * the reject calls.
	 */
	public class ConfirmCancelNotifyData {
		public int shop_id = 0;
		public String ext_order_num = null;
		public String order_id = null;
		public String meida_shop_no = null;
		public String reason = null;
		public String action_info = null;
		@SerializedName("order_session_id")
		public String oneOrderId = null;
	}

	public class AcceptRejectRefundNotifyData extends BaseNotifyData {
		public String meida_shop_no = null;
		public String op_type = null;
		public String reason = null;
	}

	public class PayExtOrderNotifyData extends BaseNotifyData {

		/**
		 * oneOrderList has no initializer, so it is null until a caller assigns it;
		 * build_PaymentNotify only fills paymentList.
		 */
		@SerializedName("order_sessions")
		public List<OneOrder> oneOrderList;
		@SerializedName("payments")
		public List<Payment> paymentList = null;
	}

	public class AppendOrderNotifyData extends BaseNotifyData {
		@SerializedName("order_sessions")
		public List<OneOrder> oneOrderList;
	}

	public class OrderStatusNotifyData extends BaseNotifyData {
		public int status = 0;
		public int close_time = 0;
		@SerializedName("order_sessions")
		public List<OneOrder> oneOrderList;
	}

	/**
	 * The oneOrderIds string is sent under order_sessions, the same key PayExtOrderNotifyData uses
	 * for its list of OneOrder objects.
	 */
	public static class Payment {
		public String id = null;
		@SerializedName("order_sessions")
		public String oneOrderIds = null;
		public String pay_name = null;
		public String member_id = null;
		public double paid = 0;
		public double paid_score = 0;
		public int create_time = 0;
		public int sequences = 0;
	}

	public static class OrderInfo {
		public String remark;
		public int heads;
	}

	public static class OneOrder{
		@SerializedName("session_id")
		public String id;
		public double receivable;
		public int status;
		public int deleted;
		public List<OrderItem> items;
		@SerializedName("op_type")
		public int opType;
	}

	/**
	 * Count, price, unit and both price variants are carried as strings, produced by
	 * String.valueOf or NumberHelper in NotifyUtil.generateItemData.
	 */
	public static class OrderItem {
		public String id = null;
		public String item_id = null;
		public String parent_id = null;
		public String name = null;
		public int type = 0;
		public String count = null;
		public String price = null;
		public int deleted;
		public int serve_on_call = 0;
		public String remark = null;
		public String unit = null;
		public String surcharge_price = null;
		public String final_price = null;
		public String core_item_id = null;
	}

	public static class RoomTable {
		public String id = null;
		public String name = null;
	}



	/**
	 * These builders exist because the inner classes need an enclosing instance: a plain new
	 * RecvOrderSetNotifyData() only compiles inside NotifyData.
	 */
	public RecvOrderSetNotifyData build_RecvSetNotify(){
		return new RecvOrderSetNotifyData();
	}

	public RecvOrderCancelNotifyData build_RecvCancelNotify(){
		return new RecvOrderCancelNotifyData();
	}

	public RecvOrderRefundNotifyData build_RecvRefundNotify(){
		return new RecvOrderRefundNotifyData();
	}

	public ConfirmCancelNotifyData build_ConfirmCancelNotify(){
		return new ConfirmCancelNotifyData();
	}

	/**
	 * Creates tbCount blank RoomTable entries for the caller to fill by index; for tbCount 3 the
	 * list holds three RoomTables with null id and name, while 0 or a negative count leaves
	 * tableList null.
	 */
	public ChangeRoomTableNotifyData build_RoomTableNotify(int tbCount){
		ChangeRoomTableNotifyData nd = new ChangeRoomTableNotifyData();
		if (tbCount > 0){
			nd.tableList = new ArrayList<RoomTable>(tbCount);
			for (int i = 0;i < tbCount;i ++){
				nd.tableList.add(new RoomTable());
			}
		}

		return nd;
	}

	/**
	 * Same presizing as build_RoomTableNotify: build_PaymentNotify(1) yields a one-element
	 * paymentList whose Payment has null strings and zero amounts.
	 */
	public PayExtOrderNotifyData build_PaymentNotify(int paymentCount) {
		PayExtOrderNotifyData nd = new PayExtOrderNotifyData();
		if (paymentCount > 0) {
			nd.paymentList = new ArrayList<Payment>(paymentCount);
			for (int i = 0; i < paymentCount; i++) {
				nd.paymentList.add(new Payment());
			}
		}
		return nd;
	}

	public OrderStatusNotifyData build_orderStatusNotify() {
		return new OrderStatusNotifyData();
	}

	public AcceptRejectRefundNotifyData build_acceptRejectRefundNotify() {
		return new AcceptRejectRefundNotifyData();
	}

	public OrderInfoChangeNotifyData build_orderInfoChangeNotify() {
		return new OrderInfoChangeNotifyData();
	}

	/**
	 * Attaches the given list itself, not a copy; a null or empty list leaves oneOrderList null.
	 */
	public AppendOrderNotifyData build_appendOrderNotifyData2 (List<OneOrder> oneOrderList) {
		AppendOrderNotifyData nd = new AppendOrderNotifyData();
		if (oneOrderList != null && !oneOrderList.isEmpty()) {
			nd.oneOrderList = oneOrderList;
		}
		return nd;
	}

	/**
	 * Renders the full stack trace into a string through a PrintStream over a byte buffer, then
	 * sends the same text to logcat and, through append2 followed by writeLog, to a FileLogger
	 * named NotifyDataExp.
	 */
	private static void logException(Exception e){
		String exceptionMessage;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		exceptionMessage = "NotifyData:" + e.toString() + "\n-------------------------------\n" + baos.toString();

		Log.e("NotifyData", exceptionMessage);
		FileLogger flogger = new FileLogger("NotifyDataExp");
		flogger.append2(exceptionMessage);
		flogger.writeLog();
	}
}
