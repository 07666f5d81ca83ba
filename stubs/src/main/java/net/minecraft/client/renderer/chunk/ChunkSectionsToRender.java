// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.chunk;

/** The frame's visible terrain sections, drawn one layer group at a time; counts what it drew. */
public class ChunkSectionsToRender {

    /** Groups drawn so far. */
    public int groupsDrawn;

    public void renderGroup(String group) {
        groupsDrawn++;
    }
}
