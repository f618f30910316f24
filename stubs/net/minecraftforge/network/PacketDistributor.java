// Stand-in for Forge's PacketDistributor: where a packet goes.
package net.minecraftforge.network;

public enum PacketDistributor {
    SERVER, PLAYER, ALL;

    public PacketTarget noArg() {
        return new PacketTarget(this);
    }

    public record PacketTarget(PacketDistributor distributor) {
    }
}
