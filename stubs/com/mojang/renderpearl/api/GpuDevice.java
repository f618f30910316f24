// Stand-in for the renderer's GpuDevice: makes buffers and keeps every one it made.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class GpuDevice {
    private final List<GpuBuffer> buffers = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, contents);
        buffers.add(buffer);
        return buffer;
    }

    public List<GpuBuffer> buffers() {
        return List.copyOf(buffers);
    }
}
