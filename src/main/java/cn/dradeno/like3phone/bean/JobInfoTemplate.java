/*
 * Converts JobInfo to and from a MessagePack array of four elements in the order version,
 * pageCount, title, message. read and write only forward to readJobInfo and writeJobInfo. These
 * two must keep the same element order, because the reader assigns fields by position. A null
 * object is written as nil, and a nil read back yields null.
 */
package cn.dradeno.like3phone.bean;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class JobInfoTemplate extends AbstractTemplate<JobInfo> {

    @Override
    public JobInfo read(Unpacker unpacker, JobInfo obj, boolean z) throws IOException {
        return readJobInfo(unpacker, obj, z);
    }

    @Override
    public void write(Packer packer, JobInfo obj, boolean z) throws IOException {
        writeJobInfo(packer, obj, z);
    }

    public void writeJobInfo(Packer packer, JobInfo jobInfo, boolean z) throws IOException {
        if (jobInfo == null) {
            packer.writeNil();
            return;
        }
        // This order of writes is the wire format; reordering them without changing readJobInfo's
        // switch would put values into the wrong fields.
        packer.writeArrayBegin(4);
        packer.write(jobInfo.version);
        packer.write(jobInfo.pageCount);
        packer.write(jobInfo.title);
        packer.write(jobInfo.message);

        packer.writeArrayEnd();
    }

    public JobInfo readJobInfo(Unpacker unpacker, JobInfo jobInfo, boolean z) throws IOException {
        // When z is true the nil check is skipped and an array is expected; otherwise a leading
        // nil is consumed and null is returned.
        if (z || !unpacker.trySkipNil()) {
            if (jobInfo == null) {
                jobInfo = new JobInfo();
            }
            // Each element is matched by its 1-based index. A nil element leaves its field
            // unchanged, and indexes past 4 are skipped. A shorter array, for example of 2, sets
            // only version and pageCount, leaving title and message at their prior values.
            int readArrayBegin = unpacker.readArrayBegin();
            int i = 1;
            while (i <= readArrayBegin) {
                if (!unpacker.trySkipNil()) {
                    switch (i) {
                        case 1:
                            jobInfo.version = unpacker.readInt();
                            break;
                        case 2:
                            jobInfo.pageCount = unpacker.readInt();
                            break;
                        case 3:
                            jobInfo.title = unpacker.readString();
                            break;
                        case 4:
                            jobInfo.message = unpacker.readString();
                            break;

                        default:
                            unpacker.skip();
                            break;
                    }
                }
                i++;
            }
            // Closes the array so the unpacker is positioned after it for the next value.
            unpacker.readArrayEnd();
            return jobInfo;
        }
        return null;
    }
}
