// Stand-in for Minecraft's ByteBufferBuilder: native memory that grows as space is reserved.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class ByteBufferBuilder {
    private ByteBuffer buffer;
    private int used;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity);
    }

    /** Reserves bytes at the end and answers their native address. */
    public long reserve(int bytes) {
        if (used + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, used + bytes));
            grown.put(buffer.duplicate().position(0).limit(used));
            buffer = grown;
        }
        long address = MemoryUtil.memAddress(buffer) + used;
        used += bytes;
        return address;
    }

    public int used() {
        return used;
    }
}
