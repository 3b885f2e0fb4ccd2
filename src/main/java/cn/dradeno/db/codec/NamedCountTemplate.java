/*
 * Packs a NamedCount as a two-element msgpack array, name then count, or as nil for null, and
 * reads it back in the same order.
 */
package cn.dradeno.db.codec;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class NamedCountTemplate extends AbstractTemplate<NamedCount> {
	public NamedCountTemplate() {
	}

	@Override
	public NamedCount read(Unpacker u, NamedCount to, boolean required) throws IOException {
		return readNamedCount(u, to, required);
	}

	@Override
	public void write(Packer pk, NamedCount v, boolean required) throws IOException {
		writeNamedCount(pk, v, required);
	}

	public void writeNamedCount(Packer pk, NamedCount v, boolean required) throws IOException {
		if(v == null) {
			pk.writeNil();
		} else {
			pk.writeArrayBegin(2);
			{
				pk.write(v.name);
				pk.write(v.count);
			}
			pk.writeArrayEnd();
		}
	}
	
	public NamedCount readNamedCount(Unpacker u, NamedCount to, boolean required) throws IOException {
		// When not required, a nil is consumed and yields null.
		if(!required && u.trySkipNil()) {
			return null;
		}
		// A passed-in object is filled in place.
		if(to == null) {
			to = new NamedCount();
		}
		// The returned size is not checked: the read assumes exactly name, then count.
		u.readArrayBegin();
		to.name = u.readString();
		to.count = u.readInt();
		u.readArrayEnd();
		return to;
	}
}
