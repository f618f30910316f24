// Stand-in for Minecraft's client: its level, player, what it looks at, screens, options and queued work.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Queues work for the next client tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the work queued before it, then the open screen's tick. */
    public void tick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.poll().run();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
    }
}
