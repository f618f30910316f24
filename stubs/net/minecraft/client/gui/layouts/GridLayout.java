// Stand-in for Minecraft's GridLayout: elements placed row by row through a RowHelper.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class GridLayout implements LayoutElement {
    private final List<LayoutElement> children = new ArrayList<>();
    private int columns = 1;

    public RowHelper createRowHelper(int columns) {
        this.columns = columns;
        return new RowHelper();
    }

    public List<LayoutElement> children() {
        return children;
    }

    @Override
    public int getWidth() {
        int width = 0;
        for (LayoutElement child : children) width = Math.max(width, child.getWidth());
        return width * columns;
    }

    @Override
    public int getHeight() {
        // Height assumes fixed 24-pixel rows and children get no positions, while Minecraft's
        // GridLayout places cells and measures them with spacing.
        return (children.size() + columns - 1) / columns * 24;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) child.visitWidgets(visitor);
    }

    public class RowHelper {
        public <T extends LayoutElement> T addChild(T child) {
            children.add(child);
            return child;
        }
    }
}
