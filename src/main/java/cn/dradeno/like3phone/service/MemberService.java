/*
 * Keeps a subscriber socket connected to a server whose host arrives in the start intent, unpacks
 * each frame into a Message2 and routes it by topic: table updates go to SyncManager,
 * notifications and print jobs go out as broadcasts. The receiver thread starts in onCreate but
 * waits in 200 ms steps until onStartCommand sets the static serverAddress. A static bounded cache
 * of recent message ids, filled through markReceived, lets dispatchMessage drop notifications
 * already seen. onCreate also starts the log upload thread.
 */
package cn.dradeno.like3phone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.dradeno.like3phone.application.SoftApplication;
import cn.dradeno.like3phone.callback.BoundedCache;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.worker.LogUploadThread;
import cn.dradeno.like3phone.worker.SyncManager;
import cn.dradeno.rpc.model.Message2;
import cn.dradeno.rpc.model.MessageTemplate;
import cn.dradeno.rpc.util.MessagePackHelper;

import org.msgpack.MessagePack;
import org.zeromq.ZMQ;

/**
 * 会员服务
 */
public class MemberService extends Service
{
	/**
	 * Static and read by the receiver thread; a new value only takes effect when the socket is
	 * next recreated.
	 */
	public static String serverAddress = null;
	/**
	 * Created on the first start command with capacity 30 and kept across service instances
	 * because it is static.
	 */
	private static BoundedCache<String, String> recentMessages;

	private Context context;
	private ZMQ.Context client = null;
	private boolean running = true;
	private MessageReceiver receiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		// Requires the application object to be a SoftApplication, or this cast fails.
		client = ((SoftApplication) context).getZMQContext();
		receiver = new MessageReceiver();
		Thread thread = new Thread(receiver);
		thread.start();

		LogUploadThread.init(this);
		LogUploadThread.getInstance().start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String addr = intent.getStringExtra("EXTRA_NETWORK_IPADD");
		serverAddress = "tcp://" + addr + ":5556";

		if (recentMessages == null)
		{
			recentMessages = new BoundedCache<String, String>(30);
		}
		recentMessages.getWorker().start();

		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		receiver.stop();
		if (recentMessages != null)
			recentMessages.getWorker().stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	/**
	 * Does nothing before the first start command creates the cache; ids put here make later
	 * sys-notify messages with the same id be skipped.
	 */
	public static void markReceived(String id)
	{
		if (recentMessages != null)
			recentMessages.put(id, id);
	}

	private void dispatchMessage(FileLogger log, MessagePack msgpack, Message2 msg)
	{
		// Messages with no payload are logged and dropped before topic routing.
		if (msg.getData() == null)
		{
			log.appendLine("received empty message, abort...");
			log.writeLog();
			return;
		}

		log.appendLine("received message: ");
		log.appendLine("time = " + System.currentTimeMillis());
		log.appendLine(msg.toString());

		if ("table-updated".equals(msg.getTopic()))
		{
			log.appendLine("pushed to SyncManager and sync with master...");
			SyncManager.submit(context, msg.getId(), msg.getOwner());
		}
		else if ("sys-notify".equals(msg.getTopic()))
		{
			// dispatchMessage never adds ids to the cache itself; only markReceived does.
			if (recentMessages != null && recentMessages.containsKey(msg.getId()))
			{
				log.appendLine("notify already received, omitted...");
				return;
			}

			// Notifications whose owner equals this device's serial are not rebroadcast.
			if (!msg.getOwner().equals(Build.SERIAL))
			{
				Intent intent = new Intent("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED");
				intent.putExtra("data", msg.getData());
				sendBroadcast(intent);
				log.appendLine("notify sent...");
			}
		}
		else if ("sys-print".equals(msg.getTopic()))
		{
			Intent intent = new Intent("cn.dradeno.LikeShop.action.SYS_PRINT_RECEIVED");
			intent.putExtra("data", msg.getData());
			sendBroadcast(intent);
		}

		log.writeLog();
	}

	private class MessageReceiver implements Runnable
	{
		private boolean stopped = false;

		@Override
		public void run()
		{
			FileLogger log = new FileLogger("LikePhone.MemberService.receivedMessage");
			MessagePack msgpack = new MessagePack();
			MessageTemplate template = new MessageTemplate();
			byte[] filterBytes = "".getBytes();
			ZMQ.Socket socket = null;

			while (!stopped)
			{
				running = true;
				if (!running)
				{
					pause(1000);
					continue;
				}
				if (serverAddress == null)
				{
					pause(200);
					continue;
				}

				try
				{
					if (socket == null)
					{
						socket = client.socket(ZMQ.SUB);
						// Linger 0 lets close return without waiting on queued messages, and the
						// one-second receive timeout makes recv return null so the stop flag and
						// the timeout count are checked each second.
						socket.setLinger(0);
						socket.setReceiveTimeOut(1000);
						socket.connect(serverAddress);
						socket.subscribe(filterBytes);
					}

					// Counted over the whole inner loop and not reset when a message arrives, so
					// ten one-second timeouts in total close the socket and the outer loop
					// reconnects.
					int timeouts = 0;
					while (!stopped)
					{
						if (timeouts >= 10)
						{
							socket.unsubscribe(filterBytes);
							socket.close();
							socket = null;
							break;
						}

						if (!running)
							break;

						byte[] receivedBytes = socket.recv(0);
						if (receivedBytes == null)
						{
							++timeouts;
							continue;
						}

						Message2 msg = MessagePackHelper.unpack(msgpack,
								receivedBytes, template);
						if (msg != null)
							dispatchMessage(log, msgpack, msg);
					}
				}
				catch (Exception e)
				{
					// Any error drops the socket so the next outer pass builds and connects a new
					// one.
					if (socket != null)
					{
						socket.unsubscribe(filterBytes);
						socket.close();
						socket = null;
					}
				}
			}
		}

		private void pause(int millis)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException e)
			{
			}
		}

		public void stop()
		{
			stopped = true;
		}
	}
}
