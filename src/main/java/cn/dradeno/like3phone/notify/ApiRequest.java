package cn.dradeno.like3phone.notify;

import cn.dradeno.like3phone.bean.DeviceList;
import cn.dradeno.like3phone.notify.NotifyData.AppendOrderNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.ChangeRoomTableNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.ConfirmCancelNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.OrderInfoChangeNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.OrderStatusNotifyData;
import cn.dradeno.like3phone.notify.NotifyData.PayExtOrderNotifyData;
import cn.dradeno.network.model.ApiResult;
import cn.dradeno.request.ApiConfig;
import cn.dradeno.request.RequestExecutor;

import com.google.gson.Gson;

/**
 * Sends the order notices of NotifyUtil to the cloud API host that login set. Each notice is a
 * form POST to its path with open_id (the order's channel partner) and data (the Gson JSON of the
 * notice); cn.dradeno.request.ApiRequest.ApiBuilder adds the token (_t) and client id (_cid). The
 * answer is the JSON envelope {code, msg, data}; code 0 means the cloud took the notice.
 */
public class ApiRequest {

	public static final String PATH_ORDER_STATUS = "/notify/order_status";
	public static final String PATH_CONFIRM_ORDER = "/notify/order_confirm";
	public static final String PATH_REFUSE_ORDER = "/notify/order_refuse";
	public static final String PATH_ORDER_ROOM_TABLE = "/notify/order_room_table";
	public static final String PATH_APPEND_ORDER = "/notify/order_append";
	public static final String PATH_SESSION_CHANGE = "/notify/order_session_change";
	public static final String PATH_ORDER_INFO = "/notify/order_info";
	public static final String PATH_PAY = "/notify/order_pay";

	/**
	 * The answer to a confirm: data.favorites lists the sessions (labels) the cloud holds back.
	 */
	private static class ConfirmAnswer extends ApiResult<DeviceList> {
	}

	/**
	 * One Gson writes the notice bodies and also parses the answers. Gson is thread-safe, so
	 * concurrent calls can share it.
	 */
	private final Gson gson = new Gson();

	/**
	 * Every caller passes true for now; the notice is sent at once either way.
	 */
	public boolean reqOrderStatusChange(String openId, OrderStatusNotifyData nd, boolean now) {
		// Only the code of this answer is read; its data is ignored.
		return isAccepted(post(PATH_ORDER_STATUS, openId, nd, ApiResult.class), null);
	}

	/**
	 * Fills out.favorites with the labels the cloud answers, when out is given.
	 */
	public boolean reqConfirmExtOrder(String openId, ConfirmCancelNotifyData nd, String[] hint, DeviceList out) {
		// answer may be null. isAccepted then returns false, so getData below is reached only when
		// an answer was parsed.
		ConfirmAnswer answer = post(PATH_CONFIRM_ORDER, openId, nd, ConfirmAnswer.class);
		boolean accepted = isAccepted(answer, hint);
		// When the answer carries no data, out keeps the favorites it already had.
		if (accepted && out != null && answer.getData() != null) {
			out.favorites = answer.getData().favorites;
		}
		return accepted;
	}

	/**
	 * Only the code and message of a refusal are read.
	 */
	public boolean reqRefuseExtOrder(String openId, ConfirmCancelNotifyData nd, String[] hint) {
		return isAccepted(post(PATH_REFUSE_ORDER, openId, nd, ApiResult.class), hint);
	}

	public boolean reqOrderRoomTable(String openId, ChangeRoomTableNotifyData nd, boolean now) {
		return isAccepted(post(PATH_ORDER_ROOM_TABLE, openId, nd, ApiResult.class), null);
	}

	public boolean reqAppendOrder(String openId, AppendOrderNotifyData nd) {
		return isAccepted(post(PATH_APPEND_ORDER, openId, nd, ApiResult.class), null);
	}

	/**
	 * This sends the same payload type as reqAppendOrder, only to the session-change path.
	 */
	public boolean reqSessionChangeOrder(String openId, AppendOrderNotifyData nd) {
		return isAccepted(post(PATH_SESSION_CHANGE, openId, nd, ApiResult.class), null);
	}

	public boolean reqOrderInfoChange(String openId, OrderInfoChangeNotifyData nd) {
		return isAccepted(post(PATH_ORDER_INFO, openId, nd, ApiResult.class), null);
	}

	public boolean reqPay(String openId, PayExtOrderNotifyData nd, boolean now) {
		return isAccepted(post(PATH_PAY, openId, nd, ApiResult.class), null);
	}

	/**
	 * Returns the parsed answer, or null when there is no client, no answer, a non-2xx status or
	 * a body that is not the envelope.
	 */
	private <T extends ApiResult<?>> T post(String path, String openId, Object notice, Class<T> answerType) {
		cn.dradeno.request.ApiRequest request = new cn.dradeno.request.ApiRequest.ApiBuilder()
				.put(ApiConfig.getInstance().getHost(), path)
				.put("open_id", openId == null ? "" : openId)
				.put("data", gson.toJson(notice))
				.build();
		cn.dradeno.request.ApiResult result = new RequestExecutor().execute2(request);
		return result == null ? null : result.parseOrNull(gson, answerType);
	}

	/**
	 * Code 0 is success; otherwise the answer's message goes to hint[0] when a hint is given.
	 */
	private static boolean isAccepted(ApiResult<?> answer, String[] hint) {
		// A null answer counts as refused.
		if (answer != null && answer.getCode() == 0) {
			return true;
		}
		// hint[0] keeps whatever the caller put there when there is no answer or the answer has no
		// message.
		if (hint != null && hint.length > 0 && answer != null && answer.getMsg() != null) {
			hint[0] = answer.getMsg();
		}
		return false;
	}
}
