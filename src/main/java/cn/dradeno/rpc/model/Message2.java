/*
 * Holds one message as an id, topic, owner and optional byte payload. The fields are
 * package-private so that MessageTemplate can encode and decode them directly.
 */
package cn.dradeno.rpc.model;

import cn.dradeno.rpc.util.RandomIds;

import java.util.Locale;

public class Message2 
{
    String id;
    String topic;
    byte[] data;
    String owner;
    
    public Message2 ()
    {
        // The default id is eight characters from RandomIds, and its first character is always a
        // digit.
        this (RandomIds.randomString(8));
    }
    
    public Message2 (String id)
    {
        this.id = id;
        this.topic = "";
        this.data = null;
        this.owner = "";
    }
    
    public String getId ()
    {
        return this.id;
    }
    
    public String getTopic ()
    {
        return this.topic;
    }
    
    public byte[] getData ()
    {
        return this.data;
    }
    
    public String getOwner ()
    {
        return this.owner;
    }
    
    public int getDataLength ()
    {
        return data != null ? data.length : 0;
    }
 
    @Override 
    public String toString ()
    {
        // Prints only the payload length, never its bytes, so a null payload shows as "<null>"
        // with dataLen=0.
        String dataDesc = (data == null ? "<null>" : "<hidden>");
        return String.format (Locale.CHINA, "%s - id=%s, topic=%s, owner=%s, dataLen=%d, data=%s", 
                super.toString(), this.id, this.topic, this.owner, getDataLength(), dataDesc);
    }
}
