// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.levelgen.structure;

/** One placed structure, filling its box. */
public record StructureStart(Structure getStructure, BoundingBox getBoundingBox) {

    public static final StructureStart INVALID_START = new StructureStart(null, null);

    public boolean isValid() {
        return getBoundingBox != null;
    }
}
