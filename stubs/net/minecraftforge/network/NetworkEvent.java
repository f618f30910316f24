// Stand-in for Forge's NetworkEvent: a packet's context, with its sender and the work it enqueues.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static final class Context {
        private final ServerPlayer sender;
        private final List<Runnable> enqueued = new ArrayList<>();
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable work) {
            enqueued.add(work);
        }

        /** Runs the enqueued work, as the main thread would. */
        public void runEnqueued() {
            enqueued.forEach(Runnable::run);
            enqueued.clear();
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
