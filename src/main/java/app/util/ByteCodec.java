/*
 * Encodes and decodes 32- and 64-bit integers big-endian, most significant byte first, over
 * java.nio ByteBuffer or the app's ByteBuf. The ByteBuffer readers take absolute offsets and leave
 * the position unchanged, while the ByteBuffer writers use relative puts that advance it by the
 * bytes written. The ByteBuf overloads hand off to that type's getInt, getLong or writeByte.
 */
package app.util;

import app.ByteBuf;

import java.nio.ByteBuffer;

public class ByteCodec {

    private ByteCodec() {
    }

    public static int readInt(ByteBuf buf, int offset) {
        return buf.getInt(offset);
    }

    public static int readInt(ByteBuffer buf, int offset) {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend;
        // bytes 00 00 01 FF give 0x1FF, not -1.
        return (buf.get(offset) & 0xff) << 24
                | (buf.get(offset + 1) & 0xff) << 16
                | (buf.get(offset + 2) & 0xff) << 8
                | (buf.get(offset + 3) & 0xff);
    }

    public static ByteBuffer writeInt(ByteBuffer buf, int value) {
        // Bytes go out high to low, so 0x01020304 is written as 01 02 03 04; with fewer than four
        // bytes remaining, put throws BufferOverflowException.
        buf.put((byte) ((value >>> 24) & 0xff));
        buf.put((byte) ((value >>> 16) & 0xff));
        buf.put((byte) ((value >>> 8) & 0xff));
        buf.put((byte) (value & 0xff));
        return buf;
    }

    public static ByteBuf writeInt(ByteBuf buf, int value) {
        buf.writeByte((byte) ((value >>> 24) & 0xff));
        buf.writeByte((byte) ((value >>> 16) & 0xff));
        buf.writeByte((byte) ((value >>> 8) & 0xff));
        buf.writeByte((byte) (value & 0xff));
        return buf;
    }

    public static ByteBuffer writeLong(ByteBuffer buf, long value) {
        buf.put((byte) ((value >>> 56) & 0xff));
        buf.put((byte) ((value >>> 48) & 0xff));
        buf.put((byte) ((value >>> 40) & 0xff));
        buf.put((byte) ((value >>> 32) & 0xff));
        buf.put((byte) ((value >>> 24) & 0xff));
        buf.put((byte) ((value >>> 16) & 0xff));
        buf.put((byte) ((value >>> 8) & 0xff));
        buf.put((byte) (value & 0xff));
        return buf;
    }

    public static long readLong(ByteBuffer buf, int offset) {
        // Each byte is widened to long before shifting, because an int shift by 56 or 32 would use
        // only the low five bits of the shift count.
        return ((long) (buf.get(offset) & 0xff)) << 56
                | ((long) (buf.get(offset + 1) & 0xff)) << 48
                | ((long) (buf.get(offset + 2) & 0xff)) << 40
                | ((long) (buf.get(offset + 3) & 0xff)) << 32
                | ((long) (buf.get(offset + 4) & 0xff)) << 24
                | ((long) (buf.get(offset + 5) & 0xff)) << 16
                | ((long) (buf.get(offset + 6) & 0xff)) << 8
                | ((long) (buf.get(offset + 7) & 0xff));
    }

    public static long readLong(ByteBuf buf, int offset) {
        return buf.getLong(offset);
    }
}
