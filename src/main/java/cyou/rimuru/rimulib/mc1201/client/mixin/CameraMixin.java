package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.ClientHooks;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the cinematic camera pose at the end of Camera.m_90575_ (setup). A stage
 * pose, if any, is fed through the cutscene director; otherwise the camera's own
 * position and rotation are.
 */
@Mixin(Camera.class)
abstract class CameraMixin {

    @Shadow private boolean f_90560_;
    @Shadow private Vec3 f_90552_;
    @Shadow private float f_90557_;
    @Shadow private float f_90558_;

    @Shadow protected abstract void m_90581_(Vec3 position);
    @Shadow protected abstract void m_90572_(float yRot, float xRot);

    @Inject(method = "m_90575_", at = @At("TAIL"))
    private void rimulib$cinematic(BlockGetter level, Entity entity, boolean detachedIn, boolean mirrored,
                                   float partialTick, CallbackInfo ci) {
        // A stage pose, when present, replaces the camera's own position and rotation as the input
        // to the director.
        CameraPose stage = ClientHooks.stagePose(partialTick);
        CameraPose pose = stage == null
            ? CutsceneDirector.apply(f_90552_, f_90558_, f_90557_, partialTick)
            : CutsceneDirector.apply(stage.position(), stage.yaw(), stage.pitch(), partialTick);
        // The director returning null with a stage pose means no cutscene is running, so the stage
        // pose is used as is.
        if (pose == null && stage != null) pose = stage;
        if (pose == null) {
            // No cutscene or stage pose: apply a look override unless the camera is detached.
            float[] look = f_90560_ ? null : ClientHooks.lookOverride(partialTick);
            if (look != null) m_90572_(look[0], look[1]);
            return;
        }
        // Treat the camera as detached once the pose moves away from the entity's eyes.
        if (pose.position().m_82557_(entity.m_20299_(partialTick)) > 0.8) f_90560_ = true;
        // Rotation is set before position, as these are separate setters called in this order.
        m_90572_(pose.yaw(), pose.pitch());
        m_90581_(pose.position());
    }
}
