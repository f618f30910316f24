// Stand-in for Minecraft's BufferBuilder: only its type is named, by BufferBuilderAccessor of the older draw path,
// which the mixin config leaves out.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
