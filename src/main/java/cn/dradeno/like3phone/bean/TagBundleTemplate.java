/*
 * Converts TagBundle to and from a three-element MessagePack array ordered version, title, tags,
 * with read and write forwarding to the named helpers. Unlike the other templates in this package,
 * the nil check happens per case, so only title and tags are checked for nil. A null object
 * becomes nil, and a nil input yields null unless z is true.
 */
package cn.dradeno.like3phone.bean;

import java.io.IOException;
import java.util.List;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public final class TagBundleTemplate extends AbstractTemplate<TagBundle> {
    /**
     * Decodes position 3 as a list of strings.
     */
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @Override
    public TagBundle read(Unpacker unpacker, TagBundle obj, boolean z) throws IOException {
        return readTagBundle(unpacker, obj, z);
    }

    @Override
    public void write(Packer packer, TagBundle obj, boolean z) throws IOException {
        writeTagBundle(packer, obj, z);
    }

    public void writeTagBundle(Packer packer, TagBundle tagBundle, boolean z) throws IOException {
        if (tagBundle == null) {
            packer.writeNil();
            return;
        }
        // The count 3 must match the writes below and the cases read back.
        packer.writeArrayBegin(3);
        packer.write(tagBundle.version);
        packer.write(tagBundle.title);
        packer.write(tagBundle.tags);

        packer.writeArrayEnd();
    }

    public TagBundle readTagBundle(Unpacker unpacker, TagBundle tagBundle, boolean z) throws IOException {
        // With z true no nil check is made; otherwise a nil in place of the array is consumed and
        // null is returned.
        if (z || !unpacker.trySkipNil()) {
            if (tagBundle == null) {
                tagBundle = new TagBundle();
            }
            int readArrayBegin = unpacker.readArrayBegin();
            // No trySkipNil precedes the switch, so version at position 1 is read directly with
            // readInt, while positions 2 and 3 check for nil first.
            for (int i = 1; i <= readArrayBegin; i++) {
                switch (i) {
                    case 1:
                        tagBundle.version = unpacker.readInt();
                        break;
                    case 2:
                        // A nil title is consumed and the field keeps its prior value.
                        if (!unpacker.trySkipNil()) {
                            tagBundle.title = unpacker.readString();
                            break;
                        }
                        break;
                    case 3:
                        // A nil tags element is consumed, leaving tags as it was, which is null on
                        // a new object.
                        if (!unpacker.trySkipNil()) {
                            tagBundle.tags = this.stringListTemplate.read(unpacker, null);
                            break;
                        }
                        break;
                    // Indexes past 3 are skipped, so a longer array still leaves the unpacker at
                    // the array end before readArrayEnd.
                    default:
                        unpacker.skip();
                        break;
                }
            }
            unpacker.readArrayEnd();
            return tagBundle;
        }
        return null;
    }
}
