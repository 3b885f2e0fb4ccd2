/*
 * Static helpers: numbers and bytes from one shared SecureRandom, closing channels through
 * ChannelCloser, resizing or truncating arrays, and wrapping a socket channel's remote address in
 * a PeerAddress.
 */
package app.util;

import app.net.channel.PeerAddress;
import app.net.channel.util.ChannelCloser;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

public class SecureRandomUtil {
    private static final SecureRandom random = new SecureRandom();

    public static int nextInt() {
        return random.nextInt();
    }

    public static byte[] nextBytes(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * close all channels
     *
     * @param channels channels to be closed
     * @throws IOException IO SelectableChannel exception
     */
    public static void closeAll(SelectableChannel... channels) throws IOException {
        ChannelCloser.closeAll(channels);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] resizeArray(Class<T> clazz, T[] oldArray, int newSize, boolean toTail) {
        T[] newArray;
        if (newSize > oldArray.length) {
            newArray = (T[]) Array.newInstance(clazz, newSize);
            if (toTail) {
                System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
            } else {
                System.arraycopy(oldArray, 0, newArray, newSize - oldArray.length, oldArray.length);
            }
        } else if (newSize < oldArray.length) {
            newArray = (T[]) Array.newInstance(clazz, newSize);
            if (toTail) {
                System.arraycopy(oldArray, oldArray.length - newSize, newArray, 0, newSize);
            } else {
                System.arraycopy(oldArray, 0, newArray, 0, newSize);
            }
        } else {
            // An unchanged size returns oldArray itself, not a copy.
            newArray = oldArray;
        }
        return newArray;

    }

    /**
     * <p>if src is null, the returned array of the given length is all zeros</p>
     */
    public static byte[] copyOfLength(byte[] src, int length) {
        // Longer sources are truncated and shorter ones padded with zeros: [1,2,3] at length 5
        // gives [1,2,3,0,0].
        byte[] target = new byte[length];
        if (src != null) {
            System.arraycopy(src, 0, target, 0, Math.min(src.length, length));
        }
        return target;
    }

    public static PeerAddress peerAddressOf(SocketChannel socketChannel) {
        // getRemoteSocketAddress gives null when the channel is not connected.
        SocketAddress socketAddress = socketChannel.socket().getRemoteSocketAddress();
        return new PeerAddress(socketAddress);
    }
}
