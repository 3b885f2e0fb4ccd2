package cn.dradeno.like3phone.member;

import org.zeromq.ZMQ;

/**
 * The one ZMQ context of the process, made on first use and shared by every caller.
 */
public class ZMQContextHolder {

	private static ZMQContextHolder instance;

	/**
	 * The context gets one I/O thread and is made once, together with the single holder.
	 */
	private final ZMQ.Context context = ZMQ.context(1);

	private ZMQContextHolder() {
	}

	/**
	 * synchronized stops two first callers from each making a context.
	 */
	public static synchronized ZMQContextHolder getInstance() {
		if (instance == null) {
			instance = new ZMQContextHolder();
		}
		return instance;
	}

	public ZMQ.Context getZMQContext() {
		return context;
	}
}
