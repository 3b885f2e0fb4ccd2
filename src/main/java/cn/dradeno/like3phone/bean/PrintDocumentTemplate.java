/*
 * Converts PrintDocument to and from a MessagePack array of nine elements, with read and write
 * forwarding to readPrintDocument and writePrintDocument. The wire order is title, subject,
 * pageCount, author, path, mimeType, checksum, description, data, which differs from the field
 * declaration order. The writer and the reader's switch must stay in step, since fields are
 * matched by position. A null object becomes nil on write, and nil becomes null on read.
 */
package cn.dradeno.like3phone.bean;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class PrintDocumentTemplate extends AbstractTemplate<PrintDocument> {

    @Override
    public PrintDocument read(Unpacker unpacker, PrintDocument obj, boolean z) throws IOException {
        return readPrintDocument(unpacker, obj, z);
    }

    @Override
    public void write(Packer packer, PrintDocument obj, boolean z) throws IOException {
        writePrintDocument(packer, obj, z);
    }

    public void writePrintDocument(Packer packer, PrintDocument printDocument, boolean z) throws IOException {
        if (printDocument == null) {
            packer.writeNil();
            return;
        }
        // The count 9 must equal the number of writes below, or the array header will not match
        // its contents.
        packer.writeArrayBegin(9);
        packer.write(printDocument.title);
        packer.write(printDocument.subject);
        packer.write(printDocument.pageCount);
        packer.write(printDocument.author);
        packer.write(printDocument.path);
        packer.write(printDocument.mimeType);
        packer.write(printDocument.checksum);
        packer.write(printDocument.description);
        packer.write(printDocument.data);

        packer.writeArrayEnd();
    }

    public PrintDocument readPrintDocument(Unpacker unpacker, PrintDocument printDocument, boolean z) throws IOException {
        // With z true no nil check is made; otherwise a nil in place of the array is consumed and
        // null is returned instead of a document.
        if (z || !unpacker.trySkipNil()) {
            // A caller-supplied object is reused, so fields absent from the input keep whatever
            // that object already held.
            if (printDocument == null) {
                printDocument = new PrintDocument();
            }
            int readArrayBegin = unpacker.readArrayBegin();
            int i = 1;
            // Positions run from 1 to the array length. For example, an array of 3 fills only
            // title, subject and pageCount, while a tenth element would reach the default branch
            // and be skipped.
            while (i <= readArrayBegin) {
                // A nil element is consumed and its field left as it was, so a nil subject keeps
                // the empty-string default on a new object.
                if (!unpacker.trySkipNil()) {
                    switch (i) {
                        case 1:
                            printDocument.title = unpacker.readString();
                            break;
                        case 2:
                            printDocument.subject = unpacker.readString();
                            break;
                        case 3:
                            printDocument.pageCount = unpacker.readInt();
                            break;
                        case 4:
                            printDocument.author = unpacker.readString();
                            break;
                        case 5:
                            printDocument.path = unpacker.readString();
                            break;
                        case 6:
                            printDocument.mimeType = unpacker.readString();
                            break;
                        case 7:
                            printDocument.checksum = unpacker.readString();
                            break;
                        case 8:
                            printDocument.description = unpacker.readString();
                            break;
                        case 9:
                            printDocument.data = unpacker.readByteArray();
                            break;

                        default:
                            unpacker.skip();
                            break;
                    }
                }
                i++;
            }
            unpacker.readArrayEnd();
            return printDocument;
        }
        return null;
    }
}
