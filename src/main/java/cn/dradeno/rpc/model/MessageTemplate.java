/*
 * Converts Message2 to and from a four-element MessagePack array ordered id, topic, data, owner.
 * The write and read overrides only delegate to writeMessage and readMessage, and reading depends
 * on the same positional order the writer uses.
 */
package cn.dradeno.rpc.model;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class MessageTemplate extends AbstractTemplate<Message2> 
{
    @Override
    public void write(Packer pk, Message2 v, boolean required) throws IOException
    {
        this.writeMessage(pk, v, required);
    }

    @Override
    public Message2 read(Unpacker u, Message2 to, boolean required) throws IOException
    {
        return this.readMessage(u, to, required);
    }

    public void writeMessage (Packer pk, Message2 v, boolean required) throws IOException
    {
        if (v == null)
        {
            // A null message is written as a single nil whatever the required flag is, so a read
            // with required false returns null for it.
            pk.writeNil();
        }
        else
        {
            pk.writeArrayBegin(4);
            pk.write(v.id);
            pk.write(v.topic);
            pk.write(v.data);
            pk.write(v.owner);
            pk.writeArrayEnd();
        }
    }
    
    public Message2 readMessage (Unpacker u, Message2 v, boolean required) throws IOException
    {
        Message2 to = v;
        if (!required && u.trySkipNil()) 
        {
            to = null;
        } 
        else 
        {
            // Without a target object a new Message2 is made, which draws a random id that the
            // first array element then replaces.
            if (to == null) 
            {
                to = new Message2();
            }
            
            int len = u.readArrayBegin();
            // Elements are matched by 1-based position. A shorter array leaves later fields at
            // their defaults, so a 3-element array keeps owner as "". Elements after the fourth
            // are skipped.
            for (int i=1; i<=len; ++i)
            {
                switch (i)
                {
                    case 1:
                        to.id = u.readString();
                        break;
                        
                    case 2:
                        to.topic = u.readString();
                        break;
                        
                    case 3:
                        // A nil payload decodes back to null rather than to an empty array.
                        to.data = u.trySkipNil() ? null : u.readByteArray();
                        break;
                        
                    case 4:
                        to.owner = u.readString();
                        break;
                        
                    default:
                        u.skip();
                }
            }
            
            u.readArrayEnd();
        }
        
        return to;
    }
}
