/*
 * Converts a SyncMasterTime to and from a msgpack array of table, saved and count, matched by
 * position, so the writer and reader must keep the same order.
 */
package cn.dradeno.like3phone.member;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

/**
 * Packs a SyncMasterTime as the array [table, saved, count].
 */
public class SyncMasterTimeTemplate extends AbstractTemplate<SyncMasterTime> {

	@Override
	public void write(Packer pk, SyncMasterTime v, boolean required) throws IOException {
		if (v == null) {
			pk.writeNil();
			return;
		}
		pk.writeArrayBegin(3);
		pk.write(v.table);
		pk.write(v.saved);
		pk.write(v.count);
		pk.writeArrayEnd();
	}

	@Override
	public SyncMasterTime read(Unpacker u, SyncMasterTime to, boolean required) throws IOException {
		// A nil counts as null only when the value is optional; a required value is always read as
		// an array.
		if (!required && u.trySkipNil()) {
			return null;
		}
		if (to == null) {
			to = new SyncMasterTime();
		}
		int n = u.readArrayBegin();
		// Elements past the third are skipped. A shorter array leaves the missing fields as they
		// were, so ["dish", 5] read into a new object keeps count 0.
		for (int i = 1; i <= n; i++) {
			switch (i) {
				case 1:
					to.table = u.readString();
					break;
				case 2:
					to.saved = u.readInt();
					break;
				case 3:
					to.count = u.readInt();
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
