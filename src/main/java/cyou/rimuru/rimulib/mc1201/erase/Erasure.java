package cyou.rimuru.rimulib.mc1201.erase;

import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.bulwark.Bulwark;
import cyou.rimuru.rimulib.mc1201.net.RimuNet;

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
import net.minecraftforge.entity.PartEntity;

/**
 * Hits, kills and erases entities. Erased bodies are taken out of their level,
 * barred from coming back, and removed on every client; they are retried each
 * tick for a while, and fresh strays spawning around them are caught too.
 *
 * <p>
 * Players are never erased: striking a player kills them instead.
 */
public final class Erasure {

    /** How many lethal hits a kill loop lands at most. */
    private static final int BLOWS = 16;
    /** How long, in ticks, a body stays watched, warded, barred or spared. */
    private static final int WATCH = 400;
    /** How far around an erased body fresh strays are caught. */
    private static final double WARD = 16.0;
    /** How many failed removals a body may cost before it is spared. */
    private static final int TRIES = 4;
    /** The damage each lethal hit deals. */
    private static final float DAMAGE = 1.0e30f;
    /** Erased bodies by uuid, retried until their time runs out. */
    private static final Map<UUID, Gone> GONE = new HashMap<>();
    /** Areas where freshly spawned strays are caught. */
    private static final List<Ward> WARDS = new ArrayList<>();
    /** Living victims that outlived a kill, struck again each tick. */
    private static final List<Watch> WATCHED = new ArrayList<>();
    /** Ids spared from erasure, until a tick passes the recorded one. */
    private static final Map<UUID, Integer> SPARED = new HashMap<>();
    /** Setter for Entity's removal reason field. */
    private static final MethodHandle SET_REASON;
    /** Getter for Entity's level callback field. */
    private static final MethodHandle CALLBACK;

    static {
        // Fields are found by type, not by name; static fields are skipped. If two instance fields
        // share a type, the last one found wins.
        Field reason = null;
        Field callback = null;
        for (Field f : Entity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            if (f.getType() == Entity.RemovalReason.class)
                reason = f;
            else if (f.getType() == EntityInLevelCallback.class)
                callback = f;
        }
        // Without both fields no removal can be forced, so class setup fails here and every later
        // use of Erasure fails with it.
        if (reason == null || callback == null)
            throw new IllegalStateException("Entity's removal fields not found");
        try {
            // Access must be opened before unreflecting, or the lookup throws
            // IllegalAccessException.
            reason.setAccessible(true);
            callback.setAccessible(true);
            SET_REASON = MethodHandles.lookup().unreflectSetter(reason);
            CALLBACK = MethodHandles.lookup().unreflectGetter(callback);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * until is the server tick after which retrying stops and the bar is lifted; stuck counts
     * failed removals toward TRIES.
     */
    private record Gone(ServerLevel level, Entity body, int until, int stuck) {
    }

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

    /**
     * left is a one-element array because record fields are final; the countdown is changed in
     * place and reset by strikeDead.
     */
    private record Watch(ErasePolicy policy, LivingEntity victim, ServerPlayer attacker, int[] left) {
    }

    private Erasure() {
    }

    /**
     * Hits a body. Infinite damage is capped to the policy's maximum unless the
     * policy forces the kill, in which case the body is struck. Finite damage
     * hurts a living body and discards anything else.
     */
    public static void hit(ErasePolicy policy, ServerLevel level, Entity victim, ServerPlayer attacker, float damage) {
        victim = whole(victim);
        // A sheltered position makes the whole hit a no-op.
        if (Bulwark.shelters(level, victim.m_20182_()))
            return;
        // When the policy does not force the kill, infinite damage becomes maxDamage. If maxDamage
        // is itself infinite, the strike below still happens.
        if (damage == Float.POSITIVE_INFINITY && !policy.forceKill()) {
            damage = policy.maxDamage();
        }
        if (damage == Float.POSITIVE_INFINITY) {
            strike(policy, level, victim, attacker);
            return;
        }
        if (victim instanceof LivingEntity living) {
            living.m_6469_(policy.source(level, policy.hit(), attacker), damage);
        } else {
            // Any finite damage, including zero, discards a body that is not living.
            takeOut(victim, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Strikes a body down. Players are killed; in kill mode other bodies are
     * killed or discarded; otherwise the body is erased and the area around it
     * is warded against fresh strays.
     */
    public static void strike(ErasePolicy policy, ServerLevel level, Entity victim, ServerPlayer attacker) {
        victim = whole(victim);
        if (Bulwark.shelters(level, victim.m_20182_()))
            return;
        if (spared(level, whole(victim)))
            return;
        if (victim instanceof LivingEntity living
                && policy.intercept().handled(level, living, policy.source(level, policy.erase(), attacker))) {
            return;
        }
        if (victim instanceof Player player) {
            erasePlayer(level, player, policy.source(level, policy.erase(), attacker));
            return;
        }
        if (policy.mode() == ErasePolicy.Mode.KILL) {
            if (victim instanceof LivingEntity living) {
                strikeDead(policy, level, living, attacker);
            } else {
                takeOut(victim, Entity.RemovalReason.DISCARDED);
            }
            return;
        }
        Entity whole = whole(victim);
        // A body outside a server level is left alone and no ward is made.
        if (!(whole.m_9236_() instanceof ServerLevel at)) {
            return;
        }
        // For example, at server tick 1000 the body is retried, barred and warded until tick 1400.
        int until = at.m_7654_().m_129921_() + WATCH;
        unmakeOrSpare(at, whole, until);
        // Each side grows by WARD, so a 1-block-wide box becomes 33 blocks wide.
        AABB box = whole.m_20191_().m_82400_(WARD);
        // Only the first overlapping ward in the same level is grown to enclose both boxes and
        // takes the new end tick. The grown box may then overlap other wards, which stay separate.
        for (Ward ward : WARDS) {
            if (ward.level == at && ward.box.m_82381_(box)) {
                ward.box = ward.box.m_82367_(box);
                ward.until = until;
                return;
            }
        }
        WARDS.add(new Ward(at, box, until));
    }

    /** The body behind a part of it. */
    static Entity whole(Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    /**
     * Kills a living body; if it still stands afterwards, it is watched and
     * struck again every tick until the watch runs out.
     */
    private static void strikeDead(ErasePolicy policy, ServerLevel level, LivingEntity victim,
            ServerPlayer attacker) {
        killOver(level, victim, policy.source(level, policy.erase(), attacker));
        if (!stands(level, victim))
            return;
        // Bodies are matched by identity, so striking a watched body again resets its countdown
        // instead of adding a second watch.
        for (Watch w : WATCHED) {
            if (w.victim == victim) {
                w.left[0] = WATCH;
                return;
            }
        }
        WATCHED.add(new Watch(policy, victim, attacker, new int[] { WATCH }));
    }

    /** Spares a body from erasure for the next {@link #WATCH} ticks. */
    private static void spare(ServerLevel level, Entity entity) {
        SPARED.put(entity.m_20148_(), level.m_7654_().m_129921_() + WATCH);
    }

    /** Whether a non-player body is currently spared from erasure. */
    private static boolean spared(ServerLevel level, Entity entity) {
        // Players are never spared, and the uuid lookup is skipped while nothing is spared.
        if (entity instanceof Player || SPARED.isEmpty())
            return false;
        Integer until = SPARED.get(entity.m_20148_());
        // The check includes the end tick itself: a body spared until 1400 is still spared at tick
        // 1400 and dropped at 1401.
        return until != null && level.m_7654_().m_129921_() <= until;
    }

    /**
     * Hits a living body up to {@link #BLOWS} times while it is alive, zeroing
     * its health and calling its death after each hit it survives. A non-player
     * that is still alive afterwards is taken out.
     */
    private static void killOver(ServerLevel level, LivingEntity victim, DamageSource source) {
        // The count caps the hits at BLOWS. Setting f_19802_ to 0 before each hit comes from the
        // code itself, not the name.
        for (int i = 0; i < BLOWS && victim.m_6084_(); i++) {
            victim.f_19802_ = 0;
            victim.m_6469_(source, DAMAGE);
            if (victim.m_6084_()) {
                victim.m_21153_(0.0F);
                Doom.zero(victim);
                victim.m_6667_(source);
            }
        }
        // Players are never taken out here; they can only die through the hits.
        if (victim.m_6084_() && !(victim instanceof Player)) {
            takeOut(victim, Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Marks a body removed and, if its level still holds it and it is not
     * spared, erases it.
     */
    static void takeOut(Entity entity, Entity.RemovalReason reason) {
        // The reason is always set first. Erasure follows only if the level still holds the body
        // and it is not spared.
        entity.m_142687_(reason);
        if (entity.m_9236_() instanceof ServerLevel level && stands(level, entity) && !spared(level, entity)) {
            unmakeOrSpare(level, entity, level.m_7654_().m_129921_() + WATCH);
        }
    }

    /** Whether the level still counts the body as standing in the world. */
    private static boolean stands(ServerLevel level, Entity entity) {
        return ForceDespawn.holds(level, entity);
    }

    /**
     * Erases one body: dismounts players riding it and erases other riders,
     * releases the dragon from its fight, takes the body out of the level,
     * bars it from returning, removes it and its parts on every client, and
     * records it to be retried until {@code until}.
     */
    private static void unmake(ServerLevel level, Entity entity, int until) {
        // The list is copied because dismounting changes the passenger list while it is being
        // walked. Non-player riders are erased recursively with the same end tick.
        for (Entity rider : List.copyOf(entity.m_20197_())) {
            if (rider instanceof Player) {
                rider.m_8127_();
            } else {
                unmake(level, whole(rider), until);
            }
        }
        entity.m_8127_();
        if (entity instanceof EnderDragon dragon) {
            // Let the dragon fight know about its dragon.
            EndDragonFight fight = level.m_8586_();
            if (fight != null)
                fight.m_64085_(dragon);
        }
        // Part ids are gathered before the body is taken out, so clients are told to drop the
        // parts along with it.
        IntList ids = new IntArrayList();
        ids.add(entity.m_19879_());
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            // Parts have ids of their own, so they are removed on clients too.
            for (PartEntity<?> part : entity.getParts()) {
                ids.add(part.m_19879_());
            }
        }
        letGo(entity);
        ForceDespawn.bar(level, entity.m_20148_());
        tearDown(entity);
        ClientboundRemoveEntitiesPacket gone = new ClientboundRemoveEntitiesPacket(ids);
        ErasePayload erase = new ErasePayload(ids.toIntArray());
        for (ServerPlayer player : level.m_6907_()) {
            player.f_8906_.m_9829_(gone);
            if (RimuNet.canSend(player, ErasePayload.TYPE)) {
                RimuNet.send(player, erase);
            }
        }
        // An existing record keeps the later end tick and always keeps its stuck count. For
        // example, until 1400 and stuck 2, erased again with until 1500, becomes until 1500 and
        // stuck 2. A new record starts at stuck 0.
        GONE.merge(entity.m_20148_(), new Gone(level, entity, until, 0),
                (was, now) -> was.until >= now.until
                        ? was
                        : new Gone(now.level, now.body, now.until, was.stuck));
    }

    /**
     * Erases a body; if the level still holds it afterwards, counts the failed
     * attempt, and after {@link #TRIES} of them unbars and spares the body.
     */
    private static void unmakeOrSpare(ServerLevel level, Entity entity, int until) {
        // Each call that leaves the body standing costs one try. With TRIES at 4, the fourth
        // failure unbars the body and spares it for WATCH ticks instead of retrying forever.
        unmake(level, entity, until);
        if (!stands(level, entity)) {
            return;
        }
        // A second forced removal is tried before the attempt counts as failed.
        letGo(entity);
        if (!stands(level, entity)) {
            return;
        }
        Gone g = GONE.get(entity.m_20148_());
        int stuck = (g == null ? 1 : g.stuck + 1);
        if (stuck >= TRIES) {
            GONE.remove(entity.m_20148_());
            ForceDespawn.unbar(level, entity.m_20148_());
            spare(level, entity);
        } else {
            GONE.put(entity.m_20148_(), new Gone(level, entity, g == null ? until : g.until, stuck));
        }
    }

    /**
     * Sets the body's removal reason to killed through reflection, tells its
     * level callback it was removed, then forces it out of its level.
     */
    public static void letGo(Entity entity) {
        try {
            // The reason is set before the callback is told, and the level removal still runs
            // below even if either reflective call throws.
            SET_REASON.invoke(entity, Entity.RemovalReason.KILLED);
            ((EntityInLevelCallback) CALLBACK.invoke(entity)).m_142472_(Entity.RemovalReason.KILLED);
        } catch (Throwable e) {
            Rimulib.log().warn("[erase] {} would not be let go", entity, e);
        }
        ForceDespawn.of(entity.m_9236_(), entity);
    }

    /** Marks the body discarded, ignoring any failure. */
    private static void tearDown(Entity entity) {
        try {
            entity.m_142687_(Entity.RemovalReason.DISCARDED);
        } catch (RuntimeException | LinkageError e) {
            // A failing cleanup does not stop the erasure.
        }
    }

    /** Players are killed, never erased. */
    private static void erasePlayer(ServerLevel level, Player victim, DamageSource source) {
        if (victim instanceof ServerPlayer sp)
            Doom.fell(level, sp, source);
        blows(level, victim, source);
    }

    /**
     * Hits a player up to {@link #BLOWS} times while alive, zeroing its health
     * and calling its death after each hit it survives.
     */
    static void blows(ServerLevel level, Player victim, DamageSource source) {
        for (int i = 0; i < BLOWS && victim.m_6084_(); i++) {
            victim.f_19802_ = 0;
            victim.m_6469_(source, DAMAGE);
            if (victim.m_6084_()) {
                victim.m_21153_(0.0F);
                Doom.zero(victim);
                victim.m_6667_(source);
            }
        }
    }

    /**
     * Runs each server tick: advances dooms and watched victims, drops expired
     * spares, unbars expired bodies, and erases again every recorded body that
     * came back and every fresh stray inside a ward.
     */
    public static void tick(MinecraftServer server) {
        Doom.tick(server);
        tickWatched();
        if (!SPARED.isEmpty()) {
            int tick = server.m_129921_();
            SPARED.values().removeIf(until -> tick > until);
        }
        if (GONE.isEmpty() && WARDS.isEmpty()) {
            return;
        }
        int now = server.m_129921_();
        // Bodies are collected first and erased afterwards, because unmakeOrSpare writes to GONE
        // and would break this iteration. again and untils are parallel lists read by the same
        // index.
        List<Entity> again = new ArrayList<>();
        List<Integer> untils = new ArrayList<>();
        Iterator<Map.Entry<UUID, Gone>> gone = GONE.entrySet().iterator();
        while (gone.hasNext()) {
            Map.Entry<UUID, Gone> e = gone.next();
            Gone g = e.getValue();
            // Once a record expires, its bar is lifted and it is no longer retried.
            if (now > g.until) {
                gone.remove();
                ForceDespawn.unbar(g.level, e.getKey());
                continue;
            }
            // Use the held body while it stands; otherwise look it up by uuid.
            Entity back = g.body.m_9236_() instanceof ServerLevel at && stands(at, g.body)
                    ? g.body
                    : ForceDespawn.find(g.level, e.getKey());
            if (back != null) {
                again.add(back);
                untils.add(g.until);
            }
        }
        Iterator<Ward> wards = WARDS.iterator();
        while (wards.hasNext()) {
            Ward ward = wards.next();
            if (now > ward.until) {
                wards.remove();
                continue;
            }
            // Only entities passing newcomer are caught, so established entities inside a ward are
            // left alone.
            for (Entity e : ward.level.m_6249_((Entity) null, ward.box, Erasure::newcomer)) {
                again.add(e);
                untils.add(ward.until);
            }
        }
        for (int i = 0; i < again.size(); i++) {
            // Ward hits may be parts, so erasure always targets the whole body.
            Entity e = whole(again.get(i));
            if (e.m_9236_() instanceof ServerLevel level && stands(level, e) && !spared(level, e)) {
                unmakeOrSpare(level, e, untils.get(i));
            }
        }
    }

    private static void tickWatched() {
        Iterator<Watch> it = WATCHED.iterator();
        while (it.hasNext()) {
            Watch watch = it.next();
            LivingEntity victim = watch.victim;
            // A watch ends once the victim leaves a server level, no longer stands, or is spared.
            if (!(victim.m_9236_() instanceof ServerLevel level) || !stands(level, victim) || spared(level, victim)) {
                it.remove();
                continue;
            }
            if (victim.m_6084_()) {
                killOver(level, victim, watch.policy.source(level, watch.policy.erase(), watch.attacker));
            }
            // After WATCH ticks, a victim that still stands is taken out no matter what.
            if (--watch.left[0] <= 0) {
                if (stands(level, victim)) {
                    takeOut(victim, Entity.RemovalReason.KILLED);
                }
                it.remove();
            }
        }
    }

    /**
     * A fresh non-player entity is a stray unless a player owns it: as the
     * owner of an item, the shooter of a projectile, or the owner of a tame.
     */
    private static boolean newcomer(Entity e) {
        e = whole(e);
        // Entities whose f_19797_ is above 1 are never strays, and neither are players.
        if (e.f_19797_ > 1 || e instanceof Player)
            return false;
        Entity owner = e instanceof ItemEntity item ? item.m_19749_()
                : e instanceof Projectile projectile ? projectile.m_19749_()
                        : e instanceof OwnableEntity ownable ? ownable.m_269323_() : null;
        // An owner that is missing or not a player still makes the entity a stray.
        return !(owner instanceof Player);
    }
}
