/*
 * Tests EraseApi's strike, hit and letGo together with what follows a strike: the ward where
 * something was unmade, the bar on its UUID, the window in which a killed victim is struck again,
 * player handling, policy caps and intercepts, and Reaper zone sweeps. One server is shared by the
 * class, and tick() reproduces a game tick as a level tick followed by Erasure.tick, the order the
 * newcomer and re-strike checks depend on. Each test works at its own x offset, from 0 up to 5000,
 * so entities and wards from one test stay out of another's reach.
 */
package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.bulwark.Ward;
import cyou.rimuru.rimulib.erase.Doom;
import cyou.rimuru.rimulib.erase.ErasePayload;
import cyou.rimuru.rimulib.erase.ErasePolicy;
import cyou.rimuru.rimulib.erase.Erasure;
import cyou.rimuru.rimulib.erase.Reaper;
import cyou.rimuru.rimulib.erase.Zone;
import cyou.rimuru.rimulib.net.RimuNet;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static cyou.rimuru.rimulib.api.Served.mob;
import static org.junit.jupiter.api.Assertions.*;

class EraseApiTest {

    /**
     * Two policies over the same damage types: the tests show UNMAKE removing bodies outright and
     * KILL leaving them dead but still in the level.
     */
    static final ErasePolicy UNMAKE = EraseApi.unmake(DamageTypes.GENERIC_KILL, DamageTypes.MAGIC);
    static final ErasePolicy KILL = EraseApi.kill(DamageTypes.GENERIC_KILL, DamageTypes.MAGIC);

    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        server = Served.start("eraseapitest");
        level = server.overworld();
        // Registers ErasePayload as a server-to-client payload so a strike can send it to watching
        // players.
        RimuNet.s2c(ErasePayload.TYPE);
    }

    /** One server tick as the game runs it, with Rimulib's erasure step. */
    static void tick() {
        // The level tick runs first, so entities added since the last tick exist before
        // Erasure.tick checks them.
        level.tick(() -> true);
        Erasure.tick(server);
    }

    @Test
    void unmakingRemovesTheBodyTellsPlayersAndWardsTheArea() {
        ServerPlayer watcher = Served.join(server, 20, 64, 0);
        Served.listening(ErasePayload.TYPE.payloadType(), () -> {
            LivingEntity body = mob(level, 0, 64, 0);
            LivingEntity rider = mob(level, 0, 64, 0);
            // The rider is mounted on the body before the strike so its removal together with the
            // body can be checked.
            rider.startRiding(body);
            EraseApi.strike(UNMAKE, level, body, watcher);

            assertTrue(body.isRemoved());
            // Health still at 20 shows the body was removed without any damage being dealt.
            assertEquals(20f, body.getHealth(), "unmade, not killed");
            assertNull(level.getEntity(body.getId()));
            assertTrue(rider.isRemoved(), "riders go with it");
            assertTrue(Served.sent(watcher, ClientboundRemoveEntitiesPacket.class).stream()
                    .anyMatch(p -> p.getEntityIds().contains(body.getId())));
            assertTrue(Served.payloads(watcher, ErasePayload.class).stream()
                    .anyMatch(p -> p.ids().length == 1 && p.ids()[0] == body.getId()));
        });

        // older is spawned far off at x 40 and ticked twice before being moved inside the ward at
        // x 5, while newcomer is added there afterwards; only the newcomer is unmade on the next
        // tick.
        LivingEntity older = mob(level, 40, 64, 0);
        tick();
        tick();
        older.setPos(5, 64, 0);
        LivingEntity newcomer = mob(level, 5, 64, 5);
        LivingEntity outside = mob(level, 30, 64, 0);
        tick();
        assertTrue(newcomer.isRemoved(), "a newcomer in the ward is unmade");
        assertFalse(older.isRemoved(), "one that walks in later is left alone");
        assertFalse(outside.isRemoved());
        // An item the watcher has thrown must be spared although it appears inside the ward.
        ItemEntity dropped = Served.add(level, new ItemEntity(level, 4, 64, 4, ItemStack.EMPTY), 4, 64, 4);
        dropped.setThrower(watcher);
        tick();
        assertFalse(dropped.isRemoved(), "what a player drops is no newcomer");
    }

    @Test
    void lettingGoStrikesAnEntityOffEveryBookOfItsLevel() {
        ServerPlayer watcher = Served.join(server, 1200, 64, 0);
        LivingEntity stray = mob(level, 1201, 64, 0);
        // With the level callback set to NULL, the entity cannot remove itself, so letGo has to
        // clear the id lookup, the spatial index, ticking and tracking itself, which the asserts
        // below check one by one.
        stray.setLevelCallback(EntityInLevelCallback.NULL);
        EraseApi.letGo(stray);
        assertEquals(Entity.RemovalReason.KILLED, stray.getRemovalReason());
        assertNull(level.getEntity(stray.getId()));
        assertTrue(level.getEntities(null, stray.getBoundingBox(), e -> e == stray).isEmpty());
        int ticks = stray.tickCount;
        level.tick(() -> true);
        assertEquals(ticks, stray.tickCount, "no longer ticked");
        assertTrue(Served.sent(watcher, ClientboundRemoveEntitiesPacket.class).stream()
                .anyMatch(p -> p.getEntityIds().contains(stray.getId())), "no longer tracked");
    }

    @Test
    void anUnmadeBodysNameIsBarredFromItsLevel() {
        LivingEntity body = mob(level, 1000, 64, 0);
        UUID name = body.getUUID();
        EraseApi.strike(UNMAKE, level, body, null);
        LivingEntity again = new LivingEntity(new EntityType<>(0.6f, 1.95f), level) { };
        again.setUUID(name);
        again.setPos(2000, 64, 0);
        assertFalse(level.addFreshEntity(again));
        // After 401 server ticks and one more Erasure.tick, the UUID may be used again and the
        // ward no longer unmakes a mob placed next to the old spot.
        for (int i = 0; i < 401; i++) server.tickServer(() -> true);
        Erasure.tick(server);
        assertTrue(level.addFreshEntity(again), "the bar is lifted when the watch ends");
        LivingEntity late = mob(level, 1001, 64, 0);
        tick();
        assertFalse(late.isRemoved(), "the ward has lapsed too");
    }

    @Test
    void aDragonIsUnmadeWholeThroughAnyOfItsParts() {
        EnderDragon dragon = Served.add(level, new EnderDragon(EntityType.ENDER_DRAGON, level), 3000, 80, 0);
        // Part 1 is checked to be reachable through the level's id lookup, and striking it must
        // remove the whole dragon.
        var part = dragon.getSubEntities()[1];
        assertSame(part, level.getEntity(part.getId()));
        EraseApi.strike(UNMAKE, level, part, null);
        assertTrue(dragon.isRemoved());
    }

    @Test
    void killingKeepsAVictimThatComesBackDeadForItsWindow() {
        LivingEntity plain = mob(level, 200, 64, 0);
        EraseApi.strike(KILL, level, plain, null);
        assertFalse(plain.isAlive());
        assertFalse(plain.isRemoved(), "a killed body lingers as a body does");

        // A mob whose death is swallowed and that heals every tick.
        LivingEntity stubborn = Served.add(level, new LivingEntity(new EntityType<>(0.6f, 1.95f), level) {
            @Override
            public void die(DamageSource source) {
            }

            @Override
            public void tick() {
                super.tick();
                setHealth(getMaxHealth());
            }
        }, 220, 64, 0);
        EraseApi.strike(KILL, level, stubborn, null);
        // Health reaches 0 at once, the level tick heals it back, and the following Erasure.tick
        // strikes it to 0 again.
        assertEquals(0f, stubborn.getHealth());
        level.tick(() -> true);
        assertTrue(stubborn.isAlive());
        Erasure.tick(server);
        assertEquals(0f, stubborn.getHealth(), "struck again on the next tick");
        // After 399 more full ticks the mob is still standing, and it must end removed with reason
        // KILLED.
        for (int i = 0; i < 399; i++) tick();
        assertEquals(Entity.RemovalReason.KILLED, stubborn.getRemovalReason(), "what outlasts the window is taken out");
    }

    @Test
    void playersTakeTheBlowsDieAndStayWatched() {
        ServerPlayer victim = Served.join(server, 400, 64, 0);
        // A player struck with UNMAKE dies instead of being removed, is marked doomed and receives
        // exactly one combat kill packet.
        EraseApi.strike(UNMAKE, level, victim, null);
        assertFalse(victim.isRemoved(), "players are never unmade");
        assertFalse(victim.isAlive());
        assertTrue(Doom.doomed(victim));
        assertEquals(1, Served.sent(victim, ClientboundPlayerCombatKillPacket.class).size());

        // This player's die does nothing, so no kill packet is sent until Erasure.tick sends one,
        // and health restored by hand is knocked back to 0 on the next Erasure.tick.
        ServerPlayer swallowed = Served.join(new ServerPlayer(server, level) {
            @Override
            public void die(DamageSource source) {
            }
        }, 410, 64, 0);
        EraseApi.strike(KILL, level, swallowed, null);
        assertEquals(0f, swallowed.getHealth());
        assertTrue(Served.sent(swallowed, ClientboundPlayerCombatKillPacket.class).isEmpty());
        Erasure.tick(server);
        assertEquals(1, Served.sent(swallowed, ClientboundPlayerCombatKillPacket.class).size(),
                "a swallowed death gets its death screen by hand");
        swallowed.setHealth(20);
        Erasure.tick(server);
        assertEquals(0f, swallowed.getHealth(), "seen alive, struck again");

        // In creative mode the player is no longer doomed after the next Erasure.tick.
        swallowed.setGameMode(GameType.CREATIVE);
        Erasure.tick(server);
        assertFalse(Doom.doomed(swallowed));
    }

    @Test
    void hitsDealDamageAndInfiniteDamageErasesOnlyUnderForceKill() {
        LivingEntity target = mob(level, 600, 64, 0);
        // A hit of 5 takes 20 health to 15; invulnerable time is cleared so the next hit lands.
        EraseApi.hit(UNMAKE, level, target, null, 5);
        assertEquals(15f, target.getHealth());
        target.setInvulnerableTime(0);
        // forceKill(false, 7) caps an infinite hit at 7, so 15 becomes 8 and the target stays; the
        // same infinite hit under plain UNMAKE removes it.
        EraseApi.hit(UNMAKE.forceKill(false, 7), level, target, null, Float.POSITIVE_INFINITY);
        assertEquals(8f, target.getHealth(), "capped at the policy's hardest hit");
        assertFalse(target.isRemoved());
        EraseApi.hit(UNMAKE, level, target, null, Float.POSITIVE_INFINITY);
        assertTrue(target.isRemoved());

        // An item entity cannot take damage, so a hit under KILL removes it with reason DISCARDED.
        ItemEntity thing = Served.add(level, new ItemEntity(level, 620, 64, 0, ItemStack.EMPTY), 620, 64, 0);
        EraseApi.hit(KILL, level, thing, null, 1);
        assertEquals(Entity.RemovalReason.DISCARDED, thing.getRemovalReason(), "what cannot be hurt is removed");
    }

    @Test
    void shelteredAndInterceptedVictimsAreLeftAlone() {
        LivingEntity sheltered = mob(level, 800, 64, 0);
        // A ward held at the mob's own spot: neither the strike nor the hit of 5 may change its
        // health or remove it.
        Ward ward = WardApi.raise(level, UUID.randomUUID(), new Vec3(800, 64, 0), 4, (w, t) -> null);
        ward.hold(WardApi.dome(5), 0);
        EraseApi.strike(UNMAKE, level, sheltered, null);
        EraseApi.hit(UNMAKE, level, sheltered, null, 5);
        assertEquals(20f, sheltered.getHealth());
        assertFalse(sheltered.isRemoved());
        ward.lower();

        LivingEntity guarded = mob(level, 820, 64, 0);
        int[] asked = {0};
        // The intercept answers true only on its first call, so the first strike is handled by it
        // and the second goes through.
        ErasePolicy mine = KILL.intercept((l, victim, source) -> ++asked[0] == 1);
        EraseApi.strike(mine, level, guarded, null);
        assertTrue(guarded.isAlive(), "the intercept handled it");
        EraseApi.strike(mine, level, guarded, null);
        assertFalse(guarded.isAlive());
    }

    @Test
    void reapersSweepZonesButNeverCreativeOrSpectatorPlayers() {
        Vec3 c = new Vec3(5000, 64, 0);
        LivingEntity in = mob(level, 5002, 64, 0);
        LivingEntity out = mob(level, 5020, 64, 0);
        ItemEntity item = Served.add(level, new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY), 5001, 64, 1);
        ArmorStand stand = Served.add(level, new ArmorStand(level), 4999, 64, 1);
        ServerPlayer creative = Served.join(server, 4999, 64, -1);
        creative.setGameMode(GameType.CREATIVE);
        ServerPlayer spectator = Served.join(server, 5001, 64, -1);
        spectator.setGameMode(GameType.SPECTATOR);
        LivingEntity carrier = mob(level, 5003, 64, 2);
        spectator.startRiding(carrier);
        ServerPlayer caster = Served.join(server, 5000, 64, 3);

        // Within 5 of c only in (2 blocks away) and the item are targets; the armor stand, the
        // creative and spectator players, the spared caster and the carrier 3.6 blocks away are
        // not, and out lies 20 away.
        Reaper reaper = Reaper.of(KILL).by(caster).sparesCaster();
        assertEquals(Set.of(in, item), Set.copyOf(reaper.targets(level, Zone.sphere(c, 5))));
        assertTrue(reaper.takesArmorStands().targets(level, Zone.sphere(c, 5)).contains(stand));
        assertFalse(reaper.sparing(e -> e == in).targets(level, Zone.sphere(c, 5)).contains(in));
        // Without by(caster) and sparesCaster, the caster standing 3 blocks from c is a target.
        assertTrue(Reaper.of(KILL).targets(level, Zone.sphere(c, 5)).contains(caster));
        assertFalse(Reaper.of(KILL).loose(Reaper.Loose.LEAVE).targets(level, Zone.sphere(c, 5)).contains(item));

        // A cylinder based at y 60 reaching 8 up covers the mobs at y 64; the same cylinder based
        // at y 70 covers nothing.
        assertEquals(Set.of(in, item), Set.copyOf(reaper.targets(level, Zone.cylinder(new Vec3(5000, 60, 0), 2.5, 8))));
        assertEquals(List.of(), reaper.targets(level, Zone.cylinder(new Vec3(5000, 70, 0), 2.5, 8)));
        // The ring from 1.9 to 2.5 holds in at distance 2 but not the item at about 1.41.
        assertEquals(Set.of(in), Set.copyOf(reaper.targets(level, Zone.ring(c, 1.9, 2.5))));
        // The beam runs along x at z 0 from 5002 to 5030, through both in and out.
        assertEquals(Set.of(in, out), Set.copyOf(reaper.targets(level, Zone.beam(new Vec3(5002, 65, 0), new Vec3(5030, 65, 0), 0.5))));
        // The box spans x 5010 to 5030, so only out is inside.
        assertEquals(Set.of(out), Set.copyOf(reaper.targets(level, Zone.box(new AABB(5010, 60, -1, 5030, 70, 1)))));

        // Two targets, in and the item: KILL leaves in dead, and the item is removed with reason
        // DISCARDED.
        assertEquals(2, reaper.erase(level, Zone.sphere(c, 5)));
        assertFalse(in.isAlive());
        assertEquals(Entity.RemovalReason.DISCARDED, item.getRemovalReason());
        assertTrue(creative.isAlive() && spectator.isAlive() && caster.isAlive() && carrier.isAlive() && stand.isAlive());
        assertTrue(out.isAlive());
    }
}
