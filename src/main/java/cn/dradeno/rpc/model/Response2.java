/*
 * Carries the outcome of one call: an error number and message, an optional data payload, an id
 * and an extra string. It starts at version 1 with errno 0 and all strings empty. RpcClient also
 * fills errno and errmsg itself for local failures, using codes 200 to 204.
 */
package cn.dradeno.rpc.model;

import java.util.Locale;

public class Response2 
{
	int version;
	String id;
	int errno;
	String errmsg;
	byte[] data;
	String extra;
	
	public Response2 ()
	{
		this.version = 1;
		this.id = "";
		this.errno = 0;
		this.errmsg = "";
		this.data = null;
		this.extra = "";
	}
	
	public int getErrno ()
	{
		return this.errno;
	}

	public void setErrno (int errno)
	{
		this.errno = errno;
	}
	
	public String getErrmsg ()
	{
		return this.errmsg;
	}
	
	public void setErrmsg (String errmsg)
	{
		this.errmsg = errmsg;
	}
	
	public byte[] getData ()
	{
		return this.data;
	}
	
	public int getDataLength ()
	{
		return data != null ? data.length : 0;
	}
	
	@Override
	public String toString ()
	{
		String dataDesc = data == null ? "<null>" : "<hidden>";
		return String.format(Locale.SIMPLIFIED_CHINESE, 
				"%s - version=%d, id=%s, errno=%d, errmsg=%s, dataLen=%d, data=%s", 
				super.toString(), this.version, this.id, this.errno, this.errmsg, getDataLength(), dataDesc);
	}
}
