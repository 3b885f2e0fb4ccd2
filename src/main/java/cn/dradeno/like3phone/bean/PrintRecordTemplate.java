/*
 * Converts PrintRecord to and from a four-element MessagePack array ordered version, pageCount,
 * title, message, the same layout JobInfoTemplate uses. read and write forward to the two helpers,
 * which must keep that order because the reader assigns by position. A null object becomes nil,
 * and a nil input becomes null.
 */
package cn.dradeno.like3phone.bean;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class PrintRecordTemplate extends AbstractTemplate<PrintRecord> {

    @Override
    public PrintRecord read(Unpacker unpacker, PrintRecord obj, boolean z) throws IOException {
        return readPrintRecord(unpacker, obj, z);
    }

    @Override
    public void write(Packer packer, PrintRecord obj, boolean z) throws IOException {
        writePrintRecord(packer, obj, z);
    }

    public void writePrintRecord(Packer packer, PrintRecord printRecord, boolean z) throws IOException {
        if (printRecord == null) {
            packer.writeNil();
            return;
        }
        // The header count must match the four writes that follow and the four cases read back.
        packer.writeArrayBegin(4);
        packer.write(printRecord.version);
        packer.write(printRecord.pageCount);
        packer.write(printRecord.title);
        packer.write(printRecord.message);

        packer.writeArrayEnd();
    }

    public PrintRecord readPrintRecord(Unpacker unpacker, PrintRecord printRecord, boolean z) throws IOException {
        // With z true no nil check is made; otherwise a nil in place of the array is consumed and
        // null is returned.
        if (z || !unpacker.trySkipNil()) {
            // A passed object is reused, so fields missing from a short array keep their earlier
            // values.
            if (printRecord == null) {
                printRecord = new PrintRecord();
            }
            int readArrayBegin = unpacker.readArrayBegin();
            int i = 1;
            // Index i is 1-based. A nil element leaves its field unchanged, and elements past the
            // fourth are skipped; for example, an array of 6 sets all four fields and discards two
            // values.
            while (i <= readArrayBegin) {
                if (!unpacker.trySkipNil()) {
                    switch (i) {
                        case 1:
                            printRecord.version = unpacker.readInt();
                            break;
                        case 2:
                            printRecord.pageCount = unpacker.readInt();
                            break;
                        case 3:
                            printRecord.title = unpacker.readString();
                            break;
                        case 4:
                            printRecord.message = unpacker.readString();
                            break;

                        default:
                            unpacker.skip();
                            break;
                    }
                }
                i++;
            }
            // Consumes the array end so the next read starts after this record.
            unpacker.readArrayEnd();
            return printRecord;
        }
        return null;
    }
}
