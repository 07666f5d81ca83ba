package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.net.RimuNet;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;

/**
 * Erases entities under an {@link ErasePolicy}: kills or removes them, keeps
 * removed bodies from coming back, and wards the area they stood in against
 * newcomers.
 *
 * @see ForceDespawn
 * @see Bulwark
 */
public final class Erasure {

	/**
	 * Most blows dealt in one attempt to kill something.
	 */
	private static final int BLOWS = 16;

	/**
	 * Ticks a body, ward, watched victim or spared entity is kept track of.
	 */
	private static final int WATCH = 400;

	/**
	 * How far a ward reaches past the erased body's bounding box.
	 */
	private static final double WARD = 16.0D;

	/**
	 * Times an entity may still stand after being unmade before it is spared.
	 */
	private static final int TRIES = 4;

	/**
	 * Damage dealt by each blow.
	 */
	private static final float DAMAGE = 1E30F;

	/**
	 * Bodies taken out, watched until their window ends in case they come back.
	 */
	private static final Map<UUID, Gone> GONE = new HashMap<>();

	/** Areas around erased bodies where newcomers are erased too. */
	private static final List<Ward> WARDS = new ArrayList<>();

	/** Victims that survived a kill, struck again each tick for a while. */
	private static final List<Watch> WATCHED = new ArrayList<>();

	/**
	 * Entities that kept standing after {@link #TRIES} unmakings, left alone
	 * until the given tick.
	 */
	private static final Map<UUID, Integer> SPARED = new HashMap<>();

	private static final MethodHandle SET_REASON;
	private static final MethodHandle CALLBACK;

	// Entity's removal reason and level callback, looked up by type rather than by name.
	static {
		Field reason = null;
		Field callback = null;

		for (var field : Entity.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			if (field.getType() == Entity.RemovalReason.class) {
				reason = field;
			} else if (field.getType() == EntityInLevelCallback.class) {
				callback = field;
			}
		}

		if (reason == null || callback == null) {
			throw new IllegalStateException("Entity's removal fields not found");
		}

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
	 * stuck counts how many times the body still stood after being unmade and let go.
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
	 * A victim that survived a kill.
	 *
	 * @param attacker who the blows are attributed to
	 * @param left     ticks left to keep striking, in an array so it counts down in place
	 */
	private record Watch(ErasePolicy policy, LivingEntity victim, ServerPlayer attacker, int[] left) {

	}

	private Erasure() {
	}

	/**
	 * Deal damage to a victim. Infinite damage is an erasure when the policy
	 * forces kills, and is capped at the policy's maximum otherwise.
	 */
	public static void hit(ErasePolicy policy, ServerLevel level, Entity victim, ServerPlayer attacker, float damage) {
		// Damage to a dragon part goes to the dragon itself, so the shelter check uses the
		// dragon's position.
		victim = whole(victim);

		if (Bulwark.shelters(level, victim.position())) {
			return;
		}

		// Infinite damage becomes an erasure only under forceKill. Otherwise it is a normal hurt
		// for maxDamage.
		if (damage == Float.POSITIVE_INFINITY && !policy.forceKill()) {
			damage = policy.maxDamage();
		}

		if (damage == Float.POSITIVE_INFINITY) {
			strike(policy, level, victim, attacker);
			return;
		}

		if (victim instanceof LivingEntity living) {
			living.hurtServer(level, policy.source(level, policy.hit(), attacker), damage);
		} else {
			// Nothing to hurt, so it is removed.
			takeOut(victim, Entity.RemovalReason.DISCARDED);
		}
	}

	/**
	 * Erase the victim: players are killed, living entities are struck dead in
	 * {@link ErasePolicy.Mode#KILL} mode, and otherwise the body is unmade and a
	 * ward is set around it.
	 */
	public static void strike(ErasePolicy policy, ServerLevel level, Entity victim, ServerPlayer attacker) {
		victim = whole(victim);

		if (Bulwark.shelters(level, victim.position())) {
			return;
		}

		if (spared(level, whole(victim))) {
			return;
		}

		if (victim instanceof LivingEntity living && policy.intercept().handled(level, living, policy.source(level, policy.erase(), attacker))) {
			return;
		}

		// Players are never unmade, whatever the mode. They are only killed.
		if (victim instanceof Player player) {
			kill(level, player, policy.source(level, policy.erase(), attacker));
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

		var whole = whole(victim);

		if (whole.level() instanceof ServerLevel at) {
			var until = at.getServer().getTickCount() + WATCH;

			unmakeOrSpare(at, whole, until);

			// The box grows by 16 on every side. A 1x2x1 body gives a 33x34x33 ward.
			var box = whole.getBoundingBox().inflate(WARD);

			// An overlapping ward in the same level is grown and renewed instead.
			for (var ward : WARDS) {
				if (ward.level == at && ward.box.intersects(box)) {
					// Only the first overlapping ward is merged. The union only ever grows until
					// the ward expires.
					ward.box = ward.box.minmax(box);
					ward.until = until;
					return;
				}
			}

			WARDS.add(new Ward(at, box, until));
		}
	}

	/**
	 * The dragon itself for one of its parts, otherwise the entity.
	 */
	static Entity whole(Entity entity) {
		return entity instanceof EnderDragonPart part ? part.parentMob : entity;
	}

	/**
	 * Kill the victim, and keep striking it for a while if it still stands.
	 */
	private static void strikeDead(ErasePolicy policy, ServerLevel level, LivingEntity victim, ServerPlayer attacker) {
		killOver(level, victim, policy.source(level, policy.erase(), attacker));

		if (!stands(level, victim)) {
			return;
		}

		for (var watch : WATCHED) {
			if (watch.victim == victim) {
				// Already watched: restart its window.
				watch.left[0] = WATCH;
				return;
			}
		}

		WATCHED.add(new Watch(policy, victim, attacker, new int[] { WATCH }));
	}

	/**
	 * Leave an entity alone for a window.
	 */
	private static void spare(ServerLevel level, Entity entity) {
		SPARED.put(entity.getUUID(), level.getServer().getTickCount() + WATCH);
	}

	private static boolean spared(ServerLevel level, Entity entity) {
		// Players are never spared.
		if (entity instanceof Player || SPARED.isEmpty()) {
			return false;
		}

		var until = SPARED.get(entity.getUUID());
		return until != null && level.getServer().getTickCount() <= until;
	}

	/**
	 * Strike until it dies, at most {@link #BLOWS} times; a non-player still
	 * alive after that is taken out.
	 */
	private static void killOver(ServerLevel level, LivingEntity victim, net.minecraft.world.damagesource.DamageSource source) {
		for (int i = 0; i < BLOWS && victim.isAlive(); ++i) {
			// Clears the hurt cooldown so each blow is not ignored as a repeat hit.
			victim.setInvulnerableTime(0);
			victim.hurtServer(level, source, DAMAGE);

			// The blow did not kill: force the health to zero and the death.
			if (victim.isAlive()) {
				victim.setHealth(0f);
				Doom.zero(victim);
				victim.die(source);
			}
		}

		// Players are left in place here; Doom keeps striking them instead.
		if (victim.isAlive() && !(victim instanceof Player)) {
			takeOut(victim, Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Remove the entity, and unmake it if its level still holds it.
	 */
	static void takeOut(Entity entity, Entity.RemovalReason reason) {
		entity.remove(reason);

		// remove may leave the entity in its level, so whatever still stands is unmade.
		if (entity.level() instanceof ServerLevel level && stands(level, entity) && !spared(level, entity)) {
			unmakeOrSpare(level, entity, level.getServer().getTickCount() + WATCH);
		}
	}

	/**
	 * Does the level still hold this entity?
	 */
	private static boolean stands(ServerLevel level, Entity entity) {
		return ForceDespawn.holds(level, entity);
	}

	/**
	 * Unmake the entity and its non-player riders: dismount, end a dragon's
	 * fight, let it go, bar it, tear it down, tell clients it is gone, and
	 * remember it in {@link #GONE}.
	 */
	private static void unmake(ServerLevel level, Entity entity, int until) {
		// The passenger list is copied because dismounting and unmaking change it while the loop
		// runs.
		for (var rider : List.copyOf(entity.getPassengers())) {
			if (rider instanceof Player) {
				// Players are only dismounted.
				rider.stopRiding();
			} else {
				unmake(level, whole(rider), until);
			}
		}

		entity.stopRiding();

		// The dragon fight is told its dragon was killed.
		if (entity instanceof EnderDragon dragon) {
			var fight = level.getDragonFight();

			if (fight != null) {
				fight.setDragonKilled(dragon);
			}
		}

		var ids = new IntArrayList();
		ids.add(entity.getId());

		// A dragon's parts are removed on clients too.
		if (entity instanceof EnderDragon dragon) {
			for (var part : dragon.getSubEntities()) {
				ids.add(part.getId());
			}
		}

		// The removal reason is set and the level callback is told before remove is called.
		letGo(entity);

		ForceDespawn.bar(level, entity.getUUID());

		tearDown(entity);

		// Clients are told only after the server has torn the body down.
		var gone = new ClientboundRemoveEntitiesPacket(ids);
		var erase = new ErasePayload(ids.toIntArray());

		for (var player : level.players()) {
			player.connection.send(gone);

			// Clients that understand the erase payload get it as well.
			if (RimuNet.canSend(player, ErasePayload.TYPE)) {
				RimuNet.send(player, erase);
			}
		}

		// Keep the later window, along with the stuck count already reached.
		GONE.merge(entity.getUUID(), new Gone(level, entity, until, 0), (was, now) -> {
			if (was.until >= now.until) {
				return was;
			}

			return new Gone(now.level, now.body, now.until, was.stuck);
		});
	}

	/**
	 * Unmake the entity. One that still stands after that and after being let
	 * go once more counts a try, and after {@link #TRIES} tries it is spared.
	 *
	 * @param until the tick its window ends
	 */
	private static void unmakeOrSpare(ServerLevel level, Entity entity, int until) {
		// unmake always leaves a GONE entry, so the first try here reads stuck 0 and counts 1.
		unmake(level, entity, until);

		if (!stands(level, entity)) {
			return;
		}

		letGo(entity);

		if (!stands(level, entity)) {
			return;
		}

		var was = GONE.get(entity.getUUID());
		var stuck = was == null ? 1 : was.stuck + 1;

		// With TRIES at 4, the fourth time the entity still stands it is dropped, unbarred and
		// spared.
		if (stuck >= TRIES) {
			GONE.remove(entity.getUUID());
			ForceDespawn.unbar(level, entity.getUUID());
			spare(level, entity);
		} else {
			// Keeps the existing window, so repeated tries do not extend it.
			GONE.put(entity.getUUID(), new Gone(level, entity, was == null ? until : was.until, stuck));
		}
	}

	/**
	 * Set the entity's removal reason and tell its level callback it was
	 * removed, without going through {@code remove}.
	 */
	public static void letGo(Entity entity) {
		try {
			SET_REASON.invoke(entity, Entity.RemovalReason.KILLED);
			((EntityInLevelCallback) CALLBACK.invoke(entity)).onRemove(Entity.RemovalReason.KILLED);
		} catch (Throwable failed) {
			Rimulib.log().warn("[erase] {} would not be let go", entity, failed);
		}

		ForceDespawn.of(entity.level(), entity);
	}

	/**
	 * Remove the entity, ignoring whatever its removal throws.
	 */
	private static void tearDown(Entity entity) {
		try {
			entity.remove(Entity.RemovalReason.DISCARDED);
		} catch (RuntimeException | LinkageError ignored) {
			// Removal here is best effort.
		}
	}

	/**
	 * Kill a player; a server player is also watched through {@link Doom}.
	 */
	private static void kill(ServerLevel level, Player victim, net.minecraft.world.damagesource.DamageSource source) {
		if (victim instanceof ServerPlayer player) {
			Doom.fell(level, player, source);
		}

		blows(level, victim, source);
	}

	/**
	 * Strike a player until dead, at most {@link #BLOWS} times.
	 */
	static void blows(ServerLevel level, Player victim, net.minecraft.world.damagesource.DamageSource source) {
		for (int i = 0; i < BLOWS && victim.isAlive(); ++i) {
			victim.setInvulnerableTime(0);
			victim.hurtServer(level, source, DAMAGE);

			// The blow did not kill: force the health to zero and the death.
			if (victim.isAlive()) {
				victim.setHealth(0f);
				Doom.zero(victim);
				victim.die(source);
			}
		}
	}

	/**
	 * Once a tick: runs {@link Doom} and the watched victims, expires spared
	 * entities, and unmakes bodies that came back and newcomers inside wards.
	 */
	public static void tick(MinecraftServer server) {
		Doom.tick(server);

		tickWatched();

		// Before the early return, so entries expire on a quiet server too.
		if (!SPARED.isEmpty()) {
			var tick = server.getTickCount();
			SPARED.values().removeIf(until -> tick > until);
		}

		if (GONE.isEmpty() && WARDS.isEmpty()) {
			return;
		}

		var now = server.getTickCount();
		// Found entities are gathered first and unmade after both loops, because unmaking writes
		// to GONE while its iterator is open. present and untils stay index-aligned.
		var present = new ArrayList<Entity>();
		var untils = new ArrayList<Integer>();

		var entries = GONE.entrySet().iterator();

		while (entries.hasNext()) {
			var entry = entries.next();
			var was = entry.getValue();

			// Expiry is inclusive of until. The bar is lifted with the entry.
			if (now > was.until) {
				entries.remove();

				ForceDespawn.unbar(was.level, entry.getKey());
				continue;
			}

			// The body itself while its level still holds it, else whatever the
			// level has under its UUID.
			var found = was.body.level() instanceof ServerLevel at && stands(at, was.body) ? was.body : ForceDespawn.find(was.level, entry.getKey());
			if (found != null) {
				present.add(found);
				untils.add(was.until);
			}
		}

		var wards = WARDS.iterator();

		while (wards.hasNext()) {
			var ward = wards.next();

			if (now > ward.until) {
				wards.remove();
				continue;
			}

			for (var entity : ward.level.getEntities((Entity) null, ward.box, Erasure::newcomer)) {
				present.add(entity);
				untils.add(ward.until);
			}
		}

		for (int i = 0; i < present.size(); ++i) {
			// A dragon can be found through several parts. The stands check skips it once it is
			// gone.
			var whole = whole(present.get(i));

			if (whole.level() instanceof ServerLevel level && stands(level, whole) && !spared(level, whole)) {
				unmakeOrSpare(level, whole, untils.get(i));
			}
		}
	}

	/**
	 * Has this entity just arrived, and is it neither a player nor owned by one?
	 */
	private static boolean newcomer(Entity entity) {
		entity = whole(entity);
		// Only entities in their first ticks count, so ones that walk into a ward later are left
		// alone.
		if (entity.tickCount > 1 || entity instanceof Player) {
			return false;
		}

		// Items, projectiles and tamed mobs with a player owner are not newcomers.
		Entity owner = entity instanceof ItemEntity item ? item.getOwner()
				: entity instanceof Projectile projectile ? projectile.getOwner()
				: entity instanceof OwnableEntity ownable ? ownable.getOwner() : null;

		return !(owner instanceof Player);
	}

	private static void tickWatched() {
		var watched = WATCHED.iterator();

		while (watched.hasNext()) {
			var w = watched.next();
			var victim = w.victim;

			// No longer held by its level, or spared: stop watching.
			if (!(victim.level() instanceof ServerLevel level) || !stands(level, victim) || spared(level, victim)) {
				watched.remove();
				continue;
			}

			if (victim.isAlive()) {
				killOver(level, victim, w.policy.source(level, w.policy.erase(), w.attacker));
			}

			// Counts down after striking. A window of 400 strikes on 400 ticks before ending.
			if (--w.left[0] > 0) {
				continue;
			}

			watched.remove();

			// Window over: take out whatever still stands.
			if (stands(level, victim)) {
				// Whatever survives the whole window is removed outright.
				takeOut(victim, Entity.RemovalReason.KILLED);
			}
		}
	}
}
