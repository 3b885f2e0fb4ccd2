/*
 * Converts DBProperties to and from a msgpack array of mode, user, password and database, matched
 * by position in both directions.
 */
package cn.dradeno.like3phone.member.object;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

/**
 * Packs DBProperties as the array [mode, user, password, database].
 */
public class DBPropertiesTemplate extends AbstractTemplate<DBProperties> {

	@Override
	public void write(Packer pk, DBProperties v, boolean required) throws IOException {
		if (v == null) {
			pk.writeNil();
			return;
		}
		pk.writeArrayBegin(4);
		pk.write(v.mode);
		pk.write(v.user);
		pk.write(v.password);
		pk.write(v.database);
		pk.writeArrayEnd();
	}

	@Override
	public DBProperties read(Unpacker u, DBProperties to, boolean required) throws IOException {
		// A nil stands for a null object only when the value is optional.
		if (!required && u.trySkipNil()) {
			return null;
		}
		if (to == null) {
			to = new DBProperties();
		}
		int n = u.readArrayBegin();
		for (int i = 1; i <= n; i++) {
			// A nil element is skipped and leaves its field as it was, so [1, nil, nil, nil] read
			// into a new object gives mode 1 with null credentials.
			if (u.trySkipNil()) {
				continue;
			}
			switch (i) {
				case 1:
					to.mode = u.readInt();
					break;
				case 2:
					to.user = u.readString();
					break;
				case 3:
					to.password = u.readString();
					break;
				case 4:
					to.database = u.readString();
					break;
				// Elements after the fourth are skipped, so a longer array still reads.
				default:
					u.skip();
					break;
			}
		}
		u.readArrayEnd();
		return to;
	}
}
