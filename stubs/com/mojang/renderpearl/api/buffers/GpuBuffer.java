// Stand-in for the renderer's GpuBuffer: a device buffer that keeps a copy of its bytes and knows when it is closed.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public final class GpuBuffer implements AutoCloseable {
    private final String label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, ByteBuffer contents) {
        this.label = label;
        this.data = ByteBuffer.allocate(contents.remaining()).order(contents.order());
        this.data.put(contents.duplicate()).flip();
    }

    public String label() {
        return label;
    }

    public int size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
