// Stand-in for DataFixerUpper's Codec: turns a value into a plain tree (ByteBuffer leaves, String-keyed maps) and back.
package com.mojang.serialization;

import java.nio.ByteBuffer;

public interface Codec<A> {
    Codec<ByteBuffer> BYTE_BUFFER = new Codec<>() {
        public Object encode(ByteBuffer value) {
            return value.duplicate();
        }

        public ByteBuffer decode(Object tree) {
            if (!(tree instanceof ByteBuffer buffer)) throw new IllegalArgumentException("Not a byte buffer: " + tree);
            return buffer.duplicate();
        }
    };

    Object encode(A value);

    A decode(Object tree);

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }
}
