package cyou.rimuru.rimulib.mc1211.erase;

import cyou.rimuru.rimulib.mc1211.bulwark.Bulwark;
import cyou.rimuru.rimulib.mc1211.net.RimuNet;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Striking a thing so that it stops existing: the mechanic that lets one entity
 * take another out of the world outright, and keep it gone.
 *
 * <p>Two ways to be removed, both defined by an {@link ErasePolicy}: untethered
 * from the level so that it is not in any entity list at all, or killed for real
 * so death logic still runs.
 *
 * <p>A player is always put to death, never unmade, whatever the policy says.
 *
 * <p>Once untethered, an entity that shows up again is unmade again until its
 * time runs out, and a {@linkplain #WARDS ward} around where it was unmakes
 * entities freshly spawned there that no player owns.
 */
public final class Erasure {

    private Erasure() {}

    /** Enough lethal hurts to get past regeneration and a stray invulnerability window. */
    private static final int BLOWS = 16;

    /** Ticks an unmade entity is kept out and its ward lasts, and a killed one stays watched. */
    private static final int WATCH = 400;

    /** How far a ward reaches beyond the unmade entity's bounding box. */
    private static final double WARD = 16;

    /**
     * Large enough that any ordinary health pool dies from one hurt, yet finite, so the hurt is
     * not treated as infinite damage.
     */
    private static final float DAMAGE = 1E30F;

    /** An unmade entity's level and the tick until which it is kept out. */
    private record Gone(ServerLevel level, int until) {}

    /**
     * An area around unmade entities in which newly spawned entities are unmade
     * too, until the given tick.
     */
    private static final class Ward {
        final ServerLevel level;
        AABB box;
        int until;
        Ward(ServerLevel level, AABB box, int until) {
            this.level = level;
            this.box = box;
            this.until = until;
        }
    }

    private static final Map<UUID, Gone> GONE = new HashMap<>();
    private static final List<Ward> WARDS = new ArrayList<>();

    /**
     * Victims under a KILL watch; left is a one-element array so the countdown can change inside
     * the immutable record.
     */
    private static final java.util.List<Watch> WATCHED = new java.util.ArrayList<>();

    private record Watch(
            cyou.rimuru.rimulib.mc1211.erase.ErasePolicy policy,
            net.minecraft.world.entity.LivingEntity victim,
            net.minecraft.server.level.ServerPlayer attacker,
            int[] left) {}

    // Entity keeps its removal reason and its level callback in private fields;
    // they are found by type and opened so an entity can be taken out of its level
    // directly.
    private static final MethodHandle SET_REASON;
    private static final MethodHandle CALLBACK;

    static {
        Field reason = null, callback = null;
        for (Field f : Entity.class.getDeclaredFields()) {
            // Static fields are skipped so only per-entity state is matched; the lookup relies on
            // Entity having exactly one instance field of each type, and the last match wins if it
            // has more.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType() == Entity.RemovalReason.class) reason = f;
            else if (f.getType() == EntityInLevelCallback.class) callback = f;
        }
        // Failing in the static initializer makes the whole class unusable at once instead of
        // failing on the first erase.
        if (reason == null || callback == null)
            throw new IllegalStateException("Entity's removal fields not found");
        try {
            reason.setAccessible(true);
            callback.setAccessible(true);
            SET_REASON = MethodHandles.lookup().unreflectSetter(reason);
            CALLBACK = MethodHandles.lookup().unreflectGetter(callback);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One blow. Strikes {@code victim} with {@code policy.hit()} for {@code damage}.
     * Infinite damage is lowered to the policy's maximum unless it forces kills;
     * damage that is still infinite becomes a {@link #strike}. Anything that is not
     * a living entity is discarded.
     */
    public static void hit(cyou.rimuru.rimulib.mc1211.erase.ErasePolicy policy,
                           ServerLevel level, Entity victim, ServerPlayer attacker, float damage) {
        // Nothing happens inside a shelter.
        if (Bulwark.shelters(level, victim.position())) return;
        // Without forceKill an infinite hit becomes ordinary damage at maxDamage; if maxDamage is
        // itself infinite, the next check still turns it into a strike.
        if (damage == Float.POSITIVE_INFINITY && !policy.forceKill()) {
            damage = policy.maxDamage();
        }

        if (damage == Float.POSITIVE_INFINITY) { strike(policy, level, victim, attacker); return; }
        if (victim instanceof LivingEntity living) {
            living.hurt(policy.source(level, policy.hit(), attacker), damage);
        } else {
            // A non-living victim has no health, so any blow discards it.
            victim.discard();
        }
    }

    /**
     * The death blow: kills or unmakes {@code victim} according to the policy.
     */
    public static void strike(cyou.rimuru.rimulib.mc1211.erase.ErasePolicy policy,
                              ServerLevel level, Entity victim, ServerPlayer attacker) {
        if (Bulwark.shelters(level, victim.position())) return;
        // The policy gets first refusal on every living target, before the entity is
        // touched at all.
        if (victim instanceof LivingEntity living
                && policy.intercept().handled(level, living, policy.source(level, policy.erase(), attacker))) return;
        // A player always dies, never disappears.
        if (victim instanceof Player player) {
            // Players skip both modes and always go through kill, whatever mode the policy has.
            kill(level, player, policy.source(level, policy.erase(), attacker));
            return;
        }

        if (policy.mode() == cyou.rimuru.rimulib.mc1211.erase.ErasePolicy.Mode.KILL) {
            // One lethal hurt is not enough against invulnerability frames and
            // regeneration, so the victim is struck repeatedly and then watched.
            if (victim instanceof LivingEntity living) strikeDead(policy, level, living, attacker);
            else victim.discard();
            return;
        }

        // A part of a multipart entity is resolved to its parent, so the whole creature goes and
        // not just one piece.
        Entity whole = whole(victim);
        // Nothing happens unless the parent is on a server level.
        if (!(whole.level() instanceof ServerLevel at)) return;
        // For example, a strike at server tick 1000 keeps the entity out and its ward alive
        // through tick 1400.
        int until = at.getServer().getTickCount() + WATCH;
        unmake(at, whole, until);

        // Extend rather than add: an overlapping ward in the same level grows to
        // cover this one and takes its expiry.
        AABB box = whole.getBoundingBox().inflate(WARD);
        for (Ward ward : WARDS) {
            if (ward.level == at && ward.box.intersects(box)) {
                ward.box = ward.box.minmax(box);
                ward.until = until;
                // Only the first overlapping ward grows. Others it now touches are not merged, and
                // the expiry is set to this strike's even if it was later.
                return;
            }
        }
        WARDS.add(new Ward(at, box, until));
    }

    /** The parent of a multipart piece, or the entity itself. */
    private static Entity whole(Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    /**
     * Kills {@code victim} and, if it is still in the world afterwards, keeps
     * striking it every tick until the watch runs out.
     */
    private static void strikeDead(cyou.rimuru.rimulib.mc1211.erase.ErasePolicy policy,
                                   ServerLevel level, LivingEntity victim, ServerPlayer attacker) {
        killOver(level, victim, policy.source(level, policy.erase(), attacker));
        // An entity already gone after the blows needs no watch.
        if (victim.isRemoved()) return;

        // Already watched: restart its watch instead of adding a second one.
        for (Watch watch : WATCHED) if (watch.victim == victim) { watch.left()[0] = WATCH; return; }
        WATCHED.add(new Watch(policy, victim, attacker, new int[] { WATCH }));
    }

    private static void killOver(ServerLevel level, LivingEntity victim, DamageSource source) {
        for (int i = 0; i < BLOWS && victim.isAlive(); i++) {
            // Clearing the invulnerability window each round lets every repeated hurt land.
            victim.invulnerableTime = 0;
            victim.hurt(source, DAMAGE);
            if (victim.isAlive()) {
                // The hurt did not finish it: set health to zero and run its death directly.
                victim.setHealth(0);
                victim.die(source);
            }
        }
        // A non-player that survives every blow is removed outright.
        if (victim.isAlive() && !(victim instanceof Player)) victim.remove(Entity.RemovalReason.KILLED);
    }

    /**
     * Takes {@code entity} and everything it carries out of the level and off every
     * client. Riding players are only dismounted.
     */
    private static void unmake(ServerLevel level, Entity entity, int until) {
        // Passengers are copied first because dismounting changes the live passenger list during
        // the loop.
        for (Entity rider : java.util.List.copyOf(entity.getPassengers())) {
            if (rider instanceof Player) { rider.stopRiding(); continue; }
            // Non-player riders are unmade recursively with the same expiry, their own riders
            // included.
            unmake(level, whole(rider), until);
        }
        entity.stopRiding();

        // A dragon fight has to know its dragon is gone.
        if (entity instanceof EnderDragon dragon) {
            EndDragonFight fight = level.getDragonFight();
            if (fight != null) fight.setDragonKilled(dragon);
        }

        IntList ids = new IntArrayList();
        // Part ids are sent along with the parent id so clients drop every piece.
        ids.add(entity.getId());
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) ids.add(part.getId());
        }
        // letGo must come before tearDown: remove would call the level callback again and could
        // fail, but once the entity is untethered that failure no longer matters.
        letGo(entity);

        tearDown(entity);

        ClientboundRemoveEntitiesPacket gone = new ClientboundRemoveEntitiesPacket(ids);
        ErasePayload erase = new ErasePayload(ids.toIntArray());
        for (ServerPlayer player : level.players()) {
            // Every player in the level gets the vanilla removal packet, whether or not that
            // player tracks the entity.
            player.connection.send(gone);
            // Clients that understand the payload get it as well.
            if (RimuNet.canSend(player, ErasePayload.TYPE)) {
                RimuNet.send(player, erase);
            }
        }

        // Keep the later expiry if the entity is already remembered.
        GONE.merge(entity.getUUID(), new Gone(level, until),
                (was, now) -> was.until >= now.until ? was : now);
    }

    /**
     * Untether: sets the entity's removal reason to killed and tells its level
     * callback it was removed, without going through {@link Entity#remove}.
     */

    public static void letGo(Entity entity) {
        try {
            // Any failure, including one thrown from the callback, becomes an
            // IllegalStateException naming the entity.
            SET_REASON.invoke(entity, Entity.RemovalReason.KILLED);
            ((EntityInLevelCallback) CALLBACK.invoke(entity))
                    .onRemove(Entity.RemovalReason.KILLED);
        } catch (Throwable e) {
            throw new IllegalStateException("could not take " + entity + " out of the world", e);
        }
    }

    /**
     * Afterwards runs the entity's own
     * {@link Entity#remove(net.minecraft.world.entity.Entity.RemovalReason)} as well.
     * Any runtime or linkage failure in it is ignored, since the entity has already
     * been taken out of the level.
     */
    private static void tearDown(Entity entity) {
        try { entity.remove(Entity.RemovalReason.DISCARDED); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Puts a player to death, repeating the blow until it has actually landed.
     */
    private static void kill(ServerLevel level, Player victim, DamageSource source) {
        // The loop ends early once the player is dead. After BLOWS rounds a surviving player is
        // left as is and never removed.
        for (int i = 0; i < BLOWS && victim.isAlive(); i++) {
            victim.invulnerableTime = 0;
            victim.hurt(source, DAMAGE);
            if (victim.isAlive()) { victim.setHealth(0); victim.die(source); }
        }
    }

    /**
     * Runs once per server tick: strikes watched victims again, unmakes unmade
     * entities that are back in their level and newcomers inside wards, and drops
     * whatever has expired.
     */
    public static void tick(MinecraftServer server) {
        tickWatched();
        // Watched victims are ticked even when nothing is gone or warded.
        if (GONE.isEmpty() && WARDS.isEmpty()) return;
        int now = server.getTickCount();
        List<Entity> again = new ArrayList<>();
        List<Integer> untils = new ArrayList<>();
        Iterator<Map.Entry<UUID, Gone>> gone = GONE.entrySet().iterator();
        while (gone.hasNext()) {
            Map.Entry<UUID, Gone> e = gone.next();
            Gone g = e.getValue();
            // Expiry is inclusive: an entry with until 1400 still acts on tick 1400 and is dropped
            // on tick 1401.
            if (now > g.until) { gone.remove(); continue; }
            Entity back = g.level.getEntity(e.getKey());
            // Entities are collected first and unmade after both loops, because unmake changes
            // GONE and WARDS while they are being iterated.
            if (back != null) {
                again.add(back);
                untils.add(g.until);
            }
        }
        Iterator<Ward> wards = WARDS.iterator();
        while (wards.hasNext()) {
            Ward ward = wards.next();
            if (now > ward.until) { wards.remove(); continue; }
            for (Entity e : ward.level.getEntities(
                    (Entity) null, ward.box, Erasure::newcomer)) {
                again.add(e);
                untils.add(ward.until);
            }
        }
        for (int i = 0; i < again.size(); i++) {
            Entity e = whole(again.get(i));
            // Unmaking only an entity that is still the level's current one for its UUID skips
            // anything already removed or replaced earlier in this same pass.
            if (e.level() instanceof ServerLevel level && level.getEntity(e.getUUID()) == e) {
                unmake(level, e, untils.get(i));
            }
        }
    }

    private static void tickWatched() {
        java.util.Iterator<Watch> it = WATCHED.iterator();
        while (it.hasNext()) {
            Watch watch = it.next();
            net.minecraft.world.entity.LivingEntity victim = watch.victim;
            // A removed victim leaves the watch early, whether or not its countdown has run out.
            if (victim.isRemoved()) { it.remove(); continue; }
            if (victim.isAlive() && victim.level() instanceof ServerLevel level) {
                killOver(level, victim, watch.policy.source(level, watch.policy.erase(), watch.attacker));
            }
            // The countdown falls by one each tick, so a fresh watch lasts WATCH ticks unless
            // strikeDead resets it.
            if (--watch.left[0] <= 0) {
                // Anything still present when the watch ends is removed outright.
                if (!victim.isRemoved()) victim.remove(Entity.RemovalReason.KILLED);
                it.remove();
            }
        }
    }

    /**
     * Something new arriving inside a ward: an entity in its first tick that is
     * not a player and, if it is an item, projectile or ownable, not owned by one.
     */
    private static boolean newcomer(Entity e) {
        e = whole(e);
        // tickCount above 1 means the entity was already there before this tick or the last one;
        // players never count as newcomers.
        if (e.tickCount > 1 || e instanceof Player) return false;
        Entity owner = e instanceof ItemEntity item ? item.getOwner()
                : e instanceof Projectile projectile ? projectile.getOwner()
                : e instanceof OwnableEntity ownable ? ownable.getOwner() : null;
        // An unowned entity, or one owned by a non-player, counts as a newcomer.
        return !(owner instanceof Player);
    }

}
