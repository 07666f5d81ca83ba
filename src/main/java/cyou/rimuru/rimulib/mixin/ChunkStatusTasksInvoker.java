package cyou.rimuru.rimulib.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2791;
import net.minecraft.class_9310;
import net.minecraft.class_9312;
import net.minecraft.class_9761;
import net.minecraft.class_9762;
import net.minecraft.class_9770;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_9310.class)
public interface ChunkStatusTasksInvoker {
	@Invoker("method_60555")
	static CompletableFuture<class_2791> rimulib$light(class_9312 context, class_9770 step, class_9762<class_9761> cache, class_2791 chunk) {
		// Never runs once the mixin applies, because the invoker replaces this body with a call to
		// the target method; the throw only fires if it was not applied.
		throw new AssertionError();
	}
}
