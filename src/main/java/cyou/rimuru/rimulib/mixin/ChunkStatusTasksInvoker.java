/*
 * Exposes the lighting step of the chunk status tasks as a static method that other code can call
 * directly, through a Mixin invoker.
 */
package cyou.rimuru.rimulib.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkStatusTasks.class)
public interface ChunkStatusTasksInvoker {
	@Invoker("light")
	static CompletableFuture<ChunkAccess> rimulib$light(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
		// Mixin replaces this body with a call to the target method, so the throw only fires if
		// the interface is used without the mixin applied.
		throw new AssertionError();
	}
}
