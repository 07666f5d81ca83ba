// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.state;

import org.joml.Vector3fc;

/** What the lightmap is built from this frame. */
public class LightmapRenderState {

    public Vector3fc ambientColor;
}
