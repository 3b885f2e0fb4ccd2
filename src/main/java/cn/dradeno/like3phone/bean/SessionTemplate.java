/*
 * Converts BoardInfo to and from a 17-element MessagePack array, with read and write forwarding to
 * readSessionInfo and writeSessionInfo. Elements are matched by position: one number, ten strings,
 * two string arrays, a string list, then three more numbers. The writer's sequence and the
 * reader's switch must stay aligned, and a shared list template decodes the three string
 * collections. Null objects become nil, and a nil input returns null unless z forces an array
 * read.
 */
package cn.dradeno.like3phone.bean;

import java.io.IOException;
import java.util.List;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class SessionTemplate extends AbstractTemplate<BoardInfo> {
    /**
     * Built once per template instance and reused for positions 12, 13 and 14, each of which the
     * reader decodes as a list of strings.
     */
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @Override
    public BoardInfo read(Unpacker unpacker, BoardInfo obj, boolean z) throws IOException {
        return readSessionInfo(unpacker, obj, z);
    }

    @Override
    public void write(Packer packer, BoardInfo obj, boolean z) throws IOException {
        writeSessionInfo(packer, obj, z);
    }

    public void writeSessionInfo(Packer packer, BoardInfo BoardInfo, boolean z) throws IOException {
        if (BoardInfo == null) {
            packer.writeNil();
            return;
        }
        // The header count 17 must match the writes below; adding a field means raising it and
        // adding the matching case in readSessionInfo.
        packer.writeArrayBegin(17);
        // firstNumber goes first and the other three numbers go last, so the reader's integer
        // cases are 1 and 15 to 17.
        packer.write(BoardInfo.firstNumber);
        packer.write(BoardInfo.firstText);
        packer.write(BoardInfo.secondText);
        packer.write(BoardInfo.thirdText);
        packer.write(BoardInfo.fourthText);
        packer.write(BoardInfo.fifthText);
        packer.write(BoardInfo.sixthText);
        packer.write(BoardInfo.seventhText);
        packer.write(BoardInfo.eighthText);
        packer.write(BoardInfo.ninthText);
        packer.write(BoardInfo.tenthText);
        // The two arrays and textList take positions 12 to 14, which readSessionInfo decodes
        // through stringListTemplate.
        packer.write(BoardInfo.firstTextArray);
        packer.write(BoardInfo.secondTextArray);
        packer.write(BoardInfo.textList);
        packer.write(BoardInfo.secondNumber);
        packer.write(BoardInfo.thirdNumber);
        packer.write(BoardInfo.fourthNumber);

        packer.writeArrayEnd();
    }

    public BoardInfo readSessionInfo(Unpacker unpacker, BoardInfo BoardInfo, boolean z) throws IOException {
        // With z true no nil check is made; otherwise a nil in place of the array is consumed and
        // null is returned.
        if (z || !unpacker.trySkipNil()) {
            // A passed object is reused, so positions missing from a short array keep its old
            // values.
            if (BoardInfo == null) {
                BoardInfo = new BoardInfo();
            }
            int readArrayBegin = unpacker.readArrayBegin();
            int i = 1;
            // Indexes past 17 go to the default branch and are skipped, and a nil element leaves
            // its field unchanged.
            while (i <= readArrayBegin) {
                if (!unpacker.trySkipNil()) {
                    List<String> list;
                    switch (i) {
                        case 1:
                            BoardInfo.firstNumber = unpacker.readInt();
                            break;
                        case 2:
                            BoardInfo.firstText = unpacker.readString();
                            break;
                        case 3:
                            BoardInfo.secondText = unpacker.readString();
                            break;
                        case 4:
                            BoardInfo.thirdText = unpacker.readString();
                            break;
                        case 5:
                            BoardInfo.fourthText = unpacker.readString();
                            break;
                        case 6:
                            BoardInfo.fifthText = unpacker.readString();
                            break;
                        case 7:
                            BoardInfo.sixthText = unpacker.readString();
                            break;
                        case 8:
                            BoardInfo.seventhText = unpacker.readString();
                            break;
                        case 9:
                            BoardInfo.eighthText = unpacker.readString();
                            break;
                        case 10:
                            BoardInfo.ninthText = unpacker.readString();
                            break;
                        case 11:
                            BoardInfo.tenthText = unpacker.readString();
                            break;
                        case 12:
                            // Reads a list and copies it element by element into a new array of
                            // the same size; for example, a list of three strings gives a
                            // firstTextArray of length 3 in the same order.
                            list = this.stringListTemplate.read(unpacker, null);
                            BoardInfo.firstTextArray = new String[list.size()];
                            for (int i2 = 0; i2 < list.size(); i2++) {
                                BoardInfo.firstTextArray[i2] = list.get(i2);
                            }
                            break;
                        case 13:
                            // Same list-to-array copy as position 12, filling secondTextArray.
                            list = this.stringListTemplate.read(unpacker, null);
                            BoardInfo.secondTextArray = new String[list.size()];
                            for (int i3 = 0; i3 < list.size(); i3++) {
                                BoardInfo.secondTextArray[i3] = list.get(i3);
                            }
                            break;
                        case 14:
                            // Stored as the decoded list, without copying into an array.
                            BoardInfo.textList = this.stringListTemplate.read(unpacker, null);
                            break;
                        case 15:
                            BoardInfo.secondNumber = unpacker.readInt();
                            break;
                        case 16:
                            BoardInfo.thirdNumber = unpacker.readInt();
                            break;
                        case 17:
                            BoardInfo.fourthNumber = unpacker.readInt();
                            break;
                        default:
                            unpacker.skip();
                            break;
                    }
                }
                i++;
            }
            // Consumes the array end so the unpacker sits after this object.
            unpacker.readArrayEnd();
            return BoardInfo;
        }
        return null;
    }
}
