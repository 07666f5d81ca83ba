// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** A chunk position being generated. */
public class GenerationChunkHolder {

    private final ChunkPos pos;

    public GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
