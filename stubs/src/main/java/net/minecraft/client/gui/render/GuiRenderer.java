// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.render;

import java.util.List;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Turns a collected GUI state into draws; the state itself is what is read back here. */
public class GuiRenderer {

    private final GuiRenderState state;

    public GuiRenderer(GuiRenderState state, FeatureRenderDispatcher features, List<?> pictureInPictureRenderers) {
        this.state = state;
    }

    /** Draws the collected state: a render back-end call, a no-op here. */
    public void render() {
    }

    /** Ends the frame: the collected state is dropped. */
    public void endFrame() {
        state.reset();
    }
}
