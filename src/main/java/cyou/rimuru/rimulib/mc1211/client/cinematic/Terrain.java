package cyou.rimuru.rimulib.mc1211.client.cinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Keeps an authored camera position out of the ground, whatever hill is there. */
public final class Terrain {
    private Terrain() {
    }

    /** {@code pos} held at least {@code margin} over the ground beneath it. */
    public static Vec3 above(Vec3 pos, double margin) {
        // With no level loaded there is no ground to test, so positions pass through unchanged.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return pos;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(pos.x), Mth.floor(pos.z));
        // A heightmap at the bottom of the world means an empty column; lifting over it would pin
        // the camera at the floor of the void.
        if (top <= level.getMinBuildHeight() + 1) return pos; // void: nothing to sit on
        return pos.y < top + margin ? new Vec3(pos.x, top + margin, pos.z) : pos;
    }

    /**
     * {@code pos} raised in steps of six blocks, up to {@code reach}, until it
     * can see {@code look}. Left where it is when no tried height can.
     */
    public static Vec3 sighted(Vec3 pos, Vec3 look, double reach) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return pos;
        Entity entity = Minecraft.getInstance().getCameraEntity();
        if (entity == null) entity = Minecraft.getInstance().player;
        if (entity == null) return pos;
        // Tries rise 0, 6, 12 and so on while rise stays within reach; reach 15 tests 0, 6 and 12.
        // A negative reach tries nothing and returns pos.
        for (double rise = 0; rise <= reach; rise += 6.0) {
            Vec3 from = pos.add(0, rise, 0);
            HitResult hit = level.clip(new ClipContext(from, look,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            // A block hit within six blocks of the target still counts as in sight.
            if (hit.getType() != HitResult.Type.BLOCK
                    || hit.getLocation().distanceToSqr(look) < 36.0) {
                return from;
            }
        }
        return pos;
    }
}
