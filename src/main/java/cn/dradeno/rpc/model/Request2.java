/*
 * Holds one call: target service and method, a byte payload, a timeout and a token, plus id, topic
 * and owner. A new request starts at version 2 with an eight-character random id. Topic and owner
 * have no setters and stay "" unless decoding through RequestTemplate sets them.
 */
package cn.dradeno.rpc.model;

import cn.dradeno.rpc.util.RandomIds;

public class Request2 
{
	int version;
	String id;
	String topic;
	String owner;
	String service;
	String method;
	byte[] payload;
	int timeout;
	String token;
	
	public Request2 ()
	{
		this (RandomIds.randomString(8));
	}
	
	public Request2 (String id)
	{
		this.version = 2;
		this.id = id;
		this.topic = "";
		this.owner = "";
		this.service = "";
		this.method = "";
		this.payload = null;
		this.timeout = 0;
		this.token = "";
	}
	
	public String getId ()
	{
		return this.id;
	}
	
	public void setService (String service)
	{
		this.service = service;
	}

	public void setMethod (String method)
	{
		this.method = method;
	}
	
	public void setPayload (byte[] payload)
	{
		this.payload = payload;
	}
	
	public void setTimeout (int timeout)
	{
		this.timeout = timeout;
	}
	
	public void setToken (String token)
	{
		this.token = token;
	}
	
}
