// Stand-in for Minecraft's ItemFrameRenderState: what the item frame renderer extracted for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.level.saveddata.maps.MapId;

public class ItemFrameRenderState {
    public double x;
    public double y;
    public double z;
    public double distanceToCameraSq;
    public int lightCoords;
    public Direction direction = Direction.NORTH;
    public int rotation;
    public MapId mapId;
}
