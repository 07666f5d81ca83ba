// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

/** The game's own post-processing chain; a render back-end call, a no-op here. */
public class PostChain {

    public void process(float partialTick) {
    }
}
