/*
 * Sends one Request2 over a ZeroMQ REQ socket and waits for one Response2, with a fresh context,
 * socket and poller on each call. Instead of being thrown, failures come back as errno codes: 201
 * for send failure, 202 for timeout, 203 for a null reply, 204 for an undecodable reply and 200
 * for exceptions during socket work.
 */
package cn.dradeno.rpc.util;

import cn.dradeno.rpc.model.Request2;
import cn.dradeno.rpc.model.RequestTemplate;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.model.ResponseTemplate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import org.zeromq.ZMQ;
import org.msgpack.MessagePack;

public class RpcClient 
{
	private static final Random random = new Random (System.currentTimeMillis());
	
	public static Response2 call (ZMQ.Context context, String endPoint, int timeout, Request2 request)
	{
		// The timeout is in seconds. A negative value becomes -1 for no limit, 0 becomes 30, and
		// positive values are converted to milliseconds, so 5 gives 5000.
		if (timeout<0)
		{
			timeout = -1;
		}
		else if (timeout == 0)
		{
			timeout = 30;
		}
		
		if (timeout>0)
		{
			timeout *= 1000;
		}
		
		// 打包请求
		MessagePack pack = new MessagePack ();
		byte[] out = MessagePackHelper.pack (pack, request, new RequestTemplate());
		if (out == null)
		{
			throw new IllegalArgumentException ("could not pack request");
		}
		
		// 初始化返回对象
		Response2 response = new Response2();
		
		// 初始化上下文
		ZMQ.Context zmqContext = ZMQ.context(1);
		ZMQ.Socket socket = null;
		ZMQ.Poller reactor = null;
		try
		{
			// 创建到指定endpoint的一个socket
			socket = zmqContext.socket(ZMQ.REQ);
			// Linger 0 discards unsent data on close, so the later context close does not wait for
			// it.
			socket.setLinger(0);
			socket.setReceiveTimeOut(timeout);
			socket.setSendTimeOut(timeout);
			socket.connect(endPoint);

			// 通过reactor来控制请求超时
			reactor = zmqContext.poller(1);
			reactor.register(socket, ZMQ.Poller.POLLIN);
			
			// 发送请求
			byte[] bytes = null;
			int count = 0;
			boolean ret = socket.send(out, 0);
			if (!ret)
			{
				response.setErrno(201);
				response.setErrmsg("could not send request");
			}
			else
			{
				// 等待结果
				count = reactor.poll(timeout);
				// poll returns the number of ready sockets, so 0 or less means no reply arrived
				// within the timeout.
				if (count<=0)
				{
					response.setErrno(202);
					response.setErrmsg("could not receive reply, timeout reached");
				}
				else
				{
					bytes = socket.recv();
				}
			}

			// 解包返回结果
			if (count<=0)
			{
				// 没有收到结果
				;
			}
			else if (bytes != null)
			{
				// 解包返回数据
				Response2 result = MessagePackHelper.unpack(pack, bytes, new ResponseTemplate());
				if (result == null)
				{
					response.setErrno(204);
					response.setErrmsg("could not unpack reply");
				}
				else
				{
					// A decoded reply replaces the local response, so errno and errmsg then come
					// from the server.
					response = result;
				}
			}
			else
			{
				// 返回为空
				response.setErrno(203);
				response.setErrmsg("receive null reply");
			}
		}
		catch (Exception e)
		{
			StringWriter writer = new StringWriter(1024);
			writer.append("raise Exception:\n");
			e.printStackTrace(new PrintWriter(writer));
			response.setErrno(200);
			response.setErrmsg(writer.toString());
		}
		finally
		{
			// The socket is unregistered and closed before the context is closed, because closing
			// a context waits for its open sockets.
			if (reactor != null)
			{
				reactor.unregister(socket);
			}
			
			if (socket != null)
			{
				socket.close();
			}
		}
		
		// remove context
		try
		{
			zmqContext.close();
		}
		catch (Exception e) { }
		
		return response;
	}

}
