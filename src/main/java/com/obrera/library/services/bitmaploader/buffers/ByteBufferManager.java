/*
 * Lends out containers: lock takes one off the shared list, waiting while none is there, and sizes
 * its buffer; the caller owns it until unlock puts it back and wakes one waiter.
 */
package com.obrera.library.services.bitmaploader.buffers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A fixed number of reusable heap buffers. lock waits while all are taken; a buffer smaller than
 * asked for is replaced by a bigger one.
 */
public class ByteBufferManager {

    private final List<ByteBufferContainer> free = new ArrayList<>();

    public ByteBufferManager(int count) {
        for (int i = 0; i < count; i++) {
            free.add(new ByteBufferContainer());
        }
    }

    public ByteBufferContainer lock(int size) throws InterruptedException {
        final ByteBufferContainer container;
        synchronized (free) {
            while (free.isEmpty()) {
                free.wait();
            }
            container = free.remove(free.size() - 1);
        }
        // Buffers only grow: with capacity 64, lock(100) allocates 100, and a later lock(50) keeps
        // the 100.
        if (container.buffer == null || container.buffer.capacity() < size) {
            // Dropping the old buffer first lets it be collected during the allocation.
            container.buffer = null;
            container.buffer = ByteBuffer.allocate(size);
        }
        // clear sets position 0 and limit to capacity, which can exceed size; the contents are not
        // erased.
        container.buffer.clear();
        return container;
    }

    public void unlock(ByteBufferContainer container) {
        synchronized (free) {
            free.add(container);
            free.notify();
        }
    }

    public static class ByteBufferContainer {
        public ByteBuffer buffer = null;
    }
}
