// Stand-in for Minecraft's OptionInstance: an option's value within its range; its button sets it.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        // The tooltip argument is dropped here, while Minecraft's OptionInstance keeps it for its
        // button.
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() {
        return value;
    }

    /** Sets a value within the range; others are refused and the value stays. */
    public void set(T newValue) {
        // Here a refused value keeps the current one and each accepted set calls back; Minecraft's
        // falls back to the initial value and calls back only on a change.
        if (!values.contains(newValue)) return;
        value = newValue;
        onValueUpdate.accept(newValue);
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return new SliderButton(x, y, width);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        boolean contains(T value);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public boolean contains(Integer value) {
            return value != null && value >= minInclusive && value <= maxInclusive;
        }
    }

    /** The slider a caller moves: each move sets the option. */
    public final class SliderButton extends AbstractWidget {
        private SliderButton(int x, int y, int width) {
            super(x, y, width, 20, toString.toString(caption, value));
        }

        public OptionInstance<T> option() {
            return OptionInstance.this;
        }

        public void moveTo(T newValue) {
            set(newValue);
            setMessage(toString.toString(caption, value));
        }

        @Override
        public void onClick() {
        }
    }
}
