/*
 * Keeps keys for a limited time and count so that repeats can be recognised. put stamps each entry
 * with SystemClock.elapsedRealtime and evicts from the head of an insertion-ordered map, so the
 * oldest entry goes first. The Worker thread calls expire once a second to drop entries a minute
 * old or older. The map is shared between callers and the worker, so every access goes through
 * this cache's monitor.
 */
package cn.dradeno.like3phone.callback;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers at most maxSize entries, dropping the oldest first; while its worker runs, entries
 * older than a minute are dropped too. Used to recognise messages already seen.
 */
public class BoundedCache<K, V> {

    private static final long LIFETIME_MS = 60000L;

    private final int maxSize;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>();
    private final Worker worker = new Worker();

    public BoundedCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void put(K key, V value) {
        // Removing the key first moves a re-put key to the end of the insertion order, so it is
        // evicted last and its timestamp is fresh.
        entries.remove(key);
        entries.put(key, new Entry<>(value, SystemClock.elapsedRealtime()));
        // With maxSize 0, the entry just put is evicted at once and nothing is kept.
        while (entries.size() > maxSize) {
            Iterator<K> eldest = entries.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    public synchronized boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    synchronized void expire(long now) {
        Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            // The age check uses >=. An entry put at 10000 ms is dropped by an expire call at
            // 70000 ms.
            if (now - it.next().getValue().time >= LIFETIME_MS) {
                it.remove();
            }
        }
    }

    public Worker getWorker() {
        return worker;
    }

    private static class Entry<V> {
        final V value;
        final long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    /**
     * Drops expired entries once a second; start may be called again while it runs.
     */
    public class Worker implements Runnable {
        private Thread thread;
        /**
         * It is volatile because stop writes it on one thread and run reads it on the worker
         * thread.
         */
        private volatile boolean stopped;

        public synchronized void start() {
            if (thread != null && thread.isAlive()) {
                return;
            }
            stopped = false;
            thread = new Thread(this, "BoundedCache");
            thread.setDaemon(true);
            thread.start();
        }

        public synchronized void stop() {
            stopped = true;
            if (thread != null) {
                // The interrupt wakes the worker from its sleep, so it returns at once rather than
                // after the current second.
                thread.interrupt();
                thread = null;
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                expire(SystemClock.elapsedRealtime());
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
