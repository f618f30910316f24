// Stand-in for Minecraft's LinearLayout: elements in one row (or column) with spacing between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean horizontal;
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;

    private LinearLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(true);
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

    @Override
    public int getWidth() {
        return horizontal ? sum(true) : max(true);
    }

    @Override
    public int getHeight() {
        return horizontal ? max(false) : sum(false);
    }

    private int sum(boolean width) {
        int total = Math.max(0, children.size() - 1) * spacing;
        for (LayoutElement child : children) total += width ? child.getWidth() : child.getHeight();
        return total;
    }

    private int max(boolean width) {
        int max = 0;
        for (LayoutElement child : children) max = Math.max(max, width ? child.getWidth() : child.getHeight());
        return max;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) child.visitWidgets(visitor);
    }
}
