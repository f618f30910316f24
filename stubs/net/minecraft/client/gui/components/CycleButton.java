// Stand-in for Minecraft's CycleButton: a widget that steps through its values on each click; its texts and
// tooltips are not shown here.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T initial,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.values = values;
        this.index = Math.max(0, values.indexOf(initial));
        this.onValueChange = onValueChange;
    }

    /**
     * The on and off texts are ignored in this stub, whereas Minecraft's CycleButton shows them as
     * the text for true and false.
     */
    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initial) {
        return onOffBuilder(initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(initial).withValues(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    /**
     * The value stringifier is ignored in this stub, whereas Minecraft's CycleButton uses it to
     * label the current value.
     */
    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initial) {
        return new Builder<>(initial);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onClick() {
        index = (index + 1) % values.size();
        onValueChange.onValueChange(this, getValue());
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final T initial;
        private List<T> values = List.of();

        private Builder(T initial) {
            this.initial = initial;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        /**
         * The tooltip supplier is ignored in this stub, whereas Minecraft's builder passes it on
         * to the button.
         */
        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button " + caption.getString());
            return new CycleButton<>(x, y, width, height, caption, values, initial, onValueChange);
        }
    }
}
