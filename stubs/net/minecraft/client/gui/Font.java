// Stand-in for Minecraft's Font: the text renderer screens draw with.
package net.minecraft.client.gui;

public class Font {
}
