package cn.dradeno.like3phone.member;

import org.msgpack.annotation.Message;

/**
 * One page of the sync.tables2 reply: how many rows it holds, the change mark of the newest row,
 * and the rows as a msgpack array of DbOperation.
 */
@Message
public class SyncTableData {

	public int size;

	public int max;

	public byte[] data;

	public int getSize() {
		return size;
	}

	public int getMax() {
		return max;
	}

	public byte[] getData() {
		return data;
	}
}
