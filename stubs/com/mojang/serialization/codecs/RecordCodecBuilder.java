// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from its fields (one field here).
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<Map<String, Object>, F> decoder;
    private final BiConsumer<O, Map<String, Object>> encoder;

    public RecordCodecBuilder(Function<Map<String, Object>, F> decoder, BiConsumer<O, Map<String, Object>> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            public Object encode(O value) {
                Map<String, Object> map = new LinkedHashMap<>();
                record.encoder.accept(value, map);
                return map;
            }

            @SuppressWarnings("unchecked")
            public O decode(Object tree) {
                // A tree that is not a map throws here, where DataFixerUpper reports a failed
                // DataResult instead.
                if (!(tree instanceof Map<?, ?> map)) throw new IllegalArgumentException("Not a map: " + tree);
                return record.decoder.apply((Map<String, Object>) map);
            }
        };
    }

    public static final class Instance<O> {
        /**
         * Only a one-field group exists in this stub, while DataFixerUpper's Instance offers group
         * overloads for many fields.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> field1) {
            return new P1<>(field1);
        }
    }

    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> field1;

        private P1(RecordCodecBuilder<O, F1> field1) {
            this.field1 = field1;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> factory) {
            return new RecordCodecBuilder<>(map -> factory.apply(field1.decoder.apply(map)), field1.encoder);
        }
    }
}
