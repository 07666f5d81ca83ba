// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

/** A path inside a world folder. */
public record LevelResource(String id) {

    public static final LevelResource ROOT = new LevelResource(".");
}
