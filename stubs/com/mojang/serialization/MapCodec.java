// Stand-in for DataFixerUpper's MapCodec: a codec for one named field of a record.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    public MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(
                map -> {
                    // A missing field throws here, whereas DataFixerUpper reports an error result
                    // instead.
                    if (!map.containsKey(name)) throw new IllegalArgumentException("No key " + name + " in " + map.keySet());
                    return codec.decode(map.get(name));
                },
                (value, map) -> map.put(name, codec.encode(getter.apply(value))));
    }
}
