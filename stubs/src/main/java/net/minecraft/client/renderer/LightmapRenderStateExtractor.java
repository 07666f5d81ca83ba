// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

import org.joml.Vector3f;

/** Fills the lightmap state each frame. */
public class LightmapRenderStateExtractor {

    /** The level's own ambient colour: dark, as in the overworld at night. */
    public void extract(LightmapRenderState state, float partialTick) {
        state.ambientColor = new Vector3f(0.05F, 0.05F, 0.05F);
    }
}
