package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.render.PostFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Sodium and Embeddium draw terrain through their own renderer, so hiding
// the terrain has to be hooked there as well.
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = {
	"me/jellysquid/mods/sodium/client/render/SodiumWorldRenderer",
	"net/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer",
	"org/embeddedt/embeddium/impl/render/EmbeddiumWorldRenderer"
}, remap = false)
abstract class SodiumTerrainMixin
{
	// With @Pseudo and require = 0 nothing fails when none of these classes or methods exist; the
	// hook just never runs.
	@Inject(method = "drawChunkLayer", at = @At("HEAD"), cancellable = true, require = 0)
	private void rimulib$hideTerrain(final CallbackInfo ci)
	{
		if (PostFx.hideTerrain())
			ci.cancel();
	}
}
