/*
 * Pairs a name with an int count; toString formats them as "name: count", for example "apples: 3".
 */
package cn.dradeno.db.codec;

import java.util.Locale;

public class NamedCount {
	String name;
	int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.CHINA, "%s: %d", name, count);
	}
}
