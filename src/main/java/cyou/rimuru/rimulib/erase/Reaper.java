package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.bulwark.Bulwark;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * A reaper of entities: a filter choosing which entities in a zone are taken, and a way to
 * take them out. Creative and spectator players, and anything carrying one, are never taken;
 * everything else can be narrowed through {@link #sparing}.
 */
public record Reaper(ErasePolicy policy, ServerPlayer caster, Loose loose,
                     boolean keepsCaster, boolean armorStands, Predicate<Entity> spared) {

    /** What happens to entities that are not living. */
    public enum Loose {
        /** They are left alone. */
        LEAVE,
        /** They are discarded outright, unless a bulwark shelters them. */
        CLEAR,
        /** They are hit like living entities. */
        STRIKE
    }

    /**
     * A reaper with the defaults: no caster, non-living entities cleared, the caster not
     * spared, armour stands left alone and nothing else spared.
     */
    public static Reaper of(ErasePolicy policy) {
        // Every builder below returns a new record. A reaper is never changed in place.
        return new Reaper(policy, null, Loose.CLEAR, false, false, e -> false);
    }

    /** The player credited with the hits. */
    public Reaper by(ServerPlayer who) {
        return new Reaper(policy, who, loose, keepsCaster, armorStands, spared);
    }

    /** What happens to entities that are not living. */
    public Reaper loose(Loose what) {
        return new Reaper(policy, caster, what, keepsCaster, armorStands, spared);
    }

    /** Spares the caster and the caster's vehicle. */
    public Reaper sparesCaster() {
        return new Reaper(policy, caster, loose, true, armorStands, spared);
    }

    /** Takes armour stands too. */
    public Reaper takesArmorStands() {
        return new Reaper(policy, caster, loose, keepsCaster, true, spared);
    }

    /** Additionally spares whatever the rule matches; rules combine by union. */
    public Reaper sparing(Predicate<Entity> rule) {
        final Predicate<Entity> was = spared;
        // The previous rule is captured, so calling sparing twice spares the union of both rules.
        return new Reaper(policy, caster, loose, keepsCaster, armorStands, e -> was.test(e) || rule.test(e));
    }

    /** Hits every target in the zone with the given damage and returns how many were found. */
    public int sweep(ServerLevel level, Zone zone, float damage) {
        final List<Entity> found = targets(level, zone);
        // A removed caster credits no one.
        final ServerPlayer by = caster != null && !caster.isRemoved() ? caster : null;
        for (final Entity e : found) {
            // An earlier hit may already have removed this entity, for instance as a passenger of
            // one before it.
            if (e.isRemoved()) continue;
            // The caster is never credited with hitting itself.
            hit(level, e, e == by ? null : by, damage);
        }
        // Counts everything found, including entities skipped above as already removed.
        return found.size();
    }

    /** Sweeps the zone with infinite damage. */
    public int erase(ServerLevel level, Zone zone) {
        return sweep(level, zone, Float.POSITIVE_INFINITY);
    }

    /** Everything the reaper takes in the zone, each resolved to its whole entity. */
    public List<Entity> targets(ServerLevel level, Zone zone) {
        // Several parts of one entity resolve to the same whole. The set keeps one copy in
        // first-seen order.
        final Set<Entity> found = new LinkedHashSet<>();
        // takes() also serves as the broad-phase filter, so parts are judged by their whole before
        // the zone test.
        for (final Entity e : level.getEntities((Entity) null, zone.bounds(), this::takes)) {
            // The bounds are only a box; the zone itself decides.
            if (zone.holds(e)) found.add(Erasure.whole(e));
        }
        return new ArrayList<>(found);
    }

    /** Whether the reaper takes this entity. */
    public boolean takes(Entity e) {
        final Entity whole = Erasure.whole(e);
        // A part is taken exactly when its whole is.
        if (whole != e) return takes(whole);
        if (e.isRemoved() || untouchable(e) || spared.test(e)) return false;
        // Only the caster's direct vehicle is spared, not vehicles further down.
        if (keepsCaster && caster != null && (e == caster || e == caster.getVehicle())) return false;
        if (!armorStands && e instanceof ArmorStand) return false;
        if (e instanceof LivingEntity living) {
            // Players are taken only while alive.
            return !(living instanceof Player) || living.isAlive();
        }
        // A non-living entity is taken only if every one of its passengers is taken too.
        return loose != Loose.LEAVE && e.getPassengers().stream().allMatch(this::takes);
    }

    /** Whether the entity is a creative or spectator player, or carries one. */
    public static boolean untouchable(Entity e) {
        if (e instanceof Player player) return player.isCreative() || player.isSpectator();
        // Indirect passengers cover riders at any depth, so a carrier of a carrier is also
        // untouchable.
        for (final Entity rider : e.getIndirectPassengers()) {
            if (rider instanceof Player player && (player.isCreative() || player.isSpectator())) return true;
        }
        return false;
    }

    private void hit(ServerLevel level, Entity e, ServerPlayer by, float damage) {
        // LEAVE never reaches here, because takes() refuses non-living entities under it. STRIKE
        // passes them to Erasure.hit.
        if (!(e instanceof LivingEntity) && loose == Loose.CLEAR) {
            // Non-living entities are discarded unless a bulwark shelters their position.
            if (!Bulwark.shelters(level, e.position())) Erasure.takeOut(e, Entity.RemovalReason.DISCARDED);
            return;
        }
        Erasure.hit(policy, level, e, by, damage);
    }
}
