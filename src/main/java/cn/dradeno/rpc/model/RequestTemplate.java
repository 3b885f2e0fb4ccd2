/*
 * Converts Request2 to and from a nine-element MessagePack array of version, id, topic, owner,
 * service, method, payload, timeout and token, in that order. The write and read overrides
 * delegate to writeRequest and readRequest. Fields are matched by position only, so writer and
 * reader must keep the same order.
 */
package cn.dradeno.rpc.model;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class RequestTemplate extends AbstractTemplate<Request2> 
{
    @Override
    public void write(Packer pk, Request2 v, boolean required) throws IOException
    {
        this.writeRequest(pk, v, required);
    }

    @Override
    public Request2 read(Unpacker u, Request2 to, boolean required) throws IOException
    {
        return this.readRequest(u, to, required);
    }
    
    public void writeRequest (Packer pk, Request2 v, boolean required) throws IOException
    {
        if (v == null)
        {
            // A null request is written as a single nil, so a read with required false yields null
            // for it.
            pk.writeNil ();
        }
        else
        {
            pk.writeArrayBegin (9);
            pk.write (v.version);
            pk.write (v.id);
            pk.write (v.topic);
            pk.write (v.owner);
            pk.write (v.service);
            pk.write (v.method);
            pk.write (v.payload);
            pk.write (v.timeout);
            pk.write (v.token);
            pk.writeArrayEnd ();
        }
    }
    
    public Request2 readRequest (Unpacker u, Request2 v, boolean required) throws IOException
    {
        Request2 to = v;
        // When the value is optional, a leading nil means no request and null is returned.
        // Otherwise the next value must be an array.
        if (!required && u.trySkipNil()) 
        {
            to = null;
        } 
        else 
        {
            if (to == null) 
            {
                // A fresh Request2 starts with version 2 and a random id. Those defaults survive
                // only when the array is too short to reach positions 1 or 2.
                to = new Request2();
            }
            
            int len = u.readArrayBegin();
            // Positions 1 to 9 fill the fields, and a short array keeps defaults for the rest. For
            // example, a 6-element array leaves payload null, timeout 0 and token "". Elements
            // past the ninth are skipped and ignored.
            for (int i=1; i<=len; ++i)
            {
                switch (i)
                {
                    case 1:
                        to.version = u.readInt();
                        break;
                        
                    case 2:
                        to.id = u.readString();
                        break;
                        
                    case 3:
                        to.topic = u.readString();
                        break;
                        
                    case 4:
                        to.owner = u.readString();
                        break;
                        
                    case 5:
                        to.service = u.readString();
                        break;
                        
                    case 6:
                        to.method = u.readString();
                        break;
                        
                    case 7:
                        to.payload = Templates.TByteArray.read(u, null);
                        break;
                        
                    case 8:
                        to.timeout = u.readInt();
                        break;
                        
                    case 9:
                        to.token = u.readString();
                        break;
                        
                    default:
                        u.skip();
                        break;
                }
            }
            
            u.readArrayEnd();
        }
        
        return to;
    }
}
