// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

/** A finished chunk shown to generation code as a proto chunk; it shares the chunk's sections. */
public class ImposterProtoChunk extends ProtoChunk {

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), wrapped, wrapped.getLevel().palettedContainerFactory(), wrapped.getSections());
        setPersistedStatus(wrapped.getPersistedStatus());
    }
}
