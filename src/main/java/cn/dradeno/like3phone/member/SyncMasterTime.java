package cn.dradeno.like3phone.member;

/**
 * One row of the sync.times2 reply: a table of the master, the change mark of its newest row and
 * its row count.
 */
public class SyncMasterTime {

	/**
	 * The fields are package-private so that SyncMasterTimeTemplate and MemberUtil can fill them
	 * directly.
	 */
	String table;

	/**
	 * MemberUtil compares this as a plain int, and a larger mark counts as newer.
	 */
	int saved;

	int count;

	public String getTable() {
		return table;
	}

	public int getSaved() {
		return saved;
	}

	public int getCount() {
		return count;
	}
}
