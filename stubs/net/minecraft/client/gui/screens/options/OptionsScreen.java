// Stand-in for Minecraft's OptionsScreen: its buttons laid out in a grid, Video Settings the third child.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private GridLayout layout;

    public OptionsScreen(Screen lastScreen) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        layout = new GridLayout();
        GridLayout.RowHelper rows = layout.createRowHelper(2);
        rows.addChild(optionButton("options.skinCustomisation"));
        rows.addChild(optionButton("options.sounds"));
        rows.addChild(optionButton("options.video"));
        rows.addChild(optionButton("options.controls"));
        rows.addChild(optionButton("options.language"));
        rows.addChild(optionButton("options.accessibility"));
        layout.visitWidgets(this::addRenderableWidget);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 100, height / 6 + 168, 200, 20).build());
    }

    private Button optionButton(String key) {
        // Each button's press does nothing here, while in Minecraft these buttons open their
        // settings screens.
        return Button.builder(Component.translatable(key), button -> { }).width(150).build();
    }

    public GridLayout layout() {
        return layout;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
