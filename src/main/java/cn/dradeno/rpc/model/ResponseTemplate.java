/*
 * Converts Response2 to and from a six-element MessagePack array of version, id, errno, errmsg,
 * data and extra. The write and read overrides delegate to writeResponse and readResponse.
 * RpcClient decodes each reply with this template through MessagePackHelper.
 */
package cn.dradeno.rpc.model;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class ResponseTemplate extends AbstractTemplate<Response2> 
{
    @Override
    public void write(Packer pk, Response2 v, boolean required) throws IOException
    {
        this.writeResponse(pk, v, required);
    }

    @Override
    public Response2 read(Unpacker u, Response2 to, boolean required) throws IOException
    {
        return this.readResponse(u, to, required);
    }
    
    public void writeResponse (Packer pk, Response2 v, boolean required) throws IOException
    {
        if (v == null)
        {
            // A null response is written as a single nil, which a read with required false turns
            // back into null.
            pk.writeNil();
        }
        else
        {
            pk.writeArrayBegin (6);
            pk.write (v.version);
            pk.write (v.id);
            pk.write (v.errno);
            pk.write (v.errmsg);
            pk.write (v.data);
            pk.write (v.extra);
            pk.writeArrayEnd ();
        }
    }
    
    public Response2 readResponse (Unpacker u, Response2 v, boolean required) throws IOException
    {
        Response2 to = v;
        // With required false, a leading nil yields null instead of a Response2.
        if (!required && u.trySkipNil()) 
        {
            to = null;
        } 
        else 
        {
            if (to == null) 
            {
                // A new Response2 starts from version 1, errno 0 and empty strings, so any element
                // missing from the array keeps those values.
                to = new Response2();
            }

            int len = u.readArrayBegin();
            // Position selects the field. A 3-element reply such as [1, "id", 0] fills version, id
            // and errno and leaves errmsg, data and extra at their defaults. Elements after the
            // sixth are skipped.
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
                        to.errno = u.readInt();
                        break;
                        
                    case 4:
                        to.errmsg = u.readString();
                        break;
                        
                    case 5:
                        to.data = Templates.TByteArray.read(u, null);
                        break;
                        
                    case 6:
                        to.extra = u.readString();
                        break;
                        
                    default:
                        u.skip ();
                        break;
                }
            }
            
            u.readArrayEnd();
        }
        return to;
    }
}
