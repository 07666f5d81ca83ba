package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.Rimulib;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps players an erasure struck down under watch: while they are alive they
 * are struck again, and when their death was swallowed the death screen is
 * sent to them by hand.
 *
 * @see Erasure#kill
 */
public final class Doom {

	/**
	 * Ticks a fallen player stays watched after the last strike.
	 */
	private static final int WATCH = 400;

	/**
	 * One entry per player, matched by reference; fell renews an existing entry rather than adding
	 * a second.
	 */
	private static final List<Fallen> FALLEN = new ArrayList<>();

	/**
	 * {@code LivingEntity}'s health data accessor, found by reflection; null
	 * when it could not be found.
	 */
	private static final EntityDataAccessor<Float> HEALTH = health();

	private Doom() {
	}

	/**
	 * Watch a player struck down by an erasure, or renew the watch.
	 *
	 * @param fatal the source to strike them with again
	 */
	static void fell(ServerLevel level, ServerPlayer player, DamageSource fatal) {
		// The watch lasts through this tick inclusive: struck at tick 1000, the player is dropped
		// only once the count passes 1400.
		var until = level.getServer().getTickCount() + WATCH;

		for (var fallen : FALLEN) {
			if (fallen.body == player) {
				fallen.source = fatal;
				fallen.until = until;
				return;
			}
		}

		// The death count taken here is the baseline that decides later whether a death was
		// counted.
		FALLEN.add(new Fallen(player, fatal, deaths(player), until));
	}

	/**
	 * Is this player being watched?
	 */
	public static boolean doomed(ServerPlayer player) {
		for (var fallen : FALLEN) {
			if (fallen.body == player) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stop watching a player.
	 */
	public static void spare(ServerPlayer player) {
		FALLEN.removeIf(fallen -> fallen.body == player);
	}

	/**
	 * Set the entity's synced health to zero directly, past {@code setHealth}.
	 */
	public static void zero(LivingEntity victim) {
		// With no accessor found this does nothing, so callers still rely on setHealth and die.
		if (HEALTH == null) {
			return;
		}
		try {
			victim.getEntityData().set(HEALTH, 0f);
		} catch (RuntimeException notPlayer) {
			// Best effort only.
		}
	}

	/**
	 * Once a tick: strike watched players who are alive again, and send the
	 * death screen to those whose death was not counted.
	 */
	public static void tick(MinecraftServer server) {
		if (FALLEN.isEmpty()) {
			return;
		}

		var now = server.getTickCount();
		var fallen = FALLEN.iterator();

		while (fallen.hasNext()) {
			var doom = fallen.next();
			var body = doom.body;

			// A player whose UUID no longer maps to this same object has been replaced in the
			// player list, so this entry is stale.
			if (now > doom.until
					|| server.getPlayerList().getPlayer(body.getUUID()) != body
					|| body.isCreative()
					|| body.isSpectator()
			) {
				fallen.remove();
				continue;
			}

			if (body.isAlive()) {
				if (body.level() instanceof ServerLevel at) {
					// Each time they are seen alive, the baseline resets, so the next death is
					// judged against the count at that moment.
					doom.shown = false;
					doom.deaths = deaths(body);

					Erasure.blows(at, body, doom.source);
				}
			}

			if (!body.isAlive() && !doom.shown) {
				doom.shown = true;

				// Only when no death was counted since they were last seen alive.
				if (deaths(body) <= doom.deaths) {
					show(body);
				}
			}
		}
	}

	/**
	 * Send the combat-kill packet that opens the death screen, and log it.
	 */
	private static void show(ServerPlayer body) {
		// Health is synced as zero before the death screen opens, so the client sees them dead.
		zero(body);

		body.connection.send(new ClientboundPlayerCombatKillPacket(body.getId(), body.getCombatTracker().getDeathMessage()));

		Rimulib.log().info(
				"[doom] {} had their death swallowed so the death screen was sent by hand",
				body.getName().getString()
		);
	}

	private static int deaths(ServerPlayer player) {
		return player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
	}

	/**
	 * Find the first static {@code EntityDataAccessor<Float>} declared on
	 * {@link LivingEntity}, going by type alone.
	 */
	@SuppressWarnings("unchecked")
	private static EntityDataAccessor<Float> health() {
		// getDeclaredFields has no set order, so this relies on LivingEntity declaring only one
		// static Float accessor.
		for (var field : LivingEntity.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())
					|| field.getType() != EntityDataAccessor.class
			) {
				continue;
			}

			var type = field.getGenericType();
			if (type instanceof ParameterizedType pt
					&& pt.getActualTypeArguments()[0] == Float.class
			) {
				try {
					field.setAccessible(true);
					return (EntityDataAccessor<Float>) field.get(null);
				} catch (ReflectiveOperationException | RuntimeException notLoaded) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * A watched player.
	 */
	private static final class Fallen {

		final ServerPlayer body;
		/**
		 * The source they are struck with again.
		 */
		DamageSource source;

		/**
		 * Deaths counted when they were last seen alive.
		 */
		int deaths;
		/**
		 * Last tick watched, inclusive.
		 */
		int until;
		/**
		 * Set once the current death has been handled, so the screen is sent at most once per
		 * death.
		 */
		boolean shown;

		Fallen(ServerPlayer body, DamageSource source, int deaths, int until) {
			this.body = body;
			this.source = source;
			this.deaths = deaths;
			this.until = until;
		}
	}
}
