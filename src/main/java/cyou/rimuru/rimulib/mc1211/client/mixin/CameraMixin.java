package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.ClientHooks;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the camera where the {@link CutsceneDirector} or an installed stage pose asks. */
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
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void rimulib$cinematic(BlockGetter level, Entity camera, boolean thirdPerson,
                                   boolean mirror, float partialTick, CallbackInfo ci) {
        // The director starts from the stage pose when one is installed, otherwise from the
        // camera as the renderer set it up.
        CameraPose held = ClientHooks.stagePose(partialTick);
        // With a stage pose installed, the director works from that pose rather than from the
        // position and angles the renderer just set.
        CameraPose cinematic = held == null
                ? CutsceneDirector.apply(position, yRot, xRot, partialTick)
                : CutsceneDirector.apply(held.position(), held.yaw(), held.pitch(), partialTick);
        // A director that returns nothing still leaves a held stage pose in force, so the stage
        // camera stays put between cutscenes.
        if (cinematic == null && held != null) {
            cinematic = held;
        }
        if (cinematic == null) {
            // No pose to apply: only a look override may turn a first-person camera.
            float[] look = detached ? null : ClientHooks.lookOverride(partialTick);
            if (look != null) {
                setRotation(look[0], look[1]);
            }
            return;
        }

        // A pose away from the entity's eyes counts as a detached camera.
        if (cinematic.position().distanceToSqr(camera.getEyePosition(partialTick)) > 0.8D) {
            detached = true;
        }
        // Rotation is set before position, the same order the vanilla setup uses.
        setRotation(cinematic.yaw(), cinematic.pitch());
        setPosition(cinematic.position());
    }
}
