/*
 * Packs a DbOperation as a six-element msgpack array (version, type ordinal, table, targets,
 * values, extraValues), or as nil, and reads it back by position. The two RowValues slots go
 * through RowValuesTemplate.
 */
package cn.dradeno.db.codec;

import java.io.IOException;
import java.util.List;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.OrdinalEnumTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class DbOperationTemplate extends AbstractTemplate<DbOperation> {
	/**
	 * Types travel as ordinals, so reordering the OpType constants changes what stored data means.
	 */
	private final OrdinalEnumTemplate<DbOperation.OpType>	opTypeTemplate;
	private final RowValuesTemplate							rowValuesTemplate;
	private final Template<List<String>>					targetsTemplate;

	public DbOperationTemplate() {
		opTypeTemplate = new OrdinalEnumTemplate<>(DbOperation.OpType.class);
		rowValuesTemplate = new RowValuesTemplate();
		targetsTemplate = Templates.tList(Templates.TString);
	}

	@Override
	public DbOperation read(Unpacker u, DbOperation to, boolean required) throws IOException {
		return readOperation(u, to, required);
	}

	@Override
	public void write(Packer pk, DbOperation v, boolean required) throws IOException {
		writeOperation(pk, v, required);
	}

	public void writeOperation(Packer pk, DbOperation v, boolean required) throws IOException {
		if(v == null) {
			pk.writeNil();
		} else {
			// Write order must match the case numbers in readOperation.
			pk.writeArrayBegin(6);
			{
				pk.write(v.version);
				opTypeTemplate.write(pk, v.type);
				pk.write(v.table);
				pk.write(v.targets);
				rowValuesTemplate.write(pk, v.values);
				rowValuesTemplate.write(pk, v.extraValues);
			}
			pk.writeArrayEnd();
		}
	}
	
	public DbOperation readOperation(Unpacker u, DbOperation to, boolean required) throws IOException {
		// When not required, a nil is consumed and yields null.
		if(!required && u.trySkipNil()) {
			return null;
		}
		// A passed-in object is filled in place; fields whose slot is absent keep their current
		// values.
		if(to == null) {
			to = new DbOperation();
		}
		int n = u.readArrayBegin();
		// Reads only as many slots as the array holds, so a shorter array leaves later fields
		// alone and extra slots are skipped.
		for (int i=1; i <= n; ++i) {
			switch (i) {
				case 1:
					to.version = u.readInt();
					break;
				case 2:
					to.type = opTypeTemplate.read(u, null);
					break;
				case 3:
					to.table = u.readString();
					break;
				case 4:
					to.targets = targetsTemplate.read(u, null);
					break;
				case 5:
					to.values = (RowValues) rowValuesTemplate.read(u, null);
					break;
				case 6:
					to.extraValues = (RowValues) rowValuesTemplate.read(u, null);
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
