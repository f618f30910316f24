// Stand-in for Minecraft's ByteBufCodecs: the field codecs the payloads are built from.
package net.minecraft.network.codec;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * These codecs take a FriendlyByteBuf, while Minecraft's take a plain netty ByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        public Long decode(FriendlyByteBuf buffer) {
            return buffer.readVarLong();
        }

        public void encode(FriendlyByteBuf buffer, Long value) {
            buffer.writeVarLong(value);
        }
    };
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(FriendlyByteBuf buffer) {
            return buffer.readBoolean();
        }

        public void encode(FriendlyByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    private ByteBufCodecs() {
    }

    public static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxLength) {
        return new StreamCodec<>() {
            public byte[] decode(FriendlyByteBuf buffer) {
                return buffer.readByteArray(maxLength);
            }

            public void encode(FriendlyByteBuf buffer, byte[] value) {
                if (value.length > maxLength) {
                    // This throws IllegalArgumentException, while Minecraft's codec throws netty's
                    // EncoderException.
                    throw new IllegalArgumentException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
                }
                buffer.writeByteArray(value);
            }
        };
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return new StreamCodec<>() {
            public Optional<V> decode(B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            public void encode(B buffer, Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }
}
