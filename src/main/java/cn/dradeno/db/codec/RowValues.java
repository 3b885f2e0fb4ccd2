/*
 * Holds a row as column name to value, where each value is a String, Integer, Long, Double or
 * null. HashMap storage means keys() and toString follow no fixed order. version is packed
 * alongside the map by RowValuesTemplate.
 */
package cn.dradeno.db.codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RowValues {
	int version = 1;
	Map<String, Object> map;
	
	public RowValues() {
		this(8);
	}

	/**
	 * size is only the map's starting capacity.
	 */
	public RowValues(int size) {
		map = new HashMap<>(size);
	}

	public void putString(String name, String v) {
		map.put(name, v);
	}

	public void putInt(String name, Integer v) {
		map.put(name, v);
	}

	public void putLong(String name, Long v) {
		map.put(name, v);
	}

	public void putDouble(String name, Double v) {
		map.put(name, v);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Returns null both for a missing key and for a stored null.
	 */
	public String get(String key) {
		Object v = map.get(key);
		return v != null ? v.toString() : null;
	}

	public Set<String> keys() {
		return map.keySet();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(String key : map.keySet()) {
			String v = get(key);
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(key).append("=").append(v);
		}
		return sb.toString();
	}
}
