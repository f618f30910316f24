// Stand-in for Minecraft's LinearLayout: elements in one row with spacing between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;

    public static LinearLayout horizontal() {
        return new LinearLayout();
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    public List<LayoutElement> children() {
        return children;
    }

    /**
     * This stub only adds up the widths of the children and the gaps between them, and it never
     * positions the children. Minecraft's LinearLayout sets each child's x and y when it arranges
     * them.
     */
    @Override
    public int getWidth() {
        int total = Math.max(0, children.size() - 1) * spacing;
        for (LayoutElement child : children) total += child.getWidth();
        return total;
    }

    @Override
    public int getHeight() {
        int max = 0;
        for (LayoutElement child : children) max = Math.max(max, child.getHeight());
        return max;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) child.visitWidgets(visitor);
    }
}
