package cyou.rimuru.rimulib.mc1201.erase;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Watches players whose death was suppressed. For a while after the blow it keeps applying the blow to them while they live; if they die
 * without their death stat going up, the death screen is sent by hand.
 */
public final class Doom {

    /** How long, in ticks, a fallen player stays watched. */
    private static final int WATCH = 20 * 20;

    /**
     * Entries are matched by player object identity. fell renews an existing entry, so there is at
     * most one per player.
     */
    private static final List<Fallen> FALLEN = new ArrayList<>();

    /**
     * Resolved once at class load. A null result turns zero() into a no-op.
     */
    private static final EntityDataAccessor<Float> HEALTH = health();

    private static final class Fallen {
        final ServerPlayer body;
        DamageSource source;
        int deaths;
        int until;
        boolean shown;

        Fallen(ServerPlayer body, DamageSource source, int deaths, int until) {
            this.body = body;
            this.source = source;
            this.deaths = deaths;
            this.until = until;
        }
    }

    private Doom() {}

    /** Starts or renews watching a player struck by {@code source}. */
    static void fell(ServerLevel level, ServerPlayer player, DamageSource source) {
        // The deadline is the current server tick count plus 400 ticks.
        var until = level.m_7654_().m_129921_() + WATCH;
        for (Fallen f : FALLEN) {
            if (f.body == player) {
                // A renewal replaces only the blow and the deadline. The death baseline and the
                // shown flag stay as they were.
                f.source = source;
                f.until = until;
                return;
            }
        }
        // The death count taken now is the baseline for telling whether a later death was
        // recorded.
        FALLEN.add(new Fallen(player, source, deaths(player), until));
    }

    /** Whether the player is currently being watched. */
    public static boolean doomed(ServerPlayer player) {
        for (Fallen f : FALLEN) {
            if (f.body == player) {
                return true;
            }
        }
        return false;
    }

    /** Stops watching the player. */
    public static void spare(ServerPlayer player) {
        FALLEN.removeIf(f -> f.body == player);
    }

    /** Sets the entity's synced health to zero directly, without going through any damage or death hooks. */
    public static void zero(LivingEntity victim) {
        if (HEALTH == null) {
            return;
        }
        try {
            // Writes the synced value directly. A runtime failure is swallowed and leaves health
            // as it was.
            victim.m_20088_().m_135381_(HEALTH, 0.0F);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Drops expired, disconnected, creative and spectator entries; re-applies the blow to watched players still alive, and sends the death
     * screen once they die without the death being counted.
     */
    public static void tick(MinecraftServer server) {
        if (FALLEN.isEmpty()) {
            return;
        }
        var now = server.m_129921_();
        var it = FALLEN.iterator();
        while (it.hasNext()) {
            Fallen f = it.next();
            ServerPlayer body = f.body;
            // An entry is dropped once its deadline passes, once the player list holds a different
            // object for that UUID (as after rejoining), or in creative or spectator mode.
            if (now > f.until || server.m_6846_().m_11259_(body.m_20148_()) != body
                    || body.m_7500_() || body.m_5833_()) {
                it.remove();
                continue;
            }
            // While alive the baseline follows the current count and the blow is applied again
            // every tick. Clearing shown lets each later death be checked.
            if (body.m_6084_() && body.m_9236_() instanceof ServerLevel level) {
                f.shown = false;
                f.deaths = deaths(body);
                Erasure.blows(level, body, f.source);
            }
            // Each death is handled once until the player is seen alive again.
            if (!body.m_6084_() && !f.shown) {
                f.shown = true;
                // If the count has not risen past the baseline, for example 3 and still 3, the
                // death went unrecorded and the screen is sent by hand.
                if (deaths(body) <= f.deaths) {
                    show(body);
                }
            }
        }
    }

    /** Zeroes the player's health and sends the death screen packet directly. */
    private static void show(ServerPlayer body) {
        zero(body);
        // The packet carries the player's entity id and the combat tracker's death message.
        body.f_8906_.m_9829_(new ClientboundPlayerCombatKillPacket(body.m_19879_(), body.m_21231_().m_19293_()));
        Rimulib.log()
                .info("[doom] {} had their death swallowed so the death screen was sent by hand",
                        body.m_7755_().getString());
    }

    private static int deaths(ServerPlayer player) {
        return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12935_));
    }

    /** Finds LivingEntity's static health data accessor by reflection, or {@code null} if it can't be read. */
    private static EntityDataAccessor<Float> health() {
        // The accessor is matched by shape, not name: the first static EntityDataAccessor field
        // with a Float type argument, in the order getDeclaredFields returns.
        for (Field f : LivingEntity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == EntityDataAccessor.class) {
                Type type = f.getGenericType();
                if (type instanceof ParameterizedType p && p.getActualTypeArguments()[0] == Float.class) {
                    try {
                        f.setAccessible(true);
                        return (EntityDataAccessor<Float>) f.get(null);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // A read failure ends the search at once, and later fields are not tried.
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
