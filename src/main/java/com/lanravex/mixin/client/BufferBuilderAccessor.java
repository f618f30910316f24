/*
 * Exposes private BufferBuilder fields (its byte buffer, vertex count, write pointer and
 * per-vertex size) so other code can inspect and rewrite the builder's state.
 */
package com.lanravex.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {
    @Accessor("buffer")
    ByteBufferBuilder maps3d$getBuffer();

    @Accessor("vertices")
    int maps3d$getVertices();

    @Accessor("vertices")
    void maps3d$setVertices(int value);

    @Accessor("vertexPointer")
    void maps3d$setVertexPointer(long value);

    @Accessor("vertexSize")
    int maps3d$getVertexSize();
}
