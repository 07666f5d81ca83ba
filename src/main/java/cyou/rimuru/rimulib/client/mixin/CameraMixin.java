package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies stage and {@link CutsceneDirector} camera poses after the camera aligns with its
 * entity, and passes the final FOV through the stage, the cutscene and the white space.
 */
@Mixin(Camera.class)
abstract class CameraMixin {

  @Shadow
  private boolean detached;

  @Shadow
  private Vec3 position;

  @Shadow
  private float yRot;

  @Shadow
  private float xRot;

  @Shadow
  private Entity entity;

  @Shadow
  protected abstract void setPosition(Vec3 pos);

  @Shadow
  protected abstract void setRotation(float yRot, float xRot);

  @Inject(method = "alignWithEntity", at = @At("TAIL"))
  private void rimulib$cinematic(float partial, CallbackInfo ci) {
    // A stage pose, when present, is the base the cutscene works from.
    CameraPose stage = ClientHooks.stagePose(partial);
    // The cutscene works from the stage pose when there is one, otherwise from the camera's live
    // state.
    CameraPose pose = stage == null
        ? CutsceneDirector.apply(this.position, this.yRot, this.xRot, partial)
        : CutsceneDirector.apply(stage.position(), stage.yaw(), stage.pitch(), partial);
    // A stage pose still applies when the cutscene gives none.
    if (pose == null && stage != null) {
      pose = stage;
    }
    if (pose == null) {
      // No pose: only a rotation override, and only while the camera is not detached.
      float[] look = this.detached ? null : ClientHooks.lookOverride(partial);
      if (look != null) {
        setRotation(look[0], look[1]);
      }
      return;
    }
    // Detach the camera once the pose moves away from the entity's eye.
    if (pose.position().distanceToSqr(this.entity.getEyePosition(partial)) > 0.8) {
      // Only ever set here, never cleared.
      this.detached = true;
    }
    setRotation(pose.yaw(), pose.pitch());
    setPosition(pose.position());
  }

  @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
  private void rimulib$cinematicFov(float partialTick, CallbackInfoReturnable<Float> cir) {
    // Order is stage, then cutscene. The white space receives the final value, so its projection
    // matches the FOV actually rendered.
    float fov = ClientHooks.stageFov(cir.getReturnValue());
    if (CutsceneDirector.active()) {
      fov = CutsceneDirector.fov(fov);
    }
    cyou.rimuru.rimulib.client.magic.WhiteSpace.fov(fov);
    cir.setReturnValue(fov);
  }
}
