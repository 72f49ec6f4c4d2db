/*
 * Recycles fixed-size byte arrays: acquire returns the oldest pooled array, or a new one when the
 * pool is empty, and release keeps an array only if it fits; all three methods lock the pool.
 */
package encoder;

import java.util.LinkedList;

public final class BufferPool {

    public final int capacity;

    public final int bufferSize;

    public final LinkedList<byte[]> pool = new LinkedList<>();

    public BufferPool(int capacity, int bufferSize) {
        this.capacity = capacity;
        this.bufferSize = bufferSize;
    }

    public BufferPool(int bufferSize) {
        this(10, bufferSize);
    }

    public synchronized void clear() {
        pool.clear();
    }

    public final synchronized byte[] acquire() {
        if (pool.isEmpty()) {
            return new byte[bufferSize];
        } else {
            return pool.remove();
        }
    }

    public final synchronized boolean release(byte[] buffer) {
        // With 4096-byte buffers, a 1000-byte array is refused, and a full pool refuses
        // everything.
        if (buffer.length == bufferSize && pool.size() < capacity) {
            return pool.add(buffer);
        } else {
            return false;
        }
    }
}
