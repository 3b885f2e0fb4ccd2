/*
 * Describes one row change on a named table and produces the pieces a database call needs: a
 * ContentValues body, an id-based where clause with its arguments, and a column increment clause.
 * Builder collects the table, target ids, values and increments. build() checks targets by type
 * and turns DELETE into an UPDATE that sets deleted to 1. DbOperationTemplate packs the
 * package-private fields directly.
 */
package cn.dradeno.db.codec;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作 描述具体的数据操作类型,目标对象和新变化的内容
 */
public class DbOperation {
	public static enum OpType {INSERT, UPDATE, REPLACE, DELETE}
	
	/**
	 * Packed first by DbOperationTemplate; decoding overwrites this default.
	 */
	int		version = 2;
	OpType type;
	String table;
	List<String> targets;
	RowValues values;
	RowValues extraValues;
	
	/**
	 * Used when decoding: fields other than version stay null until read.
	 */
	public DbOperation() {}
	
	private DbOperation(OpType type, String table, List<String> targets, RowValues values, RowValues extraValues) {
		this.type = type;
		this.table = table;
		this.targets = targets;
		this.values = values;
		this.extraValues = extraValues;
	}
	
	public OpType getType() {
		return type;
	}
	
	public String getTable() {
		return table;
	}

	public RowValues getValues() {
		return values;
	}
	
	public RowValues getExtraValues() {
		return extraValues;
	}
	
	public boolean hasExtraValues() {
		return extraValues != null && !extraValues.isEmpty();
	}
	
	/**
	 * Clears the target first, then copies each column as its string form, so numbers go in as
	 * text; null values use putNull. Returns false and leaves the target untouched if either side
	 * is null.
	 */
	public boolean fillContentValues(ContentValues values) {
		if(this.values != null && values != null) {
			values.clear();
			for(String key : this.values.keys()) {
				String v = this.values.get(key);
				if(v != null) {
					values.put(key, v);
				} else {
					values.putNull(key);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds one placeholder per target, in the same order getTargetArgs returns the ids: three
	 * targets give "id IN ( ?, ?, ? )". Null when there are no targets.
	 */
	public String buildWhereClause() {
		if(targets == null || targets.isEmpty()) return null;
		int count = targets.size();
		if(count == 1) {
			return "id=?";
		} else {
			StringBuilder sb = new StringBuilder(16 + count * 3);
			sb.append("id IN ( ");
			for(int i = 0; i < count ; i++) {
				if(i != 0) {
                    sb.append(", ");
                }
				sb.append("?");
			}
			sb.append(" )");
			return sb.toString();
		}
	}
	
	public String[] getTargetArgs() {
		if(targets == null || targets.isEmpty()) return null;
		String[] args = new String[targets.size()];
		targets.toArray(args);
		return args;
	}
	
	/**
	 * Reads the raw map, since get() would turn numbers into strings. {score: 2.5} gives
	 * "score"="score"+2.5. Non-numeric or null entries are skipped; if none remain the result is
	 * an empty string, not null.
	 */
	public String buildIncrementClause() {
		if(extraValues == null || extraValues.isEmpty()) return null;
		StringBuilder sb = new StringBuilder(256);
		int index = 0;
		for(String key : extraValues.keys()) {
			Object v = extraValues.map.get(key);
			if(v instanceof Number) {
				// index counts emitted columns only, so skipped entries leave no stray comma.
				if(index != 0) sb.append(",");
				String column = quoteIdentifier(key);
				sb.append(column).append("=").append(column).append("+").append(v.toString());
				index++;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Doubles embedded quotes: a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	
	public static final class Builder {
		private OpType type;
		private String table;
		private List<String> targets;
		private RowValues values;
		private RowValues extraValues;
		
		public Builder(OpType type) {
			this.type = type;
		}
		
		public Builder setTable(String table) {
			this.table = table;
			return this;
		}
		
		public Builder addTarget(String id) {
			if(targets == null) {
				targets = new ArrayList<>(1);
			}
			targets.add(id);
			return this;
		}
		
		/**
		 * The map is created on the first put; putting the same name again replaces the earlier
		 * value.
		 */
		public Builder putString(String name, String value) {
			if(values == null) {
				values = new RowValues();
			}
			values.putString(name, value);
			return this;
		}
		
		public Builder putInt(String name, Integer value) {
			if(values == null) {
				values = new RowValues();
			}
			values.putInt(name, value);
			return this;
		}
		
		public Builder putLong(String name, Long value) {
			if(values == null) {
				values = new RowValues();
			}
			values.putLong(name, value);
			return this;
		}
		
		public Builder putDouble(String name, Double value) {
			if(values == null) {
				values = new RowValues();
			}
			values.putDouble(name, value);
			return this;
		}
		
		public Builder put(String name, String value) {
			return putString(name, value);
		}
		
		public Builder put(String name, Integer value) {
			return putInt(name, value);
		}
		
		public Builder put(String name, Long value) {
			return putLong(name, value);
		}
		
		public Builder put(String name, Double value) {
			return putDouble(name, value);
		}
		
		public Builder putExtraDouble(String name, Double value) {
			if(extraValues == null) {
				extraValues = new RowValues();
			}
			extraValues.putDouble(name, value);
			return this;
		}
		
		public boolean hasValues() {
			return (values != null && !values.isEmpty()) || (extraValues != null && !extraValues.isEmpty());
		}
		
		/**
		 * Throws IllegalArgumentException for a missing table, or for an UPDATE or DELETE without
		 * targets; REPLACE keeps any targets given. A null type reaches the final else.
		 */
		public DbOperation build() {
			if(table == null || table.isEmpty()) throw new IllegalArgumentException("A DBOper must specify the table.");
			if(type == OpType.INSERT) {
				targets = null;
			} else if(type == OpType.UPDATE) {
				if(targets == null || targets.isEmpty()) throw new IllegalArgumentException("DBOper Null or empty targets");
			} else if(type == OpType.DELETE) {
				if(targets == null || targets.isEmpty()) throw new IllegalArgumentException("DBOper Null or empty targets");
			} else if(type == OpType.REPLACE) {
				
			} else {
				throw new IllegalArgumentException("DBOper type:" + type + " not supported");
			}
			
			// Soft delete: passed-in values are dropped, deleted is set to 1 and the type becomes
			// UPDATE, while extraValues still apply.
			if(type == OpType.DELETE) {
				// 软件删除标签的处理
				if(values != null) { // 当删除时忽略传入的RowValues
					values.clear();
				} else {
					values = new RowValues(1);
				}
				values.putInt("deleted", 1);
				type = OpType.UPDATE;
			}
			
			return new DbOperation(type, table, targets, values, extraValues);
		}
	}
}
