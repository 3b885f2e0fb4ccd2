/*
 * Wraps a byte array as a value whose equals and hashCode follow the array contents, so equal byte
 * sequences work as equal map keys. fromByteBuf stores its own copy of the bytes, while wrap keeps
 * the caller's array.
 */
package app.util;

import app.ByteBuf;

import java.util.Arrays;

public class ByteString {

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    private static ByteString create(byte[] bytes, boolean clone) {
        ByteString byteString;
        if (clone) {
            byte[] cloneBytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, cloneBytes, 0, bytes.length);
            byteString = new ByteString(cloneBytes);
        } else {
            byteString = new ByteString(bytes);
        }
        return byteString;
    }

    public static ByteString fromByteBuf(ByteBuf buf) {
        return create(buf.toByteArray(), true);
    }

    public static ByteString wrap(byte[] bytes) {
        return create(bytes, false);
    }

    public int size() {
        return bytes.length;
    }

    /**
     * Returns the internal array itself, so writing into it changes this value and its hash code.
     */
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ByteString && Arrays.equals(this.bytes, ((ByteString) object).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
