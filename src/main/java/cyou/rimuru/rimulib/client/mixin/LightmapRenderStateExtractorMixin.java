/*
 * After vanilla fills a LightmapRenderState, raises any ambient colour channel below the level's
 * floor from ClientShapes.ambient up to that floor. Channels already at or above the floor keep
 * their values.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.world.ClientShapes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises each channel of the lightmap's ambient colour to at least the ambient floor that
 * {@link ClientShapes} gives for the current level.
 */
@Mixin(LightmapRenderStateExtractor.class)
public abstract class LightmapRenderStateExtractorMixin {

  @Inject(method = "extract", at = @At("TAIL"))
  private void rimulib$soft(LightmapRenderState state, float partialTick, CallbackInfo ci) {
    float soft = ClientShapes.ambient(Minecraft.getInstance().level);
    Vector3fc ambient = state.ambientColor;
    // If the floor is zero or less, or the ambient colour is null, the state stays as vanilla set
    // it.
    if (soft > 0f && ambient != null && (ambient.x() < soft || ambient.y() < soft || ambient.z() < soft)) {
      // For example, a floor of 0.3 turns ambient (0.1, 0.5, 0.2) into (0.3, 0.5, 0.3). A new
      // vector is assigned instead of changing the old one.
      state.ambientColor = new Vector3f(Math.max(ambient.x(), soft), Math.max(ambient.y(), soft), Math.max(ambient.z(), soft));
    }
  }
}
