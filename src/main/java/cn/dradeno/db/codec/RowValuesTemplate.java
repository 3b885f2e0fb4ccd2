/*
 * Packs a RowValues as [version, map], or as nil, and reads it back by position. Each map entry is
 * turned into a Java value according to its msgpack type.
 */
package cn.dradeno.db.codec;

import java.io.IOException;
import java.util.Map;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

public class RowValuesTemplate extends AbstractTemplate<RowValues> {
	/**
	 * Held as long so the range check on a decoded long needs no cast.
	 */
	private static long	maxInt = Integer.MAX_VALUE;
	private static long	minInt = Integer.MIN_VALUE;

	@Override
	public RowValues read(Unpacker u, RowValues to, boolean required) throws IOException {
		return readRowValues(u, to, required);
	}

	@Override
	public void write(Packer pk, RowValues v, boolean required) throws IOException {
		writeRowValues(pk, v, required);
	}

	public void writeRowValues(Packer pk, RowValues v, boolean required) throws IOException {
		if (v == null) {
			pk.writeNil();
		} else {
			pk.writeArrayBegin(2);
			{
				pk.write(v.version);
				pk.write(v.map);
			}
			pk.writeArrayEnd();
		}
	}

	public RowValues readRowValues(Unpacker u, RowValues to, boolean required) throws IOException {
		if (!required && u.trySkipNil()) {
			return null;
		}
		if (to == null) {
			to = new RowValues();
		}
		int n = u.readArrayBegin();
		for (int i = 1; i <= n; ++i) {
			switch (i) {
				case 1:
					to.version = u.readInt();
					break;
				case 2:
					// Entries are added to the existing map, so a passed-in object keeps keys
					// absent from the data and has matching keys overwritten.
					for (Map.Entry<Value, Value> e : u.readValue().asMapValue().entrySet()) {
						String name = e.getKey().asRawValue().getString();
						Object value = null;
						Value val = e.getValue();
						switch(val.getType()) {
							case NIL:
								value = null;
								break;
							case RAW:
								value = e.getValue().asRawValue().getString();
								break;
							case INTEGER:
								long l = val.asIntegerValue().getLong();
								// Integers that fit an int come back as Integer, others as Long: 5
								// gives Integer 5, 3000000000 gives Long. A Long written as 7
								// therefore reads back as Integer 7.
								if(l <= maxInt && l >= minInt) {
									value = (int)l;
								} else {
									value = l;
								}
								break;
							case FLOAT:
								value = e.getValue().asFloatValue().getDouble();
								break;
							// Booleans, arrays and maps are stored as null.
							default:
								value = null;
								break;
						}
						to.map.put(name, value);
					}
					break;
				default:
					u.skip();
					break;
			}
		}
		u.readArrayEnd();
		return to;
	}
}
