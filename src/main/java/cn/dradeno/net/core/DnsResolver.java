package cn.dradeno.net.core;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DNS 解析服务
 */
public class DnsResolver {
    private DnsCache cache;
    private final Pattern separator;

    public DnsResolver(DnsCache cache) {
        this.cache = cache;
        this.separator = Pattern.compile(",");
    }

    public List<String> lookup(String hostname, boolean useCache) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        List<String> result = null;
        // With useCache the system resolver is never consulted: a missing cache, a miss or an
        // empty entry returns null. The cache path returns a fixed-size Arrays.asList view.
        if (useCache) {
            if (cache != null) {
                String temp = cache.get(hostname);
                if (temp != null && !"".equals(temp)) {
                    result = Arrays.asList(separator.split(temp));
                }
            }
        } else {
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            if (addresses != null && addresses.length != 0) {
                result = new ArrayList<>(addresses.length);
                for (InetAddress address : addresses) {
                    byte[] bytes = address.getAddress();
                    // Only 4-byte (IPv4) addresses are kept. If every address is IPv6, the list is
                    // empty and "" is cached, which the cache path then treats as a miss.
                    if (bytes == null || bytes.length != 4) {
                        continue;
                    }
                    long sums = ipToLong(bytes);
                    result.add(longToIp(sums));
                }
                if (cache != null) {
                    cache.put(hostname, TextUtils.join(",", result));
                }
            }
        }
        return result;
    }

    private static long ipToLong(byte[] bytes) {
        if (bytes != null && bytes.length == 4) {
            return (bytes[0] & 0xFF) |
                    ((bytes[1] & 0xFF) << 8) |
                    ((bytes[2] & 0xFF) << 16) |
                    ((bytes[3] & 0xFF) << 24);
        } else {
            return 0;
        }
    }

    private static String longToIp(long ip) {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }

    public interface DnsCache {
        String get(String hostname);

        void put(String hostname, String mapping);
    }
}
