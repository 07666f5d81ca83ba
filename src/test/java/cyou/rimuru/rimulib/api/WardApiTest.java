/*
 * Exercises wards through WardApi and Bulwark on one server level: one ward per owner, warnings
 * that ask wards in range to hold shapes, the space each shape covers, and the tick that expires
 * holds and syncs wards to players. connect ties this class's listeners to the mod "wardtest",
 * which becomes each raised ward's namespace. Every ward is lowered after each test, so each test
 * starts with none.
 */
package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.bulwark.Shape;
import cyou.rimuru.rimulib.bulwark.Threat;
import cyou.rimuru.rimulib.bulwark.Ward;
import cyou.rimuru.rimulib.bulwark.WardInfo;
import cyou.rimuru.rimulib.net.RimuNet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class WardApiTest {

    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        // This test's listeners belong to the mod "wardtest".
        RimulibApi.connect("wardtest", WardApiTest.class);
        server = Served.start("wardapitest");
        level = server.overworld();
        // Registers the server-to-client ward payload so ward lists can be sent to players in the
        // tick test.
        RimuNet.s2c(BulwarkPayload.TYPE, BulwarkPayload.CODEC);
    }

    @AfterEach
    void lowerAll() {
        Bulwark.wards().forEach(Ward::lower);
    }

    /**
     * An owner keeps one ward: raising again lowers the first, while another owner's ward at the
     * same spot stays, so the level lists second and other in the order they were raised.
     */
    @Test
    void raisingAgainLowersTheOwnersEarlierWard() {
        UUID owner = UUID.randomUUID();
        Ward first = WardApi.raise(level, owner, new Vec3(0, 64, 0), 10, (ward, threat) -> null);
        Ward second = WardApi.raise(level, owner, new Vec3(5, 64, 5), 10, (ward, threat) -> null);
        Ward other = WardApi.raise(level, UUID.randomUUID(), new Vec3(5, 64, 5), 10, (ward, threat) -> null);
        assertTrue(first.lowered());
        assertFalse(second.lowered());
        assertEquals(List.of(second, other), Bulwark.wards(level));
        assertEquals("wardtest", second.namespace());
    }

    /**
     * near answers each threat it hears with a dome of radius 6, and far lies out of reach. warn
     * returns true only when some ward took the threat, and a threat from a ward's own mod is not
     * passed to it, so heard holds just the othermod blast 4 blocks from near.
     */
    @Test
    void warningsReachOtherModsWardsInRangeAndTheirShapesAreHeld() {
        List<Threat> heard = new ArrayList<>();
        Ward near = WardApi.raise(level, UUID.randomUUID(), new Vec3(100, 64, 100), 8, (ward, threat) -> {
            heard.add(threat);
            return WardApi.dome(6);
        });
        Ward far = WardApi.raise(level, UUID.randomUUID(), new Vec3(300, 64, 300), 8, (ward, threat) -> WardApi.dome(6));

        assertFalse(WardApi.warn(level, "wardtest", Threat.Kind.BLAST, new Vec3(104, 64, 100), 2, -1, 20, 40),
                "a mod's own threat does not reach its wards");
        assertTrue(WardApi.warn(level, "othermod", Threat.Kind.BLAST, new Vec3(104, 64, 100), 2, 0x80FF0000, 20, 40));
        assertEquals(1, heard.size());
        assertEquals(List.of(new Shape.Dome(6)), near.held());
        assertFalse(far.holding());
        // The point lies 26 blocks straight above near, too far for a blast that measures in three
        // dimensions, yet a column measures x and z only and so reaches it.
        assertFalse(WardApi.warn(level, "othermod", Threat.Kind.BLAST, new Vec3(100, 90, 100), 2, -1, 20, 40),
                "a blast reaches in three dimensions");
        assertTrue(WardApi.warn(level, "othermod", Threat.Kind.COLUMN, new Vec3(100, 90, 100), 2, -1, 20, 40),
                "a column only horizontally");

        // The radius-6 dome centred at (100,64,100) shelters a point 1 off and 1 up but not one 7
        // up. spares uses x and z only, so x 104 (4 away) is spared and 106 (6 away) is not, and
        // only in the ward's own level.
        assertTrue(Bulwark.shelters(level, new Vec3(101, 65, 100)));
        assertFalse(Bulwark.shelters(level, new Vec3(100, 71, 100)), "above the dome");
        assertTrue(Bulwark.spares(level, 104, 100));
        assertFalse(Bulwark.spares(level, 106, 100));
        assertFalse(Bulwark.spares(server.getLevel(net.minecraft.world.level.Level.NETHER), 104, 100));

        // release with no argument drops every shape the ward holds, so the shelter ends.
        near.release();
        assertFalse(Bulwark.shelters(level, new Vec3(101, 65, 100)));
    }

    @Test
    void eachShapeCoversItsOwnSpace() {
        Ward ward = WardApi.raise(level, UUID.randomUUID(), new Vec3(0, 64, 0), 8, (w, t) -> null);
        // The wall spares column (2,3) but not (3,0), and it shelters at height 10 but not at
        // 69.5, so it covers down to low heights but stops below 69.5.
        ward.hold(WardApi.wall(1, 0, 3, 4, 5, 1), 0);
        assertTrue(Bulwark.spares(level, 2, 3));
        assertFalse(Bulwark.spares(level, 3, 0), "beyond the wall's face");
        assertTrue(Bulwark.shelters(level, new Vec3(2.5, 10, 0)), "a wall has no floor");
        assertFalse(Bulwark.shelters(level, new Vec3(2.5, 69.5, 0)));
        // Releasing by class drops only walls, leaving the ward free for the bowl.
        ward.release(Shape.Wall.class);

        ward.hold(WardApi.bowl(5, 3), 0);
        assertTrue(Bulwark.shelters(level, new Vec3(0, 71.5, 0)), "a bowl stands higher by its lift");
        assertFalse(Bulwark.shelters(level, new Vec3(0, 72.5, 0)));
        ward.release();

        ward.hold(WardApi.everywhere(), 0);
        assertTrue(Bulwark.spares(level, 5000, -5000));
        assertFalse(Bulwark.shelters(level, new Vec3(0, 64, 0)), "everywhere spares columns but shelters nothing");
    }

    /**
     * Both holds last 30 ticks. The first Bulwark.tick sends one payload listing only the dome,
     * and a second tick with nothing changed sends nothing more. After 30 server ticks the holds
     * have run out, and the next Bulwark.tick sends an empty list to this player, who had been
     * sent wards.
     */
    @Test
    void tickExpiresHoldsAndSendsTheLevelsWardsToItsPlayers() {
        ServerPlayer player = Served.join(server, 0, 64, 0);
        // The body runs while the client listens for the ward payload type, as Rimulib's client
        // does.
        Served.listening(BulwarkPayload.TYPE, () -> {
            Ward ward = WardApi.raise(level, UUID.randomUUID(), new Vec3(10, 64, 10), 8, (w, t) -> null);
            ward.hold(WardApi.dome(4), 30, 0xFF00FF00);
            ward.hold(WardApi.everywhere(), 30);
            Bulwark.tick(server);
            List<BulwarkPayload> got = Served.payloads(player, BulwarkPayload.class);
            assertEquals(1, got.size());
            WardInfo sent = got.getFirst().wards().getFirst();
            assertEquals(List.of(WardInfo.DOME, 30, 0xFF00FF00), List.of(sent.kind(), sent.ticks(), sent.argb()),
                    "everywhere holds are not sent");
            assertEquals(1, got.getFirst().wards().size());

            Bulwark.tick(server);
            assertEquals(1, Served.payloads(player, BulwarkPayload.class).size(), "nothing changed, nothing sent");

            for (int i = 0; i < 30; i++) server.tickServer(() -> true);
            Bulwark.tick(server);
            assertFalse(Bulwark.spares(level, 10, 10), "the holds ran out");
            got = Served.payloads(player, BulwarkPayload.class);
            assertEquals(2, got.size());
            assertTrue(got.getLast().wards().isEmpty(), "a player sent wards before hears they are gone");
        });
    }
}
