// Stand-in for Minecraft's LayoutElement: something a layout places, with a size.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    int getWidth();

    int getHeight();

    void visitWidgets(Consumer<AbstractWidget> visitor);
}
