// Stand-in for Minecraft's FriendlyByteBuf over a netty buffer; it also answers to the older mapped names
// (m_130130_ and so on) that the Forge packet classes call.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeLong(long value) {
        source.writeLong(value);
    }

    public long readLong() {
        return source.readLong();
    }

    public void writeVarInt(int value) {
        writeVarLong(value & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        // Reading goes through readVarLong, so up to ten bytes are accepted as long as the value
        // fits in 32 bits; Minecraft's readVarInt stops with an error after five bytes.
        long value = readVarLong();
        if (value >>> 32 != 0) throw new IllegalArgumentException("VarInt too big");
        return (int) value;
    }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarLong too big");
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public void writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public void m_130130_(int value) {
        writeVarInt(value);
    }

    public int m_130242_() {
        return readVarInt();
    }

    public void m_130103_(long value) {
        writeVarLong(value);
    }

    public long m_130258_() {
        return readVarLong();
    }

    public void m_130087_(byte[] bytes) {
        writeByteArray(bytes);
    }

    public byte[] m_130101_(int maxLength) {
        return readByteArray(maxLength);
    }

    public void m_130064_(BlockPos pos) {
        writeBlockPos(pos);
    }

    public BlockPos m_130135_() {
        return readBlockPos();
    }
}
