/*
 * Tests AimApi's creature and ground picks on one server started for the whole class, with players
 * standing on the stone ground and looking along +Z at a given pitch. Blocks placed by one test
 * stay in the shared level, so each test works at its own x (0, 100, 200 and 210) to keep its
 * walls out of the others' lines of sight.
 */
package cyou.rimuru.rimulib.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AimApiTest {

    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        server = Served.start("aimapitest");
        level = server.overworld();
    }

    /** A player standing on the stone ground (its top is y 63) at x, z looking along +Z. */
    static ServerPlayer looking(double x, double z, float pitch) {
        // Pitch 0 looks level and positive pitch looks down, which the 45 and 90 degree tests rely
        // on.
        ServerPlayer player = Served.join(server, x, 64, z);
        player.setXRot(pitch);
        return player;
    }

    static void stone(int x, int y, int z) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    @Test
    void aCreatureInTheSightLineIsTheMarkUnlessABlockComesFirst() {
        ServerPlayer player = looking(0.5, 0.5, 0);
        LivingEntity mark = Served.mob(level, 0.5, 64, 6.5);
        // Off the sight line at x 3.5, so it must neither be picked nor come to harm.
        LivingEntity aside = Served.mob(level, 3.5, 64, 4.5);
        assertSame(mark, AimApi.creature(player, 20));
        assertEquals(new Vec3(0.5, 64, 6.5), AimApi.ground(player, 20, 10));

        mark.setHealth(0);
        assertNull(AimApi.creature(player, 20), "only living creatures are marks");
        mark.setHealth(20);
        // A three-block wall at z 3 that stands between the player and the mark at z 6.5.
        for (int y = 64; y < 67; y++) stone(0, y, 3);
        assertNull(AimApi.creature(player, 20), "the wall comes first");
        Vec3 onWall = AimApi.ground(player, 20, 10);
        assertEquals(64, onWall.y);
        assertEquals(3, onWall.z, 0.1, "just in front of the wall");
        assertTrue(aside.isAlive());
    }

    @Test
    void lookingDownLandsOnTheBlockLookedAt() {
        ServerPlayer player = looking(100.5, 0.5, 45);
        Vec3 at = AimApi.ground(player, 20, 10);
        assertEquals(64, at.y);
        assertEquals(100.5, at.x, 1.0E-6);
        // The eye is 1.8 * 0.85 = 1.53 above the feet at y 64; at 45 degrees the drop equals the
        // forward run, so the gaze meets the ground about 1.53 blocks ahead, near z 2.03.
        assertEquals(0.5 + (64 + 1.8 * 0.85 - 64), at.z, 0.1);
    }

    @Test
    void withNothingInReachTheMarkDropsOntoTheGroundAhead() {
        for (int y = 64; y < 70; y++) stone(200, y, 10);
        ServerPlayer up = looking(200.5, 0.5, -30);
        // The tower fills y 64 to 69 at z 10, so its top is y 70; looking 30 degrees up with a
        // reach of 5 hits nothing, and the expected point is the centre of the tower's top.
        assertEquals(new Vec3(200.5, 70, 10.5), AimApi.ground(up, 5, 10), "onto the tower's top");

        ServerPlayer down = looking(210.5, 0.5, 90);
        // Straight down with a reach of 1, the gaze ends about 0.53 above the ground, and the
        // expected point is straight below that end at z 0.5.
        Vec3 below = AimApi.ground(down, 1, 10);
        assertEquals(64, below.y);
        assertEquals(0.5, below.z, 1.0E-6, "the end of a short downward gaze, not the fallback ahead");
    }
}
