// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk.status;

/** One step of chunk generation, bringing a chunk to {@code targetStatus}. */
public record ChunkStep(ChunkStatus targetStatus) {
}
